/*
 * Keeps one push token per provider in private shared preferences under "<provider>_token", for
 * example "fcm_token", and a new save overwrites the old value. token returns null for missing or
 * blank entries, and installationId delegates to InstallationIdentity.
 */
package online.zenvovo.app

import android.content.Context

object PushTokenStore {
    private const val PREFERENCES = "zenvovo_push"

    fun saveToken(context: Context, provider: String, token: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString("${provider}_token", token)
            .apply()
    }

    fun token(context: Context, provider: String): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("${provider}_token", null)
            ?.takeIf { it.isNotBlank() }

    fun installationId(context: Context): String =
        InstallationIdentity.get(context).id
}
