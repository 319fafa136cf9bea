// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which the registry does not serve.
// Fabric is never initialised here.
package io.fabric.sdk.android

class Fabric private constructor() {
    companion object {
        /**
         * Always false here; the real one is true once Fabric.with has run.
         */
        @JvmStatic
        fun isInitialized(): Boolean = false
    }
}
