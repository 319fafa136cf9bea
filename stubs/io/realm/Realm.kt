/*
 * Stand-in for the Realm mobile database (not served by Maven Central): one in-memory store per
 * process. Rows are copies of the objects written; queries return those rows ("managed" objects, so
 * changes made to them inside a transaction are kept); copyFromRealm gives detached copies. A
 * transaction that throws is rolled back, and a second row with the same @PrimaryKey is refused.
 * As in Realm, a RealmModel class is in the schema only when it is marked @RealmClass (or extends
 * RealmObject); querying or storing any other class is refused.
 */
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class Realm private constructor() : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)

        interface OnSuccess {
            fun onSuccess()
        }

        interface OnError {
            fun onError(error: Throwable)
        }
    }

    private var closed = false

    fun <E : RealmModel> where(type: Class<E>): RealmQuery<E> {
        check(!closed) { "This Realm instance has already been closed" }
        return RealmQuery(inSchema(type))
    }

    fun executeTransaction(transaction: Transaction) {
        // A nested call runs inside the outer transaction here; the real Realm refuses nested
        // transactions.
        synchronized(store) {
            val snapshot = store.snapshot()
            try {
                transaction.execute(this)
            } catch (e: Throwable) {
                store.restore(snapshot)
                throw e
            }
        }
    }

    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess?, onError: Transaction.OnError?) {
        // The transaction runs on the calling thread before this returns; the real Realm runs it
        // on a background thread.
        val error = try {
            executeTransaction(transaction)
            null
        } catch (e: Throwable) {
            e
        }
        val deliver = Runnable { if (error == null) onSuccess?.onSuccess() else onError?.onError(error) }
        Looper.myLooper()?.let { Handler(it).post(deliver) } ?: deliver.run()
    }

    /**
     * Writes even outside a transaction here, where the real Realm throws; insert does the same.
     */
    fun <E : RealmModel> copyToRealmOrUpdate(model: E): E = store.write(model, true)

    fun insert(models: Collection<RealmModel>) {
        models.forEach { store.write(it, false) }
    }

    /**
     * Any object is copied here; the real Realm throws for an object it does not manage.
     */
    fun <E : RealmModel> copyFromRealm(model: E?): E = store.detach(requireNotNull(model) { "Null objects cannot be copied from Realm." })

    fun <E : RealmModel> copyFromRealm(models: Iterable<E>): MutableList<E> = models.mapTo(ArrayList()) { store.detach(it) }

    override fun close() {
        closed = true
    }

    internal class Store {
        private val tables = HashMap<Class<*>, MutableList<Any>>()
        private val fields = HashMap<Class<*>, List<Field>>()

        @Synchronized
        @Suppress("UNCHECKED_CAST")
        fun <E> rows(type: Class<E>): List<E> = ArrayList(tables[type].orEmpty()) as List<E>

        /** Removes the row and every link to it, as a deleted Realm object leaves the lists that held it. */
        @Synchronized
        fun delete(row: Any) {
            tables[row.javaClass]?.removeAll { it === row }
            for (other in tables.values.flatten()) {
                for (field in fieldsOf(other.javaClass)) {
                    when (val value = field.get(other)) {
                        is RealmList<*> -> value.removeAll { it === row }
                        row -> field.set(other, null)
                    }
                }
            }
        }

        fun valueOf(row: Any, name: String): Any? =
                (fieldsOf(row.javaClass).firstOrNull { it.name == name }
                        ?: throw IllegalArgumentException("Invalid field name: '$name'")).get(row)

        @Synchronized
        fun <E : RealmModel> write(model: E, update: Boolean): E {
            val table = tables.getOrPut(inSchema(model.javaClass)) { ArrayList() }
            if (table.any { it === model }) {
                return model
            }
            val key = fieldsOf(model.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
            val existing = key?.let { k -> table.firstOrNull { k.get(it) == k.get(model) } }
            if (existing != null && !update) {
                throw IllegalArgumentException("Primary key value already exists: ${key.get(model)}")
            }
            @Suppress("UNCHECKED_CAST")
            val row = existing as E? ?: newInstance(model).also { table.add(it) }
            copyFields(model, row) { write(it, update) }
            return row
        }

        fun <E : RealmModel> detach(row: E): E = newInstance(row).also { copy -> copyFields(row, copy) { detach(it) } }

        @Synchronized
        fun snapshot(): Map<Class<*>, List<Any>> = tables.mapValues { ArrayList(it.value) }

        @Synchronized
        fun restore(snapshot: Map<Class<*>, List<Any>>) {
            tables.clear()
            snapshot.forEach { (type, rows) -> tables[type] = ArrayList(rows) }
        }

        private fun <E : Any> newInstance(model: E): E = model.javaClass.getDeclaredConstructor().newInstance()

        private fun copyFields(from: Any, to: Any, child: (RealmModel) -> RealmModel) {
            for (field in fieldsOf(from.javaClass)) {
                val value = field.get(from)
                field.set(to, when (value) {
                    is RealmModel -> child(value)
                    is RealmList<*> -> RealmList<Any?>().apply { value.forEach { add(if (it is RealmModel) child(it) else it) } }
                    // Realm keeps no null list: a null list field is stored, and read back, as an empty list.
                    null -> if (RealmList::class.java.isAssignableFrom(field.type)) RealmList<Any?>() else null
                    else -> value
                })
            }
        }

        @Synchronized
        private fun fieldsOf(type: Class<*>): List<Field> = fields.getOrPut(type) {
            generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
                    .flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.isAnnotationPresent(Ignore::class.java) }
                    .onEach { it.isAccessible = true }
                    .toList()
        }
    }

    companion object {
        internal val store = Store()

        internal fun <T> inSchema(type: Class<T>): Class<T> = type.also {
            require(RealmObject::class.java.isAssignableFrom(it) || it.isAnnotationPresent(RealmClass::class.java)) {
                "${it.simpleName} is not part of the schema for this Realm"
            }
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm()
    }
}
