/*
 * Gives each installation a lasting random ID and secret. Both are created and saved on first use,
 * then read back from private preferences on later calls.
 */
package online.zenvovo.app

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID

data class InstallationIdentity(val id: String, val secret: String) {
    companion object {
        fun get(context: Context): InstallationIdentity {
            val preferences = context.getSharedPreferences("zenvovo_installation", Context.MODE_PRIVATE)
            val storedId = preferences.getString("id", null)
            val storedSecret = preferences.getString("secret", null)
            // If either value is missing or blank, both are regenerated, so any earlier ID is
            // replaced.
            if (!storedId.isNullOrBlank() && !storedSecret.isNullOrBlank()) {
                return InstallationIdentity(storedId, storedSecret)
            }

            val id = UUID.randomUUID().toString()
            val secretBytes = ByteArray(32)
            SecureRandom().nextBytes(secretBytes)
            // The 32 random bytes become 44 URL-safe characters on one line, padding included.
            val secret = Base64.encodeToString(secretBytes, Base64.NO_WRAP or Base64.URL_SAFE)
            preferences.edit().putString("id", id).putString("secret", secret).apply()
            return InstallationIdentity(id, secret)
        }
    }
}
