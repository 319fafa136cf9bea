/*
 * Realm-stored email row, keyed by id, linked to its contact by contactId, with type holding a
 * numeric type code.
 */
package com.calrera.bdayreminder.model2

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class EmailEntry(@PrimaryKey var id: String? = null,
                      var contactId: String? = null,
                      var email: String? = null,
                      var label: String? = null,
                      var type: Int = 0)
    : RealmModel {

    override fun toString(): String {
        return "Email [id: $id contact id: $contactId email: $email label: $label]"
    }
}
