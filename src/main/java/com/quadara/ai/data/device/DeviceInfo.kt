/*
 * Gathers device, OS, app version, screen, locale and network details from Android into a
 * RegisterDevicePayload for registration. A missing ANDROID_ID or missing network information is
 * replaced by a fixed string rather than null.
 */
package com.quadara.ai.data.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import com.quadara.ai.BuildConfig
import com.quadara.ai.data.network.RegisterDevicePayload
import java.util.Locale
import java.util.TimeZone

object DeviceInfo {

    fun makeRegisterDevicePayload(context: Context): RegisterDevicePayload {
        val metrics = context.resources.displayMetrics
        // A null or blank ANDROID_ID becomes "unknown-device", so all such devices report the same
        // id.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            .orEmpty()
            .ifEmpty { "unknown-device" }

        return RegisterDevicePayload(
            os = "Android",
            osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
            appVersion = BuildConfig.VERSION_NAME,
            ip = null,
            networkType = detectNetworkType(context),
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            deviceId = deviceId,
            screenWidth = metrics.widthPixels.toString(),
            screenHeight = metrics.heightPixels.toString(),
            language = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id
        )
    }

    private fun detectNetworkType(context: Context): String {
        // A missing service, active network or capabilities object yields "Unknown".
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "Unknown"
        val network = connectivityManager.activeNetwork ?: return "Unknown"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "Unknown"
        // Checks run in order, so a network with both Wi-Fi and cellular transports reports
        // "WiFi"; a network with none of these three transports gives "Unknown".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Unknown"
        }
    }
}
