package com.quadara.ai.data.config

import com.quadara.ai.BuildConfig

object AppConfig {
    fun getEnvironment(): String = BuildConfig.APAL_ENV

    fun isDebug(): Boolean = BuildConfig.DEBUG

    /**
     * The "apal.server.url" setting (a system property) points the app at another server.
     */
    fun getServerBaseUrl(): String = System.getProperty("apal.server.url") ?: BuildConfig.SERVER_BASE_URL
}
