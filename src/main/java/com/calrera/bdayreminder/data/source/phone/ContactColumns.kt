package com.calrera.bdayreminder.data.source.phone

import android.provider.ContactsContract.CommonDataKinds.Event

/**
 * Columns of the phone's contacts events read by the phone sync.
 */
object ContactColumns {

    // The event date as the contacts app stores it, e.g. "1990-03-14" or "--03-14" without a year.
    fun dateColumn(): String = Event.START_DATE
}
