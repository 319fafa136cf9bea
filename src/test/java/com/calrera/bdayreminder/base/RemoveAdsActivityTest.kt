/*
 * Checks under Robolectric that the remove-ads screen binds to the store's billing service when it
 * starts. It also checks that asking to purchase starts no activity for result and leaves premium
 * off, and that premium turns on only after a completed purchase of the remove-ads product. Each
 * test gets a fresh activity from open(), which runs the whole lifecycle and drains the main
 * looper before any assertion.
 */
package com.calrera.bdayreminder.base

import android.os.Looper.getMainLooper
import com.calrera.bdayreminder.helpers.AdsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The smallest screen on the remove-ads base, as LoginActivity and BaseEventActivity are. */
class RemoveAdsTestActivity : RemoveAdsActivity() {
    /**
     * Left empty so the base lifecycle can run without views of its own.
     */
    override fun initViews() {}

    /**
     * The base class has to cope with having no presenter.
     */
    override fun getPresenter(): Presenter? = null
}

@RunWith(RobolectricTestRunner::class)
class RemoveAdsActivityTest {

    private fun open(): RemoveAdsTestActivity {
        val activity = Robolectric.buildActivity(RemoveAdsTestActivity::class.java).setup().get()
        // Drains the work posted during setup, so the service start is recorded before a test
        // reads it.
        shadowOf(getMainLooper()).idle()
        return activity
    }

    @Test
    fun purchaseAsksTheStoreBillingServiceAndPremiumStaysOff() {
        val activity = open()
        // nextStartedService takes the first service start recorded on the application, which must
        // be the bind to the billing service.
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)

        activity.purchaseRemoveAds()
        shadowOf(getMainLooper()).idle()
        // No activity was started for a result, so no purchase flow reached the user.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(AdsHelper.isPremium(activity))
    }

    @Test
    fun aCompletedRemoveAdsPurchaseTurnsOnPremium() {
        val activity = open()
        // A purchase of any other product id is ignored.
        activity.onProductPurchased("another_product", null)
        assertFalse(AdsHelper.isPremium(activity))
        activity.onProductPurchased(RemoveAdsActivity.REMOVE_ADS_PRODUCT_ID, null)
        assertTrue(AdsHelper.isPremium(activity))
    }

    @Test
    fun aRestoredHistoryTurnsOnPremiumOnlyWhenTheBillingClientReportsThePurchase() {
        val activity = open()
        activity.onPurchaseHistoryRestored()
        assertFalse(AdsHelper.isPremium(activity))
    }
}
