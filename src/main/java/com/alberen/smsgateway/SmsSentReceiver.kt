/*
 * Receives the sent result of a text queued by the gateway service. It marks the matching log row
 * as success or failure and reports the same outcome to the server on a background thread, then
 * finishes the pending broadcast.
 */
package com.alberen.smsgateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

/** 문자 발송 결과(sent PendingIntent) 수신기 — 로그 행을 갱신하고 서버에 결과를 보고한다. */
class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 is used when an extra is absent.
        val rowId = intent.getLongExtra(EXTRA_ROW_ID, -1L)
        val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1L)
        // The system sets resultCode when it fires the sent PendingIntent; any value other than
        // RESULT_OK counts as failure, and the code goes into the note.
        val ok = resultCode == Activity.RESULT_OK
        // On success the note is empty, which is why the tests expect the server line to end in
        // "status=sent note=".
        val note = if (ok) "" else "발송 실패(코드 $resultCode)"
        val pending = goAsync()
        thread {
            try {
                // The log is updated before the report, so the row shows the outcome even when the
                // report fails; a failed report is only written to Log.w.
                MessageLog.get(context).update(rowId, if (ok) "성공" else "실패", note)
                if (!GatewayApi(GatewayPrefs.baseUrl(context), GatewayPrefs.token(context))
                        .reportResult(GatewayPrefs.phoneId(context), messageId, ok, note)) {
                    Log.w(TAG, "발송 결과 보고 실패 id=$messageId")
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val EXTRA_ROW_ID = "row_id"
        const val EXTRA_MESSAGE_ID = "message_id"
        private const val TAG = "SmsSent"
    }
}
