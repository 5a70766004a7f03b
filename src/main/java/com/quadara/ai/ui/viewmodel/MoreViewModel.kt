/*
 * Holds the More screen's user ID, device ID and version label as read-only values. Both IDs are
 * read once when the ViewModel is built and change only when refresh() runs. The version label is
 * computed once, for example "1.2.3-beta" becomes "版本 1.2.3".
 */
package com.quadara.ai.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.ViewModel
import com.quadara.ai.BuildConfig
import com.quadara.ai.data.storage.SecureStorage
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * "更多"页面的状态管理：
 *  - 用户 ID（来源于 [SecureStorage]）；
 *  - 设备 ID（[android.provider.Settings.Secure.ANDROID_ID]，为空时显示 "unknown"）；
 *  - 应用版本号。
 */
@HiltViewModel
class MoreViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val secureStorage: SecureStorage,
) : ViewModel() {

    /**
     * Filled from storage at construction, so it keeps that value until refresh() is called.
     */
    private val _userId = MutableStateFlow(readUserId())
    val userId: StateFlow<String> = _userId.asStateFlow()

    private val _deviceId = MutableStateFlow(readDeviceId())
    val deviceId: StateFlow<String> = _deviceId.asStateFlow()

    /** 应用版本号（去掉 "-" 之后的后缀）。 */
    val versionText: String = "版本 ${BuildConfig.VERSION_NAME.substringBefore("-")}"

    /** 重新读取用户 ID 与设备 ID。 */
    fun refresh() {
        _userId.value = readUserId()
        _deviceId.value = readDeviceId()
    }

    /**
     * A missing key or a blank value gives an empty string; unlike the device ID, there is no
     * fallback.
     */
    private fun readUserId(): String = secureStorage.getString("apal.user_ulid").orEmpty().trim()

    /**
     * A null, empty or whitespace-only ANDROID_ID becomes "unknown".
     */
    @SuppressLint("HardwareIds")
    private fun readDeviceId(): String = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID,
    )?.trim().orEmpty().ifEmpty { "unknown" }
}
