/*
 * Runs ads for event screens when the user is not premium, and premium status is checked again at
 * each lifecycle step. onCreate starts banner and native ads with a callback object. When native
 * ads load, the ads returned by Appodeal.getNativeAds(3) are handed to the subclass through
 * onNativeAdsLoaded. The callbacks are registered in onStart and cleared in onStop, so they are
 * attached only between those two calls.
 */
package com.calrera.bdayreminder.ui.event

import android.os.Bundle
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks
import com.calrera.bdayreminder.base.RemoveAdsActivity
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.helpers.AdsHelper

abstract class BaseEventActivity : RemoveAdsActivity() {
    /**
     * A subclass can set this to false to skip showing an ad on the next resume. onResume sets it
     * back to true every time.
     */
    var showAdOnResume = true

    private var nativeCallbacks: NativeCallbacks? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!AdsHelper.isPremium(this)) {
            logWarning("Initializing ad process")

            nativeCallbacks = object : NativeCallbacks {
                override fun onNativeLoaded() {
                    onNativeAdsLoaded(Appodeal.getNativeAds(3))
                }

                override fun onNativeFailedToLoad() {
                }

                override fun onNativeShown(nativeAd: NativeAd) {
                }

                override fun onNativeClicked(nativeAd: NativeAd) {
                }
            }
            AdsHelper.initBannerAds(this)
            AdsHelper.initNativeAds(this, nativeCallbacks!!)
        }
    }

    abstract fun onNativeAdsLoaded(nativeAds: List<NativeAd>)

    override fun onResume() {
        super.onResume()

        if (!AdsHelper.isPremium(this)) {
            AdsHelper.resumeAds(this, showAdOnResume)
            showAdOnResume = true
        }
    }

    override fun onStart() {
        super.onStart()

        // The null check covers a user who was premium at onCreate, since no callbacks were built
        // then.
        if (!AdsHelper.isPremium(this) && nativeCallbacks != null)
            AdsHelper.setNativeCallbacks(nativeCallbacks!!)
    }

    override fun onStop() {
        super.onStop()

        if (!AdsHelper.isPremium(this))
            AdsHelper.clearNativeCallbacks()
    }

    override fun onDestroy() {
        // The callback object is released before super.onDestroy, so the activity no longer holds
        // it.
        nativeCallbacks = null

        super.onDestroy()
    }
}
