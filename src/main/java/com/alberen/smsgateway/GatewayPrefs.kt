/*
 * Keeps the gateway's connection settings (phone id, base URL, token) and the outcome of the
 * latest poll in one private SharedPreferences file. Each getter reopens that file and returns 0,
 * an empty string or false when a key has never been written. save and recordPoll each write their
 * keys in a single edit. isConfigured builds on the three connection getters.
 */
package com.alberen.smsgateway

import android.content.Context

object GatewayPrefs {
    private const val PREFS = "gateway_prefs"
    private const val KEY_PHONE_ID = "phone_id"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_TOKEN = "token"

    /**
     * Poll keys hold the latest result only; each recordPoll overwrites text, time and flag
     * together.
     */
    private const val KEY_STATUS = "poll_status"
    private const val KEY_STATUS_AT = "poll_status_at"
    private const val KEY_STATUS_OK = "poll_status_ok"

    const val SETTINGS_PIN = "1017"

    fun phoneId(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_PHONE_ID, 0)

    fun baseUrl(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, "") ?: ""

    fun token(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "") ?: ""

    /**
     * All trailing slashes are stripped, so "host/api//" is stored as "host/api" and the saved URL
     * never ends in '/'.
     */
    fun save(ctx: Context, phoneId: Int, baseUrl: String, token: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_PHONE_ID, phoneId)
            .putString(KEY_BASE_URL, baseUrl.trimEnd('/'))
            .putString(KEY_TOKEN, token)
            .apply()
    }

    /**
     * The time is taken here in epoch milliseconds, not passed in; pollStatusAt returns 0 until
     * the first call.
     */
    fun recordPoll(ctx: Context, ok: Boolean, text: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATUS, text)
            .putLong(KEY_STATUS_AT, System.currentTimeMillis())
            .putBoolean(KEY_STATUS_OK, ok)
            .apply()
    }

    fun pollStatus(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_STATUS, "") ?: ""

    fun pollStatusAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_STATUS_AT, 0L)

    fun pollStatusOk(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_STATUS_OK, false)

    /**
     * A phone id of 0 (the default) or below, or a URL or token that is empty or only whitespace,
     * makes this false.
     */
    fun isConfigured(ctx: Context): Boolean =
        phoneId(ctx) > 0 && baseUrl(ctx).isNotBlank() && token(ctx).isNotBlank()
}
