/*
 * Stand-in for Realm's RealmQuery (the Realm database is not served by Maven Central): filters and
 * sorts the rows of one class in the in-memory store.
 */
package io.realm

class RealmQuery<E : RealmModel> internal constructor(private val type: Class<E>) {
    private val conditions = ArrayList<(E) -> Boolean>()

    fun equalTo(field: String, value: Any?): RealmQuery<E> {
        conditions.add { Realm.store.valueOf(it, field) == value }
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(rows())

    /**
     * Already loaded here; the real async query loads later.
     */
    fun findAllAsync(): RealmResults<E> = findAll()

    fun findFirst(): E? = rows().firstOrNull()

    @Suppress("UNCHECKED_CAST")
    fun findAllSorted(field: String): RealmResults<E> =
            RealmResults(rows().sortedWith(compareBy { Realm.store.valueOf(it, field) as Comparable<Any>? }))

    fun findAllSortedAsync(field: String): RealmResults<E> = findAllSorted(field)

    private fun rows(): List<E> = Realm.store.rows(type).filter { row -> conditions.all { it(row) } }
}
