/*
 * Drives the settings form through its views: save fills the three fields, clicks save and returns
 * the result message. Valid input must persist and read back normalized on the next launch. Bad
 * input must store nothing and name the first problem.
 */
package com.alberen.smsgateway

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun field(a: Activity, id: Int) = a.findViewById<EditText>(id).text.toString()

    private fun save(a: Activity, phoneId: String, baseUrl: String, token: String): String {
        a.findViewById<EditText>(R.id.phoneIdInput).setText(phoneId)
        a.findViewById<EditText>(R.id.baseUrlInput).setText(baseUrl)
        a.findViewById<EditText>(R.id.tokenInput).setText(token)
        a.findViewById<TextView>(R.id.saveBtn).performClick()
        return a.findViewById<TextView>(R.id.resultText).text.toString()
    }

    @Test fun goodEntriesAreSavedAndShownAgain() {
        // With nothing saved, phone ID 0 appears as an empty field.
        assertEquals("", field(launch(), R.id.phoneIdInput))
        // The address keeps its trailing slashes here; by the time it is read back, "…/api//" has
        // become "…/api".
        assertEquals("저장되었습니다", save(launch(), "5", "http://127.0.0.1:9/api//", "abc"))
        assertEquals(5, GatewayPrefs.phoneId(app))
        assertEquals("http://127.0.0.1:9/api", GatewayPrefs.baseUrl(app))
        assertEquals("abc", GatewayPrefs.token(app))
        val again = launch()
        assertEquals("5", field(again, R.id.phoneIdInput))
        assertEquals("http://127.0.0.1:9/api", field(again, R.id.baseUrlInput))
        assertEquals("abc", field(again, R.id.tokenInput))
    }

    @Test fun badEntriesStoreNothingAndSayWhy() {
        // "abc" is not a number, so the phone ID check fails first even though the other fields
        // are fine.
        assertEquals("폰 ID는 1 이상의 숫자여야 합니다", save(launch(), "abc", "http://h", "t"))
        // A single space counts as blank.
        assertEquals("토큰을 입력하세요", save(launch(), "5", "http://h", " "))
        assertFalse(GatewayPrefs.isConfigured(app))
        // Neither failed save wrote anything, so the address is still empty.
        assertEquals("", GatewayPrefs.baseUrl(app))
    }
}
