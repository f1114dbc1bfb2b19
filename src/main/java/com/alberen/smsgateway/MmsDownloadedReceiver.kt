package com.alberen.smsgateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import kotlin.concurrent.thread

/**
 * MMS 내려받기 결과 수신기 (PendingIntent 콜백).
 *   내려받은 응답 PDU(파일)를 서버로 올리고, 결과를 메시지 로그에 남긴다.
 *   내려받기에 실패하면 로그에 기록하고 서버에 실패 알림을 보낸다.
 */
class MmsDownloadedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val path = intent.getStringExtra("file") ?: return
        val fromHint = intent.getStringExtra("from_hint") ?: ""  // 수신 시 번호 단서(발신자 추정용)
        val receivedAt = intent.getLongExtra("received_at", System.currentTimeMillis())
        // The result code is read before goAsync and the thread, so the worker keeps the value
        // that came with this broadcast.
        val code = resultCode
        val pending = goAsync()
        thread {
            try {
                // 결과 코드가 Activity.RESULT_OK이고 파일이 20바이트 이상일 때만 성공으로 본다.
                val f = File(path)
                if (code != Activity.RESULT_OK || !f.exists() || f.length() < 20) {
                    Log.w(TAG, "MMS 내려받기 실패 code=$code size=${if (f.exists()) f.length() else -1}")
                    reportFailure(context, fromHint, "내려받기 실패(코드 $code)")   // 로그 기록 및 서버에 실패 알림
                    f.delete()
                    return@thread
                }
                val bytes = f.readBytes()
                val api = GatewayApi(GatewayPrefs.baseUrl(context), GatewayPrefs.token(context))
                var ok = false
                // Up to four attempts, waiting 3, 6, 9 and 12 s after each failure (30 s at most).
                // A false return counts as a failure, just like an exception.
                for (i in 1..4) {
                    try {
                        if (api.reportInboundMms(GatewayPrefs.phoneId(context), bytes, fromHint,
                                receivedAt)) { ok = true; break }
                    } catch (e: Exception) { Log.w(TAG, "MMS 서버전달 실패 (시도 $i/4)", e) }
                    try { Thread.sleep(3000L * i) } catch (_: InterruptedException) {}
                }
                // 사진 문자는 내용 없이 수신 사실과 전달 결과만 기록한다.
                MessageLog.get(context).add("수신", fromHint, "(사진 문자)", if (ok) "사진" else "서버전달실패")
                if (!ok) {
                    // The PDU file is kept after a failed upload but deleted after a failed
                    // download.
                    Log.e(TAG, "MMS 서버전달 최종 실패 (파일 보관: $path)")   // 실패 시 파일은 지우지 않고 남긴다
                    return@thread
                }
                f.delete()   // 전달이 끝난 PDU 파일 정리
            } finally {
                // goAsync keeps the broadcast alive while the thread works, so finish runs in
                // finally on every path, including early returns.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION = "com.alberen.smsgateway.MMS_DOWNLOADED"
        private const val TAG = "MmsDownloaded"

        /**
         * 내려받기 실패를 기록하고 서버에도 알린다. 사진 본문 대신 안내문을 보낸다.
         * fromHint(발신번호 추정치)가 없어도 기록은 남기되 알릴 번호가 있을 때만 전송한다.
         */
        fun reportFailure(context: Context, fromHint: String, why: String) {
            MessageLog.get(context).add("수신", fromHint, "(사진 문자 — 내려받기 실패)", "실패", why)
            if (fromHint.isBlank()) return
            // 숫자만 남기고, 국가번호 82로 시작하면 앞에 0을 붙인 국내 번호 형식으로 바꾼다.
            val phone = fromHint.filter { it.isDigit() }.let { d ->
                if (d.startsWith("82") && d.length >= 11) "0" + d.substring(2) else d
            }
            // The notice is sent once on its own thread with no retry, so this method returns at
            // once.
            thread {
                try {
                    GatewayApi(GatewayPrefs.baseUrl(context), GatewayPrefs.token(context))
                        .reportInboundSms(GatewayPrefs.phoneId(context), phone,
                            "[사진 문자가 도착했으나 내려받지 못했습니다 · $why]",
                            System.currentTimeMillis())
                } catch (e: Exception) { Log.w(TAG, "실패 알림 전달 실패", e) }
            }
        }
    }
}
