package net.jaldador.app.config

/**
 * Configuration globale de l'application
 */
object AppConfig {
    

    const val ENABLE_BACKGROUND_REFRESH = true
    const val SHOW_DEBUG_INFO_BUTTON = 1
    /**
     * Value is in milliseconds: 5 × 60 × 1000 = 300,000 ms.
     */
    const val NOTIFICATION_CHECK_INTERVAL = 5 * 60 * 1000L // 5 minutes
    
    const val MORNING_START_HOUR = 8
    const val MORNING_END_HOUR = 18
    const val EVENING_START_HOUR = 20
    const val EVENING_END_HOUR = 23
    
    const val SUBSCRIPTION_NOTIFICATION_HOUR = 10 
    

    const val MAX_VERIFICATION_PER_SESSION = 10
    const val BACKGROUND_REFRESH_DELAY = 2000L 

    /**
     * System property that replaces the API base URL (e.g. http://127.0.0.1:8765/m2/api/ for the
     * stub in stubs/); without it the services keep their own URLs.
     */
    const val API_BASE_URL_PROPERTY = "jaldador.api.url"

}
