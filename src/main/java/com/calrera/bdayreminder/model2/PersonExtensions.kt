/*
 * Null-safe checks and counts over a person's phone, email and event lists, and merging of
 * incoming entries into existing lists. Each merge copies the receiver's entries first and then
 * appends incoming entries whose key (number, address or event hash) is not yet present, stamping
 * those with the given contact id.
 */
package com.calrera.bdayreminder.model2

import io.realm.RealmList

fun Person2.hasPhones(): Boolean {
    return phones?.isNotEmpty()?:false
}

fun Person2.hasEmails(): Boolean {
    return emails?.isNotEmpty()?:false
}

fun Person2.hasEvents(): Boolean {
    return events?.isNotEmpty()?:false
}

fun Person2.countPhones(): Int {
    return phones?.size?: 0
}

fun Person2.countEmails(): Int {
    return emails?.size?: 0
}

fun Person2.countEvents(): Int {
    return events?.size?:0
}

/**
 * Two events with the same dayOfYear and equal dates hash alike, and mergeEvents treats them as
 * the same event.
 */
fun EventEntry.eventHash(): Int {
    var result = 7
    result = 31 * result + this.dayOfYear.hashCode()
    result = 31 * result + if (this.date == null) 0 else this.date!!.hashCode()
    return result
}

/**
 * Duplicate numbers collapse into one set entry.
 */
fun RealmList<Phone>.phoneNumbers(): HashSet<String> {
    val phoneSet = HashSet<String>()
    for (phone in this) {
        phoneSet.add(phone.number!!)
    }
    return phoneSet
}

fun RealmList<EmailEntry>.emailAddresses(): HashSet<String> {
    val emailSet = HashSet<String>()
    for (email in this) {
        emailSet.add(email.email!!)
    }
    return emailSet
}

/**
 * Receiver phones with a null number are dropped, but receiver duplicates are kept. Incoming
 * duplicates are skipped because every added number joins the set. For example, existing [A] and
 * incoming [A, B, B] give [A, B], and only the first B has its contact_id set.
 */
fun RealmList<Phone>.mergePhones(id: String, phones: RealmList<Phone>): RealmList<Phone> {
    val mergedPhones = RealmList<Phone>()
    val existingNumbers = HashSet<String>()
    for (p in this) {
        val number = p.number
        if (number != null) {
            existingNumbers.add(number)
            mergedPhones.add(p)
        }
    }
    for (p in phones) {
        val number = p.number
        if (number != null && !existingNumbers.contains(number)) {
            existingNumbers.add(number)
            p.contact_id = id
            mergedPhones.add(p)
        }
    }
    return mergedPhones
}

/**
 * Same rules as mergePhones, keyed by email address.
 */
fun RealmList<EmailEntry>.mergeEmails(id: String, emails: List<EmailEntry>): RealmList<EmailEntry> {
    val mergedEmails = RealmList<EmailEntry>()
    val existingEmails = HashSet<String>()
    for (e in this) {
        val email = e.email
        if (email != null) {
            existingEmails.add(email)
            mergedEmails.add(e)
        }
    }
    for (e in emails) {
        val email = e.email
        if (email != null && !existingEmails.contains(email)) {
            existingEmails.add(email)
            e.contactId = id
            mergedEmails.add(e)
        }
    }
    return mergedEmails
}

// New events take the first non-empty person name found among all events.
fun RealmList<EventEntry>.mergeEvents(id: String, events: List<EventEntry>): RealmList<EventEntry> {
    val mergedEvents = RealmList<EventEntry>()
    val existingHashCodes = HashSet<Int>()
    var personName: String? = null
    for (e in this) {
        mergedEvents.add(e)
        if (personName == null || personName.isEmpty()) {
            personName = e.personName!!
        }
        existingHashCodes.add(e.eventHash())
    }
    for (e in events) {
        val eventHash = e.eventHash()
        if (personName == null || personName.isEmpty()) {
            personName = e.personName!!
        }
        // Only events that are added get the contact id and the shared person name; skipped
        // incoming events stay unchanged.
        if (!existingHashCodes.contains(eventHash)) {
            existingHashCodes.add(eventHash)
            e.contactId = id
            e.personName = personName ?: ""
            mergedEvents.add(e)
        }
    }
    return mergedEvents
}

/**
 * The lists are emptied, not replaced, and a null list stays null.
 */
fun Person2.clearContacts() {
    this.events?.clear()
    this.phones?.clear()
    this.emails?.clear()
}
