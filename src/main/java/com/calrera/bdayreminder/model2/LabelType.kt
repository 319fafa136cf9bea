/*
 * Realm-stored pair of an integer type and an optional label, compared by value. equals and
 * hashCode both use the two fields, and toString shows only the label, or an empty string when it
 * is null.
 */
package com.calrera.bdayreminder.model2

import io.realm.RealmModel

open class LabelType(type: Int = -1, label: String? = null) : RealmModel {
    var type: Int = type

    var label: String? = label

    override fun equals(other: Any?): Boolean {
        return other === this || other is LabelType && type == other.type && label == other.label
    }

    override fun hashCode(): Int {
        var hash = 1
        // For an Int, hashCode is the value itself, so type 0 gives 0 on either branch.
        hash = 31 * hash + (if (type == 0) 0 else type.hashCode())
        hash = 31 * hash + (label?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        val name = label
        return if (name == null) "" else name
    }

    companion object {

        private val typeField = "type"
        var labelField = "label"
            private set
    }
}
