package com.calrera.bdayreminder.helpers

/**
 * Supported registration method to track user preference.
 */
enum class LoginProvider(val label: String) {
    /**
     * The labels are sent as event names, so changing one changes what is reported.
     */
    GOOGLE("Google"),
    FACEBOOK("Facebook"),
    PHONE("Phone"),
    SKIP("Skip and Start")
}
