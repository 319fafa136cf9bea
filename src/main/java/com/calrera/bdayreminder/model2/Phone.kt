/*
 * Realm entity for one phone number, tied to a contact through contact_id and carrying a label and
 * an integer type. toString prints every field except type.
 */
package com.calrera.bdayreminder.model2

import io.realm.RealmModel
import io.realm.annotations.RealmClass

/**
 * Entity to persist phone number information.
 */
@RealmClass
open class Phone(id: String? = null, contact_id: String? = null, number: String? = null, label: String? = null, type: Int = 0) : RealmModel {

    var id: String? = id

    /**
     * mergePhones overwrites this on each phone it adds from the incoming list.
     */
    var contact_id: String? = contact_id

    var number: String? = number

    var label: String? = label

    var type: Int = type

    override fun toString(): String {
        return "Phone [id: " + id + " contact id: " + contact_id +
                " number: " + number + " label: " + label + "]"
    }

}
