package com.calrera.bdayreminder.helpers

import com.a.a.a.a_2
import com.a.a.a.ad
import com.a.a.a.ae
import com.a.a.a.k
import com.a.a.a.q
import com.a.a.a.s
import com.anjlab.android.iab.v3.SkuDetails
import com.calrera.bdayreminder.ui.detail.MessageMedium
import java.math.BigDecimal

object AnalyticsTracker {

    /**
     * Tracking the registration method used.
     */
    fun trackActivity(event: LoginProvider, activityName: String) {
        // Every tracking method checks isEnabled first, so nothing is sent while it is false.
        if (isEnabled) {
            // The login provider's label is the event, and the activity name is stored under the
            // "Activity" attribute.
            a_2.c().a(k(event.label).a(EventCategory.ACTIVITY.displayName, activityName))
        }
    }

    fun trackSimpleEvent() {
        if (isEnabled) {
            a_2.c().a(ad())
        }
    }

    /**
     * Tracking the detail of app rating.
     */
    fun trackRating(event: RatingAction) {
        if (isEnabled) {
            // The label and the longer message from RatingAction are both passed on.
            a_2.c().a(s().b(event.label).a(event.message))
        }
    }

    /**
     * Tracking action used to send message like SMS, WhatsApp, Messenger etc.
     */
    fun trackContactAction(event: MessageMedium) {
        if (isEnabled) {
            a_2.c().a(k(event.label))
        }
    }

    /**
     * Tracking the product Purchased.
     */
    fun trackPurchase(skuDetails: SkuDetails) {
        if (isEnabled) {
            // Takes its values straight from the SkuDetails fields.
            a_2.c().a(
                    q().a(skuDetails.productId)
                            .b(skuDetails.title)
                            .a(BigDecimal(skuDetails.priceValue))
                            .a("Currency", skuDetails.currency)
                            .a(true)
            )
        }
    }

    fun trackPrompt() {
        if (isEnabled) {
            a_2.c().a(ae().a(1))
        }
    }

    /**
     * Tracking the purchased product restored.
     */
    fun trackRestorePurchase() {
        if (isEnabled) {
            // A fixed label, so restores are not split by product.
            a_2.c().a(k("Restore purchase"))
        }
    }

    /**
     * A getter, so the enabled state is read again on every call rather than fixed once.
     */
    private val isEnabled
        get() = io.a.a.a.c.j()
}
