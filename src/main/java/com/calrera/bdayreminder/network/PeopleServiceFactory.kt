package com.calrera.bdayreminder.network

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.google.api.client.auth.oauth2.BearerToken
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.extensions.android.json.AndroidJsonFactory
import com.google.api.services.people.v1.PeopleService

/**
 * Builds the People API client for a Google account, authorised with the account's OAuth token
 * from the device's AccountManager. The API root is the setting "people.api.root.url" (a system
 * property), Google's own by default.
 */
object PeopleServiceFactory {
    /**
     * The "oauth2:" prefix asks AccountManager for an OAuth 2 access token with the read-only
     * contacts scope.
     */
    private const val SCOPE = "oauth2:https://www.googleapis.com/auth/contacts.readonly"

    fun create(context: Context, account: Account): PeopleService {
        // Blocks on the network, so it must run off the main thread; with notifyAuthFailure true,
        // a token needing consent comes back null.
        val token = AccountManager.get(context).blockingGetAuthToken(account, SCOPE, true)
        val credential = Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(token)
        return PeopleService.Builder(AndroidHttp.newCompatibleTransport(), AndroidJsonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty("people.api.root.url", PeopleService.DEFAULT_ROOT_URL))
                .setApplicationName(context.packageName)
                .build()
    }
}
