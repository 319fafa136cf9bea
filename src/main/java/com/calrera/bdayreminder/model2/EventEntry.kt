/*
 * Realm-stored event row keyed by id, linked to a contact by contactId, with dayOfYear and
 * personName stored beside the date text. Fields marked @Ignore are not persisted. Equality and
 * hashing use only id, type and date.
 */
package com.calrera.bdayreminder.model2

import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class EventEntry(@PrimaryKey var id: String? = null,
                      var contactId: String? = null,
                      var date: String? = null,
                      var type: Int = -1,
                      var name: String? = null,
                      var description: String? = null,
                      var allDay: Boolean = false,
                      var repeating: Boolean = false,
                      var notified: Boolean = false,
                      var enabled: Boolean = true,
                      var personName: String? = null,
                      var dayOfYear: Int = 0)
    : RealmModel {

    @Ignore
    var rowId: Long = 0

    @Ignore
    var logger: Person2? = null

    /**
     * These strings match the property names id, personName and dayOfYear.
     */
    companion object EventFields {
        val ID = "id"

        val PERSON_NAME = "personName"

        val DAY_OF_YEAR = "dayOfYear"
    }

    /**
     * Combines the same three fields equals compares, so equal entries give equal hashes.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + (id?.hashCode() ?: 0)
        result = prime * result + type.hashCode();
        result = prime * result + (date?.hashCode() ?: 0)
        return result
    }

    /**
     * Only id, type and date decide equality, so entries that differ in name, flags or personName
     * still compare equal, and objects of different runtime classes never do.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other === this) {
            return true
        }
        if (javaClass != other.javaClass) {
            return false
        }
        other as EventEntry
        return id == other.id && type==other.type && date == other.date 
    }

    override fun toString(): String {
        return "Event [id:$id, " +
                "name:$name, " +
                "date:$date, " +
                "personName:$personName]"
    }
}
