/*
 * Handles delivered SMS broadcasts. It joins the PDUs for each sender, then on a background thread
 * reports each joined text to the server and writes a log row whose status shows whether the
 * report succeeded.
 */
package com.alberen.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlin.concurrent.thread

/** 수신 SMS(SMS_DELIVER) 처리기 — 서버에 전달하고 메시지 로그에 남긴다. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!GatewayPrefs.isConfigured(context)) return   // 설정되지 않은 기기면 무시
        // 긴 문자는 여러 조각으로 오므로 보낸 번호별로 이어 붙여 한 건으로 만든다.
        val texts = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty()
            .groupBy { it.displayOriginatingAddress.orEmpty() }
            .mapValues { (_, parts) -> parts.joinToString("") { it.displayMessageBody.orEmpty() } }
        // An intent with no messages yields an empty map, and nothing is reported.
        if (texts.isEmpty()) return
        // One timestamp is shared by every sender in this broadcast.
        val receivedAt = System.currentTimeMillis()
        // goAsync keeps the broadcast alive after onReceive returns while the network work runs
        // off the main thread; finish must run on every path, hence the finally.
        val pending = goAsync()
        thread {
            try {
                val api = GatewayApi(GatewayPrefs.baseUrl(context), GatewayPrefs.token(context))
                for ((from, text) in texts) {
                    val ok = api.reportInboundSms(GatewayPrefs.phoneId(context), from, text, receivedAt)
                    // A failed report is still logged, with a status marking that server delivery
                    // failed; nothing retries it.
                    MessageLog.get(context).add("수신", from, text, if (ok) "문자" else "서버전달실패")
                }
            } finally {
                pending.finish()
            }
        }
    }
}
