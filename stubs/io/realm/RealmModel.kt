/*
 * Stand-in for Realm's RealmModel and RealmObject (the Realm database is not served by Maven Central).
 */
package io.realm

interface RealmModel

abstract class RealmObject : RealmModel {
    companion object {
        /**
         * An object not in the store is ignored here; the real Realm throws for an unmanaged
         * object.
         */
        @JvmStatic
        fun deleteFromRealm(model: RealmModel) {
            Realm.store.delete(model)
        }
    }
}
