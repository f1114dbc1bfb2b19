/*
 * Tests the main screen in its two states. Unconfigured, it shows the settings button; configured,
 * it shows the phone title, the formatted line number, the service status and a last-poll line
 * colored by success. Further tests cover the hidden path to settings through five title taps and
 * a PIN, the permission request that must come before the service starts, and the default SMS role
 * button whose status is refreshed when the role request returns.
 */
package com.alberen.smsgateway

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permissions = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun mainScreenShowsSetupStateAndLastPoll() {
        var a = launch()
        assertEquals("UJB SMS 게이트웨이", text(a, R.id.titleText))
        assertEquals("설정 필요", text(a, R.id.statusText))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.settingsBtn).visibility)
        // No poll has been recorded yet, so the line is empty.
        assertEquals("", text(a, R.id.pollText))

        // With the phone-number permission granted, the stored "+82 10-1234-5678" is expected on
        // screen as "010-1234-5678".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("+82 10-1234-5678")
        GatewayPrefs.save(app, 3, "http://127.0.0.1:1", "t")
        GatewayPrefs.recordPoll(app, true, "보낼 문자 0건")
        a = launch()
        assertEquals("폰 3", text(a, R.id.titleText))
        assertEquals("010-1234-5678", text(a, R.id.phoneNumText))
        assertEquals("설정됨 — 서비스 실행중", text(a, R.id.statusText))
        // Once configured, the settings button is hidden and settings are reached only through the
        // title taps.
        assertEquals(View.GONE, a.findViewById<View>(R.id.settingsBtn).visibility)
        val ok = a.findViewById<TextView>(R.id.pollText)
        // A successful poll shows a check mark and the time of the last check.
        assertTrue(ok.text.startsWith("✓ 서버 통신 정상 — 마지막 확인 "))
        assertEquals(0xFF164B2E.toInt(), ok.currentTextColor)

        GatewayPrefs.recordPoll(app, false, "HTTP 500")
        val bad = launch().findViewById<TextView>(R.id.pollText)
        // A failed poll shows its note, here HTTP 500, followed by an opening parenthesis;
        // GatewayServiceTest expects the same format for HTTP 401.
        assertTrue(bad.text.toString(), bad.text.startsWith("✗ HTTP 500 ("))
        assertEquals(0xFFB00020.toInt(), bad.currentTextColor)
    }

    @Test fun fiveTitleTapsAndRightPinOpenSettings() {
        val a = launch()
        // Each attempt taps the title five times, types the PIN into the dialog's EditText and
        // confirms.
        fun enterPin(pin: String) {
            repeat(5) { a.findViewById<View>(R.id.titleText).performClick() }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(pin)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idles the looper so the toast or activity start triggered by the click is processed.
            shadowOf(a.mainLooper).idle()
        }
        enterPin("0000")
        // A wrong PIN shows a toast and starts nothing.
        assertEquals("PIN이 맞지 않습니다", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        enterPin("1017")
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun configuredAppStartsServiceOnlyWithPermissions() {
        GatewayPrefs.save(app, 3, "http://127.0.0.1:1", "t")
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val a = controller.get()
        // The permission request is already made during create, before start.
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(permissions.toSet(), request.requestedPermissions.toSet())
        controller.start().resume()
        // Start and resume do not ask again while a request is outstanding.
        assertSame(request, shadowOf(a).lastRequestedPermission)
        val oneDenied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        oneDenied[0] = PackageManager.PERMISSION_DENIED
        // Denying just one permission is enough to keep the service from starting.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, oneDenied)
        controller.pause().resume()
        // After a denial, pause and resume alone do not ask again.
        assertSame(request, shadowOf(a).lastRequestedPermission)
        assertNull(shadowOf(app).nextStartedService)
        controller.pause().stop().restart().start().resume()
        // A full stop and restart does ask again.
        assertNotSame(request, shadowOf(a).lastRequestedPermission)

        shadowOf(app).grantPermissions(*permissions)
        // With every permission granted, a fresh launch starts the service.
        launch()
        assertEquals(GatewayForegroundService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun defaultSmsButtonRequestsRoleAndStatusFollowsOnReturn() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        // The role has to be available for the button to request it.
        roles.addAvailableRole(RoleManager.ROLE_SMS)
        val a = launch()
        assertEquals("✗ 기본 문자앱 아님 — 위 버튼으로 설정 필요", text(a, R.id.defaultSmsStatus))
        a.findViewById<View>(R.id.defaultSmsBtn).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        // The button starts the system role request for a result.
        assertEquals("android.app.role.action.REQUEST_ROLE", request.intent.action)

        roles.addHeldRole(RoleManager.ROLE_SMS)
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        // On return the status is read again; holding the role and being the default SMS package
        // gives the check-mark text.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("✓ 현재 기본 문자앱으로 설정됨", text(a, R.id.defaultSmsStatus))
    }
}
