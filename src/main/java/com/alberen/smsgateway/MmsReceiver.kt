package com.alberen.smsgateway

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * 수신 MMS 알림 처리기.
 *   MMS 알림에는 본문 대신 내려받기 주소(URL)가 들어 있다. 그 주소를 시스템에 내려받도록 요청하고,
 *   결과는 MmsDownloadedReceiver로 콜백 받는다.
 */
class MmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!GatewayPrefs.isConfigured(context)) return   // 설정되지 않은 기기면 무시
        val pdu = intent.getByteArrayExtra("data") ?: return
        // MMS 알림 PDU를 텍스트로 훑어 내려받을 URL을 찾는다(간이 파싱).
        val text = String(pdu, Charsets.ISO_8859_1)
        // \x21-\x7e is printable ASCII without space, so the URL ends at the first space, control
        // or null byte.
        val m = Regex("https?://[\\x21-\\x7e]+").find(text)
        if (m == null) {
            Log.w(TAG, "MMS 알림에서 내려받을 주소를 못 찾음")
            return
        }
        val url = m.value
        // 발신번호 단서: PDU 안의 "번호/TYPE=PLMN" 형식(있으면)
        val hint = Regex("(\\+?\\d{8,15})/TYPE=PLMN").find(text)?.groupValues?.get(1).orEmpty()
        val ts = System.currentTimeMillis()   // 수신 시각, 파일 이름과 요청 코드에도 쓴다

        try {
            // 응답 PDU를 기록할 파일: 앱 cache/mms/ 아래.
            // 다른 앱에 file:// URI를 넘길 수 없으므로 FileProvider로 content:// URI를 만든다.
            val dir = File(context.cacheDir, "mms").apply { mkdirs() }
            val target = File(dir, "dl_" + ts + "_" + (Math.random() * 100000).toInt() + ".pdu")
            target.createNewFile()
            // The authority must match the FileProvider this app declares.
            val contentUri: Uri = FileProvider.getUriForFile(
                context, context.packageName + ".mmsfiles", target)
            // 전화 앱에 이 파일의 읽기/쓰기 권한을 부여한다.
            context.grantUriPermission("com.android.phone", contentUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val done = Intent(context, MmsDownloadedReceiver::class.java).apply {
                action = MmsDownloadedReceiver.ACTION
                putExtra("file", target.absolutePath)
                putExtra("from_hint", hint)
                putExtra("received_at", ts)
            }
            // From API 31 a mutability flag is required. It is mutable so the system can attach
            // the download result.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // The request code is ts % 1,000,000 (a ts ending in 123456 gives 123456). Distinct
            // codes keep FLAG_UPDATE_CURRENT from replacing the extras of another pending
            // download.
            val pending = PendingIntent.getBroadcast(
                context, (ts % 1_000_000).toInt(), done, flags)

            val sms: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                context.getSystemService(SmsManager::class.java)
            else @Suppress("DEPRECATION") SmsManager.getDefault()
            // 내려받기 결과는 pending 을 통해 MmsDownloadedReceiver로 전달된다.
            sms.downloadMultimediaMessage(context, url, contentUri, null, pending)
            Log.i(TAG, "MMS 내려받기 요청 from=$hint")
        } catch (e: Exception) {
            Log.e(TAG, "MMS 내려받기 요청 실패", e)
            // Any error in the request path is logged and reported by its exception class name.
            MmsDownloadedReceiver.reportFailure(context, hint, "요청 오류: " + e.javaClass.simpleName)
        }
    }

    companion object { private const val TAG = "MmsReceiver" }
}
