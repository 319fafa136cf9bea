package com.calrera.bdayreminder.ui.settings.backup

import com.google.gson.reflect.TypeToken
import com.calrera.bdayreminder.model2.Person2

/**
 * Used to know type of object to be parsed
 */
class LocalBackupToken : TypeToken<List<Person2>>()
