// Stand-in for the Appodeal ad SDK's native-ad types (com.appodeal.ads), which the registry does not serve.
// The types the app names; the stand-in service never creates a NativeAd nor calls NativeCallbacks.
package com.appodeal.ads

import android.content.Context
import android.view.View

class Native private constructor() {
    enum class NativeAdType { NoVideo }
}

interface NativeCallbacks {
    fun onNativeLoaded()
    fun onNativeFailedToLoad()
    fun onNativeShown(nativeAd: NativeAd)
    fun onNativeClicked(nativeAd: NativeAd)
}

interface NativeAd {
    val title: String
    val description: String
    val rating: Float
    val callToAction: String
    val iconUrl: String?

    fun registerViewForInteraction(view: View)

    fun getProviderView(context: Context): View?
}
