/*
 * Runs as a foreground service whose single background thread polls the server every
 * POLL_INTERVAL_MS and hands each outgoing message to SmsManager. Each message first gets a log
 * row marked unconfirmed. The row ID and the server message ID travel in the sent PendingIntent,
 * so SmsSentReceiver can finish the row and report the outcome later. This class records and
 * reports a failure only when the send request itself throws. Settings are read again on every
 * poll, so edits take effect without restarting the service.
 */
package com.alberen.smsgateway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread

/**
 * 게이트웨이 본체 — 포그라운드로 돌면서 서버에서 보낼 문자를 받아 발송한다.
 *   발송 결과는 SmsSentReceiver 가 받아 로그를 갱신하고 서버에 보고한다.
 */
class GatewayForegroundService : Service() {
    /**
     * Non-null while a poll thread exists; onDestroy clears it, so a later start creates a new
     * thread.
     */
    @Volatile private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        // 두 번째 시작에서는 폴링 루프를 새로 만들지 않는다.
        if (worker == null) worker = thread(name = "gateway-poll") { pollLoop() }
        // START_STICKY lets the system recreate the service after it is killed; the start intent
        // is never read, so a null intent on that restart does no harm.
        return START_STICKY
    }

    override fun onDestroy() {
        // If the thread is in the middle of a poll, the interrupt flag stays set and makes the
        // following Thread.sleep throw, which ends the loop.
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    private fun buildNotification(): android.app.Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "게이트웨이 서비스", NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("SMS 게이트웨이 실행중")
            .setContentText("서버에서 보낼 문자를 확인하고 있습니다")
            .setOngoing(true)
            .build()
    }

    private fun pollLoop() {
        try {
            while (true) {
                pollOnce()
                // The interval counts from the end of a poll, so slow fetches or sends make polls
                // less frequent than every 10 s.
                Thread.sleep(POLL_INTERVAL_MS)
            }
        } catch (_: InterruptedException) { /* onDestroy 에서 종료 */ }
    }

    private fun pollOnce() {
        // An unconfigured device skips the poll without recording anything, so the last poll
        // status stays as it was.
        if (!GatewayPrefs.isConfigured(this)) return
        val phoneId = GatewayPrefs.phoneId(this)
        val api = GatewayApi(GatewayPrefs.baseUrl(this), GatewayPrefs.token(this))
        // Any exception counts, JSON errors included; the note is the exception message or, when
        // that is null, the exception class name.
        val messages = try {
            api.fetchOutbox(phoneId)
        } catch (e: Exception) {
            GatewayPrefs.recordPoll(this, false, e.message ?: e.javaClass.simpleName)
            return
        }
        GatewayPrefs.recordPoll(this, true, "보낼 문자 ${messages.size}건")
        for (m in messages) send(api, phoneId, m)
    }

    private fun send(api: GatewayApi, phoneId: Int, m: GatewayApi.Outgoing) {
        val log = MessageLog.get(this)
        // The row is created before sending so that its ID can go into the PendingIntent.
        val rowId = log.add("발송", m.to, m.text, "미확인")
        val sent = Intent(this, SmsSentReceiver::class.java)
            .putExtra(SmsSentReceiver.EXTRA_ROW_ID, rowId)
            .putExtra(SmsSentReceiver.EXTRA_MESSAGE_ID, m.id)
        // Using the row ID as the request code keeps the PendingIntents distinct, for example
        // codes 7 and 8 for rows 7 and 8. With one shared code, FLAG_UPDATE_CURRENT would
        // overwrite the extras of a send still waiting for its result.
        val pending = PendingIntent.getBroadcast(this, rowId.toInt(), sent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            val sms: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                getSystemService(SmsManager::class.java)
            else @Suppress("DEPRECATION") SmsManager.getDefault()
            // Only the sent callback is requested; no delivery callback is passed.
            sms.sendTextMessage(m.to, null, m.text, pending, null)
        } catch (e: Exception) {
            // 발송 요청 자체가 거부되면 결과 콜백이 오지 않으므로 여기서 실패 처리한다.
            Log.e(TAG, "발송 요청 실패", e)
            val note = "요청 오류: " + e.javaClass.simpleName
            log.update(rowId, "실패", note)
            api.reportResult(phoneId, m.id, false, note)
        }
    }

    companion object {
        const val POLL_INTERVAL_MS = 10_000L
        private const val CHANNEL_ID = "gateway"
        private const val NOTIFICATION_ID = 1
        private const val TAG = "GatewayService"
    }
}
