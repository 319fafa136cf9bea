/*
 * Realm entity for one contact: an id, a name, a birthday held as a string, two flags, and lists
 * of phones, emails and events, plus a source detail that is not stored. Setting source_id to the
 * Facebook sync code also sets fromFacebook. toString summarises the list sizes through the count
 * extensions.
 */
package com.calrera.bdayreminder.model2

import com.calrera.bdayreminder.sync.SyncType
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.RealmClass
import java.util.UUID

/**
 * Entity to persist contact information.
 */
@RealmClass
open class Person2(id: String? = null, name: String? = null, source_id: Int = 0, birthday: String? = null, notified: Boolean = false,
                   fromFacebook: Boolean = false, phones: RealmList<Phone>? = null, emails: RealmList<EmailEntry>? = null, events: RealmList<EventEntry>? = null) : RealmModel {

    var id: String? = id

    var name: String? = name

    var birthday: String? = birthday

    var notified: Boolean = notified

    var fromFacebook: Boolean = fromFacebook

    var phones: RealmList<Phone>? = phones

    var emails: RealmList<EmailEntry>? = emails

    var events: RealmList<EventEntry>? = events

    @Ignore
    var source: ContactDetail? = null

    // Contacts coming from Facebook are flagged as such when their source is set.
    var source_id: Int = source_id
        set(source_id) {
            // Any other code leaves fromFacebook as it already was, so the flag is only ever
            // raised here.
            if (source_id == SyncType.FACEBOOK.code) {
                fromFacebook = true
            }
            field = source_id
        }

    /**
     * Only this constructor creates an id, a random UUID; the primary constructor leaves id null
     * unless one is passed.
     */
    constructor(name: String) : this() {
        id = UUID.randomUUID().toString()
        this.name = name
    }

    /**
     * The count extensions report 0 for a null list, so a person with no lists prints zeros.
     */
    override fun toString(): String {
        return "Person [id:" + id + ", Name:" + name +
                ", source:" + source_id + ", emails:" + countEmails() +
                ", phone:" + countPhones() + ", event:" + countEvents() + "]"
    }

    /**
     * Property names as strings, readable anywhere but assignable only inside this class.
     */
    companion object {
        var idField = "id"
            private set
        var nameField = "name"
            private set
        var birthdayField = "birthday"
            private set
        var photoField = "photo"
            private set
    }
}
