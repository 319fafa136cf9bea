// Stand-in for the Appodeal ad SDK (com.appodeal.ads), which the registry does not serve.
// An ad service with nothing to show: it takes every setting, loads no ad, reports nothing loaded,
// shows nothing, hands out no native ads and never fires a callback.
@file:Suppress("UNUSED_PARAMETER")

package com.appodeal.ads

import android.app.Activity

object Appodeal {
    const val INTERSTITIAL = 3
    const val BANNER = 4
    const val BANNER_BOTTOM = 8
    const val BANNER_VIEW = 64
    const val MREC = 256
    const val NATIVE = 512

    @JvmStatic
    fun initialize(activity: Activity, appKey: String, adTypes: Int) {}

    @JvmStatic
    fun setTesting(testing: Boolean) {}

    @JvmStatic
    fun setSmartBanners(enabled: Boolean) {}

    @JvmStatic
    fun setAutoCache(adTypes: Int, autoCache: Boolean) {}

    @JvmStatic
    fun setAutoCacheNativeIcons(autoCache: Boolean) {}

    @JvmStatic
    fun setAutoCacheNativeMedia(autoCache: Boolean) {}

    @JvmStatic
    fun setNativeAdType(type: Native.NativeAdType) {}

    /** Kept only to be dropped on the next call: with no ads, no callback ever fires. */
    @JvmStatic
    fun setNativeCallbacks(callbacks: NativeCallbacks?) {}

    @JvmStatic
    fun setBannerViewId(viewId: Int) {}

    @JvmStatic
    fun setMrecViewId(viewId: Int) {}

    @JvmStatic
    fun onResume(activity: Activity, adTypes: Int) {}

    @JvmStatic
    fun cache(activity: Activity, adTypes: Int, count: Int) {}

    /**
     * This is always false in this stub, unlike Appodeal, which reports true once an ad is cached.
     */
    @JvmStatic
    fun isLoaded(adTypes: Int): Boolean = false

    @JvmStatic
    fun show(activity: Activity, adTypes: Int): Boolean = false

    @JvmStatic
    fun hide(activity: Activity, adTypes: Int) {}

    @JvmStatic
    fun getNativeAds(count: Int): List<NativeAd> = emptyList()
}
