// Stand-in for Fabric Answers (com.crashlytics.android.answers) under the obfuscated names the app
// calls it by (com.a.a.a.*), which the registry does not serve. Events are built with their
// attributes, but Fabric is never initialised here (io.a.a.a.c.j() is false), so nothing is sent.
@file:Suppress("UNUSED_PARAMETER")

package com.a.a.a

import java.math.BigDecimal

/** Answers: c() is getInstance(), a(event) the log call (logCustom, logShare, logRating, ...). */
class a_2 private constructor() {
    /** Drops the event: with Fabric not initialised there is nowhere to send it. */
    fun a(event: AnswersEvent) {}

    companion object {
        private val instance = a_2()

        @JvmStatic
        fun c(): a_2 = instance
    }
}

/** The common part of every event: its attributes. (The app never names this class.) */
abstract class AnswersEvent {
    val attributes: MutableMap<String, Any> = LinkedHashMap()

    protected fun put(key: String, value: Any?) {
        if (value != null) attributes[key] = value
    }
}

/** CustomEvent(eventName); a(key, value) is putCustomAttribute. */
class k(val eventName: String) : AnswersEvent() {
    fun a(key: String, value: String): k = apply { put(key, value) }
}

/** ShareEvent. */
class ad : AnswersEvent()

/** RatingEvent: b(name) is putContentName, a(type) is putContentType. */
class s : AnswersEvent() {
    fun b(contentName: String): s = apply { put("contentName", contentName) }

    fun a(contentType: String): s = apply { put("contentType", contentType) }
}

/**
 * PurchaseEvent: a(id) putItemId, b(name) putItemName, a(price) putItemPrice,
 * a(key, value) putCustomAttribute, a(success) putSuccess.
 */
class q : AnswersEvent() {
    fun a(itemId: String): q = apply { put("itemId", itemId) }

    fun b(itemName: String): q = apply { put("itemName", itemName) }

    fun a(itemPrice: BigDecimal): q = apply { put("itemPrice", itemPrice) }

    fun a(key: String, value: String): q = apply { put(key, value) }

    fun a(success: Boolean): q = apply { put("success", success) }
}

/** StartCheckoutEvent: a(count) is putItemCount. */
class ae : AnswersEvent() {
    fun a(itemCount: Int): ae = apply { put("itemCount", itemCount) }
}
