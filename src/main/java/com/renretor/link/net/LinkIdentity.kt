/*
 * Supplies the device identity that LinkClient sends in HELLO: a random UUID stored in private
 * preferences and cached in memory, plus the device model name.
 */
package com.renretor.link.net

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * 设备身份提供者:deviceId 持久化在 SharedPreferences(`luminalink_identity`)中。
 * displayName 取系统 `Build.MODEL`,不持久化。
 */
object LinkIdentity {
    private const val PREFS = "luminalink_identity"
    private const val KEY_DEVICE_ID = "device_id"

    @Volatile
    private var cachedId: String = ""

    /** 读取或生成 deviceId;已初始化时直接返回。 */
    fun init(context: Context) {
        if (cachedId.isNotEmpty()) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_DEVICE_ID, null)
        // A stored empty string counts as missing and is replaced, so after init the cached id is
        // non-empty.
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        cachedId = id
    }

    /** 当前设备的持久化 UUID;未调用 [init] 时为空串。 */
    val deviceId: String get() = cachedId

    /** 当前设备的可读名称(系统 MODEL)。 */
    val displayName: String get() = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android"
}
