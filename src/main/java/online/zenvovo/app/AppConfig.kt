/*
 * Holds the site's start address and the host name it is served from.
 */
package online.zenvovo.app

object AppConfig {
    const val SITE_URL = "https://app-site.example/app/android/"
    const val ALLOWED_HOST = "app-site.example"
}
