/*
 * Wraps the Appodeal SDK for a screen's ad lifecycle: each init method configures and initializes
 * the SDK for its ad types, resumeAds refills the native cache and may show an interstitial, and
 * the banner methods bind and show the banner view. Interstitial pacing and the premium flag share
 * the "admanager::prefs:free" preference store. Native callbacks can be swapped or cleared after
 * init without initializing again.
 */
package com.calrera.bdayreminder.helpers

import android.app.Activity
import android.content.Context
import com.appodeal.ads.Appodeal
import com.appodeal.ads.Native
import com.appodeal.ads.NativeCallbacks
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getPreference
import com.calrera.bdayreminder.calendar.setPreference

object AdsHelper {


    fun initBannerAds(context: Activity) {
        Appodeal.setTesting(false)
        Appodeal.setSmartBanners(true)

        Appodeal.initialize(
            context,
            "YOUR_APPODEAL_APP_KEY",
            Appodeal.INTERSTITIAL or Appodeal.BANNER
        )


    }

    fun initInterstitialAds(context: Activity) {
        Appodeal.setTesting(false)
        Appodeal.setSmartBanners(true)
        Appodeal.initialize(
            context,
            "YOUR_APPODEAL_APP_KEY",
            Appodeal.INTERSTITIAL or Appodeal.BANNER
        )
    }

    fun initNativeAds(context: Activity, nativeCallbacks: NativeCallbacks) {
        Appodeal.setNativeCallbacks(nativeCallbacks)
        // Native auto-caching is turned off here, so native ads load only when cache is called
        // explicitly.
        Appodeal.setAutoCache(Appodeal.NATIVE, false)
        Appodeal.setAutoCacheNativeIcons(true)
        Appodeal.setAutoCacheNativeMedia(true)
        Appodeal.setNativeAdType(Native.NativeAdType.NoVideo);

        Appodeal.initialize(
            context,
            "YOUR_APPODEAL_APP_KEY",
            Appodeal.NATIVE
        )
    }


    fun initMrecAds(context:Activity){
        Appodeal.initialize(
            context,
            "YOUR_APPODEAL_APP_KEY",
            Appodeal.MREC
        )

        Appodeal.setMrecViewId(R.id.appodealMrecView)
    }

    fun resumeAds(context: Activity, showInterstitialAds: Boolean) {
        Appodeal.onResume(context, Appodeal.NATIVE);
        // Requests three native ads on each resume; because initNativeAds disables auto-caching,
        // this call is what fills the native cache.
        Appodeal.cache(context, Appodeal.NATIVE, 3);


        if (showInterstitialAds) {
            showInterstitialIfDue(context)
        }
    }


    fun clearNativeCallbacks() {
        // Passing null detaches the listener, so a screen that has gone away stops receiving
        // native ad events.
        Appodeal.setNativeCallbacks(null)
    }

    fun setNativeCallbacks(nativeCallbacks: NativeCallbacks) {
        Appodeal.setNativeCallbacks(nativeCallbacks)
    }

    fun bindBannerView() {
        Appodeal.setBannerViewId(R.id.appodealBannerView)
    }

    fun showBanner(context: Activity): Boolean {
        // Returns whether the SDK accepted the show request; BANNER_VIEW shows the banner in the
        // view registered by bindBannerView.
        return Appodeal.show(context, Appodeal.BANNER_VIEW)
    }


    // Shows an interstitial at most once every three minutes.
    private fun showInterstitialIfDue(activity: Activity) {
        val lastShownMillies = getLastInterstitialTime(activity)
        val currentTime = System.currentTimeMillis()

        val difference = currentTime - lastShownMillies

        // When nothing has been saved, the stored time defaults to 0, so the difference equals the
        // current epoch time and the first check passes. After a show at time T, calls before T +
        // 180000 ms are skipped. The time is saved only when an ad was actually shown.
        if (difference > 180000 && Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            Appodeal.show(activity, Appodeal.INTERSTITIAL);
            saveInterstitialTime(activity)
        }

    }

    private fun saveInterstitialTime(ctx: Context) {
        ctx.setPreference("admanager::prefs:free", "lastShowInterstitialTime", System.currentTimeMillis())
    }

    private fun getLastInterstitialTime(ctx: Context): Long {
        return ctx.getPreference("admanager::prefs:free", "lastShowInterstitialTime", 0L)
    }

    /**
     * Shares the preference file with the interstitial timestamp and reads false when the flag was
     * never set.
     */
    fun isPremium(ctx: Context): Boolean {
        return ctx.getPreference("admanager::prefs:free", "isPremium", false)
    }

    fun setPremium(ctx: Context, premium: Boolean) {
        ctx.setPreference("admanager::prefs:free", "isPremium", premium)
    }
}
