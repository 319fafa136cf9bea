/*
 * Creates a billing processor in onCreate and releases it in onDestroy. Once the processor reports
 * ready, it reloads the owned purchases. Both a new purchase and a restored purchase history of
 * the remove-ads product mark the user premium through AdsHelper. Activity results go to the
 * processor first, so the library handles the purchase screen's reply before the superclass sees
 * it.
 */
package com.calrera.bdayreminder.base

import android.content.Intent
import android.os.Bundle
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.calrera.bdayreminder.helpers.AdsHelper
import com.calrera.bdayreminder.helpers.AnalyticsTracker

/**
 * Offers the in-app purchase that removes the ads, through Google Play's billing service. Without a
 * store on the device, the purchase never completes and the ads stay.
 */
abstract class RemoveAdsActivity : PermissionCheckActivity(), BillingProcessor.IBillingHandler {

    /**
     * Null only before onCreate runs, and the safe calls below then do nothing.
     */
    private var billingProcessor: BillingProcessor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initialize() starts binding to the billing service, and onBillingInitialized follows
        // once it is ready.
        billingProcessor = BillingProcessor(this, null, this).also { it.initialize() }
    }

    fun purchaseRemoveAds() {
        billingProcessor?.purchase(this, REMOVE_ADS_PRODUCT_ID)
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Other product ids are ignored. The analytics event is skipped when the listing lookup
        // returns null.
        if (productId == REMOVE_ADS_PRODUCT_ID) {
            AdsHelper.setPremium(this, true)
            billingProcessor?.getPurchaseListingDetails(productId)?.let { AnalyticsTracker.trackPurchase(it) }
        }
    }

    override fun onPurchaseHistoryRestored() {
        // Only sets premium, never clears it, so a restore without the product leaves the current
        // state alone.
        if (billingProcessor?.isPurchased(REMOVE_ADS_PRODUCT_ID) == true) {
            AdsHelper.setPremium(this, true)
            AnalyticsTracker.trackRestorePurchase()
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    override fun onBillingInitialized() {
        // Refreshes the processor's record of owned purchases, which isPurchased reads.
        billingProcessor?.loadOwnedPurchasesFromGoogle()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handleActivityResult returns true for results of the purchase flow; any other result
        // goes on to the superclass.
        if (billingProcessor?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // The processor is released before the activity finishes tearing down.
        billingProcessor?.release()
        super.onDestroy()
    }

    companion object {
        const val REMOVE_ADS_PRODUCT_ID = "remove_ads"
    }
}
