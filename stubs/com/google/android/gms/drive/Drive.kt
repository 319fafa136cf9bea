// Stand-in for the Google Drive Android API (com.google.android.gms.drive), which the registry does
// not serve. Drive.API is a real GoogleApiClient API whose client needs no Google Play services: it
// connects at once, answering the GoogleApiClient on its looper as a Play services client does, and
// keeps the Drive files in a local folder, named by the system property "drive.local.dir" or else
// <app files dir>/drive. Only the app folder is kept.
package com.google.android.gms.drive

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.IAccountAccessor
import java.io.File
import java.io.FileDescriptor
import java.io.PrintWriter

object Drive {
    internal val CLIENT_KEY = Api.ClientKey<LocalDriveClient>()

    @JvmField
    val API: Api<Api.ApiOptions.NoOptions> = Api("Drive.API", LocalDriveClient.Builder, CLIENT_KEY)

    @JvmField
    val SCOPE_APPFOLDER = Scope("https://www.googleapis.com/auth/drive.appdata")

    @JvmField
    val DriveApi: DriveApi = LocalDriveApi
}

/** The Drive client of one GoogleApiClient: its connection state and its local folder. */
internal class LocalDriveClient(
    context: Context,
    looper: Looper,
    private val callbacks: GoogleApiClient.ConnectionCallbacks?
) : Api.Client {
    private val handler = Handler(looper)
    private val packageName = context.packageName
    private val root = System.getProperty("drive.local.dir")?.let(::File) ?: File(context.filesDir, "drive")

    val appFolder: File get() = File(root, "appDataFolder").apply { mkdirs() }

    @Volatile private var connecting = false
    @Volatile private var connected = false

    /** First step of a connection: the "service" is bound at once. */
    override fun connect(progress: BaseGmsClient.ConnectionProgressReportCallbacks) {
        connecting = true
        handler.post { progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS) }
    }

    /** Second step: the "service" is ready, so the GoogleApiClient hears that this client is connected. */
    override fun getRemoteService(accountAccessor: IAccountAccessor?, scopes: MutableSet<Scope>?) {
        handler.post {
            if (connecting) {
                connecting = false
                connected = true
                callbacks?.onConnected(null)
            }
        }
    }

    override fun disconnect() {
        connecting = false
        connected = false
    }

    override fun isConnected(): Boolean = connected

    override fun isConnecting(): Boolean = connecting

    /**
     * Unlike the real Drive client, this one needs no Google Play services, account or sign-in, so
     * a connection never fails.
     */
    override fun requiresSignIn(): Boolean = false

    override fun onUserSignOut(callbacks: BaseGmsClient.SignOutCallbacks) = callbacks.onSignOutComplete()

    override fun requiresAccount(): Boolean = false

    override fun requiresGooglePlayServices(): Boolean = false

    override fun providesSignIn(): Boolean = false

    override fun getSignInIntent(): Intent = throw UnsupportedOperationException("Drive provides no sign-in")

    override fun dump(prefix: String?, fd: FileDescriptor?, writer: PrintWriter?, args: Array<out String>?) {
        writer?.println("${prefix.orEmpty()}Drive in $root, connected=$connected")
    }

    override fun getServiceBrokerBinder(): IBinder? = null

    override fun getRequiredFeatures(): Array<Feature> = emptyArray()

    override fun getEndpointPackageName(): String = packageName

    override fun getMinApkVersion(): Int = 0

    override fun getAvailableFeatures(): Array<Feature> = emptyArray()

    object Builder : Api.AbstractClientBuilder<LocalDriveClient, Api.ApiOptions.NoOptions>() {
        override fun buildClient(
            context: Context,
            looper: Looper,
            settings: ClientSettings?,
            options: Api.ApiOptions.NoOptions?,
            callbacks: GoogleApiClient.ConnectionCallbacks?,
            listener: GoogleApiClient.OnConnectionFailedListener?
        ): LocalDriveClient = LocalDriveClient(context, looper, callbacks)
    }
}

/** The connected Drive client of [this], as every Drive call requires. */
internal fun GoogleApiClient.driveClient(): LocalDriveClient {
    val client = getClient(Drive.CLIENT_KEY)
    check(client.isConnected) { "GoogleApiClient is not connected yet." }
    return client
}
