// Stand-in for Fabric Answers (com.crashlytics.android.answers), which the registry does not serve.
// Events are built with their attributes, but Fabric is never initialised here
// (io.fabric.sdk.android.Fabric.isInitialized() is false), so nothing is sent.
@file:Suppress("UNUSED_PARAMETER")

package com.crashlytics.android.answers

import java.math.BigDecimal

/** Drops every event: with Fabric not initialised there is nowhere to send it. */
class Answers private constructor() {
    fun logCustom(event: CustomEvent) {}

    fun logShare(event: ShareEvent) {}

    fun logRating(event: RatingEvent) {}

    fun logPurchase(event: PurchaseEvent) {}

    fun logStartCheckout(event: StartCheckoutEvent) {}

    companion object {
        private val instance = Answers()

        /**
         * Returns an instance although Fabric is never initialised; the real getInstance throws
         * until Fabric has been initialised.
         */
        @JvmStatic
        fun getInstance(): Answers = instance
    }
}

/** The common part of every event: its attributes. (The app never names this class.) */
abstract class AnswersEvent {
    val attributes: MutableMap<String, Any> = LinkedHashMap()

    protected fun put(key: String, value: Any?) {
        if (value != null) attributes[key] = value
    }
}

class CustomEvent(val eventName: String) : AnswersEvent() {
    fun putCustomAttribute(key: String, value: String): CustomEvent = apply { put(key, value) }
}

class ShareEvent : AnswersEvent()

class RatingEvent : AnswersEvent() {
    fun putContentName(contentName: String): RatingEvent = apply { put("contentName", contentName) }

    fun putContentType(contentType: String): RatingEvent = apply { put("contentType", contentType) }
}

class PurchaseEvent : AnswersEvent() {
    fun putItemId(itemId: String): PurchaseEvent = apply { put("itemId", itemId) }

    fun putItemName(itemName: String): PurchaseEvent = apply { put("itemName", itemName) }

    fun putItemPrice(itemPrice: BigDecimal): PurchaseEvent = apply { put("itemPrice", itemPrice) }

    fun putCustomAttribute(key: String, value: String): PurchaseEvent = apply { put(key, value) }

    fun putSuccess(success: Boolean): PurchaseEvent = apply { put("success", success) }
}

class StartCheckoutEvent : AnswersEvent() {
    fun putItemCount(itemCount: Int): StartCheckoutEvent = apply { put("itemCount", itemCount) }
}
