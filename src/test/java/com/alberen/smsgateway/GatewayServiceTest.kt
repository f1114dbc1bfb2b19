/*
 * Drives the poll service end to end against the stub server. MainActivity starts the service as a
 * user launch would, and the test runs the captured start intent through Robolectric, so the real
 * poll thread talks HTTP. One test follows an outbox message through sending, logging and the sent
 * callback. The other uses a wrong token and checks how the failed poll appears on the main
 * screen.
 */
package com.alberen.smsgateway

import android.Manifest
import android.app.Activity
import android.telephony.SmsManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        resetMessageLog()
        // Granted up front because MainActivityTest shows the service starting only when all of
        // these are held.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** 사용자가 하듯 MainActivity 를 띄우고, 그것이 시작한 서비스를 호스트처럼 돌린다. */
    private fun startGateway(phoneId: Int, token: String): GatewayForegroundService {
        GatewayPrefs.save(app, phoneId, StubServer.baseUrl, token)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity only queues the start request; the test takes that intent and drives the
        // service lifecycle itself.
        val started = shadowOf(app).nextStartedService
        return Robolectric.buildService(GatewayForegroundService::class.java, started)
            .create().startCommand(0, 1).get()
    }

    @Test fun queuedMessageIsSentLoggedAndReported() {
        StubServer.queue(11, "01077778888", "서버에서 온 문자")
        val service = startGateway(11, StubServer.TOKEN)
        try {
            assertNotNull(shadowOf(service).lastForegroundNotification)
            val sms = shadowOf(app.getSystemService(SmsManager::class.java))
            // The poll runs on the service thread, so the test waits until the shadow SmsManager
            // has recorded a send.
            val sent = waitFor("SMS 발송") { sms.lastSentTextMessageParams }
            assertEquals("01077778888", sent.destinationAddress)
            assertEquals("서버에서 온 문자", sent.text)
            val row = MessageLog.get(app).recent().single()
            // Until the sent callback arrives, the row stays unconfirmed.
            assertEquals(listOf("발송", "미확인"), listOf(row.dir, row.status))
            assertTrue(GatewayPrefs.pollStatusOk(app))

            // Firing the sent intent with RESULT_OK runs SmsSentReceiver, which reports to the
            // server and marks the row as success.
            sent.sentIntent.send(app, Activity.RESULT_OK, null)
            assertTrue(StubServer.awaitLine("outcome phone=11 ").endsWith("status=sent note="))
            assertEquals("성공", MessageLog.get(app).recent().single().status)
        } finally {
            // Destroying the service interrupts its poll thread, so polling does not carry on into
            // later tests.
            service.onDestroy()
        }
    }

    @Test fun wrongTokenRecordsFailedPollShownInRed() {
        val service = startGateway(12, "wrong-token")
        try {
            // Waits until some poll result is recorded, which with a wrong token is the HTTP 401
            // failure.
            waitFor("폴링 기록") { GatewayPrefs.pollStatusAt(app).takeIf { it > 0 } }
        } finally {
            service.onDestroy()
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val poll = main.findViewById<TextView>(R.id.pollText)
        assertTrue(poll.text.toString(), poll.text.startsWith("✗ HTTP 401 ("))
        // The same failure color is expected as for the HTTP 500 failure in MainActivityTest.
        assertEquals(0xFFB00020.toInt(), poll.currentTextColor)
    }
}
