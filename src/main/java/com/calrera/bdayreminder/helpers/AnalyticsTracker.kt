/*
 * Sends app events to Fabric Answers, one method per kind of event, each mapping its argument onto
 * an Answers event type: custom events for login method, contact medium and restore, plus the
 * built-in share, rating, purchase and start-checkout events. Every method first checks isEnabled,
 * so calls made before Fabric is initialized are silently dropped. The object holds no other
 * state.
 */
package com.calrera.bdayreminder.helpers

import com.anjlab.android.iab.v3.SkuDetails
import com.calrera.bdayreminder.ui.detail.MessageMedium
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.RatingEvent
import com.crashlytics.android.answers.ShareEvent
import com.crashlytics.android.answers.StartCheckoutEvent
import io.fabric.sdk.android.Fabric
import java.math.BigDecimal

object AnalyticsTracker {

    /**
     * Tracking the registration method used.
     */
    fun trackActivity(event: LoginProvider, activityName: String) {
        if (isEnabled) {
            // The event is named after the provider's label, and the screen name goes in under the
            // "Activity" attribute, so GOOGLE from a sign-in screen logs an event called "Google".
            Answers.getInstance().logCustom(CustomEvent(event.label).putCustomAttribute(EventCategory.ACTIVITY.displayName, activityName))
        }
    }

    fun trackSimpleEvent() {
        if (isEnabled) {
            Answers.getInstance().logShare(ShareEvent())
        }
    }

    /**
     * Tracking the detail of app rating.
     */
    fun trackRating(event: RatingAction) {
        if (isEnabled) {
            Answers.getInstance().logRating(RatingEvent().putContentName(event.label).putContentType(event.message))
        }
    }

    /**
     * Tracking action used to send message like SMS, WhatsApp, Messenger etc.
     */
    fun trackContactAction(event: MessageMedium) {
        if (isEnabled) {
            Answers.getInstance().logCustom(CustomEvent(event.label))
        }
    }

    /**
     * Tracking the product Purchased.
     */
    fun trackPurchase(skuDetails: SkuDetails) {
        if (isEnabled) {
            // Always reported as successful; the price comes from the SKU's price value, and the
            // currency rides along as a custom attribute.
            Answers.getInstance().logPurchase(
                    PurchaseEvent().putItemId(skuDetails.productId)
                            .putItemName(skuDetails.title)
                            .putItemPrice(BigDecimal(skuDetails.priceValue))
                            .putCustomAttribute("Currency", skuDetails.currency)
                            .putSuccess(true)
            )
        }
    }

    fun trackPrompt() {
        if (isEnabled) {
            Answers.getInstance().logStartCheckout(StartCheckoutEvent().putItemCount(1))
        }
    }

    /**
     * Tracking the purchased product restored.
     */
    fun trackRestorePurchase() {
        if (isEnabled) {
            Answers.getInstance().logCustom(CustomEvent("Restore purchase"))
        }
    }

    /**
     * Read on every call, so tracking switches on as soon as Fabric finishes initializing.
     */
    private val isEnabled
        get() = Fabric.isInitialized()
}
