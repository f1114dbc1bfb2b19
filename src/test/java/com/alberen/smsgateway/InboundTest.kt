/*
 * Feeds inbound SMS and MMS broadcasts into the app and checks what reaches the stub server and
 * the message log. The SMS test uses a hand-built delivery PDU. MMS starts from a WAP push
 * notification; the test then does the system's download part by writing bytes to the content URI
 * handed to SmsManager and firing its downloaded intent. A failed download and a rejected upload
 * token are covered too.
 */
package com.alberen.smsgateway

import android.app.Activity
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InboundTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        resetMessageLog()
        // FileProvider 는 경로를 프로세스 단위로 기억하는데, Robolectric 은 테스트마다 cache 폴더가 바뀐다.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Polls the log until a row with the given direction and status appears.
     */
    private fun awaitRow(dir: String, status: String) =
        waitFor("$dir $status 기록") { MessageLog.get(app).recent().firstOrNull { it.dir == dir && it.status == status } }

    /** 01098765432 가 보낸 SMS-DELIVER PDU (UCS2 본문, SMSC 없음). */
    private fun deliverPdu(text: String): ByteArray {
        // The body is UTF-16BE and the header's last byte is its length: "안녕하세요 게이트웨이" has 11
        // characters, so 22 bytes.
        val body = text.toByteArray(Charsets.UTF_16BE)
        val head = intArrayOf(0x00, 0x04, 0x0B, 0x81, 0x10, 0x90, 0x78, 0x56, 0x34, 0xF2, 0x00, 0x08,
            0x62, 0x21, 0x51, 0x02, 0x00, 0x00, 0x00, body.size)
        return head.map { it.toByte() }.toByteArray() + body
    }

    @Test fun inboundSmsReachesServerAndLog() {
        GatewayPrefs.save(app, 21, StubServer.baseUrl, StubServer.TOKEN)
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.packageName)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("안녕하세요 게이트웨이"))).putExtra("format", "3gpp"))
        // The server line carries the sender and the text, followed by further fields after a
        // space.
        assertTrue(StubServer.awaitLine("sms phone=21 ").startsWith("sms phone=21 from=01098765432 text=안녕하세요 게이트웨이 "))
        val row = awaitRow("수신", "문자")
        assertEquals(listOf("01098765432", "안녕하세요 게이트웨이"), listOf(row.number, row.text))
    }

    /** WAP push 로 MMS 알림을 보내고, MmsReceiver 가 SmsManager 에 맡긴 내려받기 요청을 돌려준다. */
    private fun pushNotification(phoneId: Int): org.robolectric.shadows.ShadowSmsManager.DownloadMultimediaMessageParams {
        GatewayPrefs.save(app, phoneId, StubServer.baseUrl, StubServer.TOKEN)
        val pdu = byteArrayOf(0x8C.toByte(), 0x82.toByte(), 0x89.toByte()) +
            "+821012345678/TYPE=PLMN\u0000\u0083http://127.0.0.1:9/mms/abc\u0000".toByteArray(Charsets.ISO_8859_1)
        // Robolectric 은 매니페스트 수신기를 action 으로만 맞추므로 MIME 형식 없이 보낸다.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setPackage(app.packageName)
            .putExtra("data", pdu))
        // Runs the receiver that the broadcast queued on the main looper.
        shadowOf(app.mainLooper).idle()
        return shadowOf(app.getSystemService(SmsManager::class.java)).lastDownloadedMultimediaMessageParams
    }

    @Test fun inboundMmsIsDownloadedThroughFileProviderAndUploaded() {
        val download = pushNotification(31)
        assertEquals("http://127.0.0.1:9/mms/abc", download.locationUrl)
        assertEquals("com.alberen.smsgateway.mmsfiles", download.contentUri.authority)
        // Writes 64 bytes through the FileProvider URI, as the download would, which leaves
        // exactly one file under cache/mms.
        app.contentResolver.openOutputStream(download.contentUri)!!.use { it.write(ByteArray(64) { i -> i.toByte() }) }
        assertEquals(1, File(app.cacheDir, "mms").listFiles()!!.size)

        // RESULT_OK makes the app upload the file, and the server's line ends with bytes=64.
        download.downloadedIntent!!.send(app, Activity.RESULT_OK, null)
        assertTrue(StubServer.awaitLine("mms phone=31 from=+821012345678 ").endsWith(" bytes=64"))
        assertEquals("(사진 문자)", awaitRow("수신", "사진").text)
        // The PDU file is removed after the upload; takeIf turns false into null, so the wait
        // keeps going.
        waitFor("PDU 파일 정리") { File(app.cacheDir, "mms").listFiles()!!.isEmpty().takeIf { it } }
    }

    @Test fun failedDownloadIsLoggedAndNoticedAndWrongTokenFails() {
        // The download result is an HTTP failure code.
        pushNotification(32).downloadedIntent!!.send(app, SmsManager.MMS_ERROR_HTTP_FAILURE, null)
        assertEquals("(사진 문자 — 내려받기 실패)", awaitRow("수신", "실패").text)
        // After a failed download the server still gets an SMS report from the sender, whose text
        // begins with a notice.
        assertTrue(StubServer.awaitLine("sms phone=32 ").startsWith("sms phone=32 from=01012345678 text=[사진 문자가"))

        // The stub server rejects the wrong token, so post returns false.
        assertFalse(GatewayApi(StubServer.baseUrl, "wrong-token").reportInboundMms(32, ByteArray(30), "x", 0L))
    }
}
