/*
 * Adds banner ads for users who are not premium: the banner is bound once in onCreate and shown
 * again on every resume.
 */
package com.calrera.bdayreminder.base

import android.os.Bundle
import com.calrera.bdayreminder.helpers.AdsHelper

abstract class PermissionCheckActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AdsHelper.isPremium(this))
            AdsHelper.bindBannerView()
    }

    override fun onResume() {
        super.onResume()
        if (!AdsHelper.isPremium(this))
            AdsHelper.showBanner(this)
    }
}
