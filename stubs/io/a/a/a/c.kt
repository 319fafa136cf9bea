// Stand-in for Fabric (io.fabric.sdk.android.Fabric) under the obfuscated name the app calls it by
// (io.a.a.a.c), which the registry does not serve. Fabric is never initialised here: j() is isInitialized().
package io.a.a.a

class c private constructor() {
    companion object {
        @JvmStatic
        fun j(): Boolean = false
    }
}
