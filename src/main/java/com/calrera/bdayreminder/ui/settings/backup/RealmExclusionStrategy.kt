package com.calrera.bdayreminder.ui.settings.backup

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.calrera.bdayreminder.model2.ContactDetail
import io.realm.RealmObject

/**
 * Used to exclude Realm and contact detail fields from gson parse
 */
class RealmExclusionStrategy : ExclusionStrategy {
    /**
     * Realm-internal fields and ContactDetail fields are left out of the JSON, so a restore
     * rebuilds contacts without them.
     */
    override fun shouldSkipField(f: FieldAttributes): Boolean {
        return f.declaringClass == RealmObject::class.java || f.declaringClass == ContactDetail::class.java
    }

    /**
     * No whole class is skipped; filtering happens per field only.
     */
    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }
}
