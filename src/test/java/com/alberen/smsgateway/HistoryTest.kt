/*
 * Checks the history screen and the message store. The first test covers summary counts,
 * newest-first rows with formatted numbers and shortened text, the full text in a dialog, and the
 * home button. The others cover the store's one-week cutoff and GatewayPrefs' slash trimming and
 * completeness rules.
 */
package com.alberen.smsgateway

import android.content.ContentValues
import android.database.DatabaseUtils
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetMessageLog()

    @Test fun historyShowsSummaryRowsNewestFirstAndFullText() {
        val log = MessageLog.get(app)
        log.update(log.add("발송", "01011112222", "첫 문자", "미확인"), "성공")
        // The sleeps give each row a different timestamp, so the newest-first order is fixed.
        Thread.sleep(2)
        log.add("발송", "01033334444", "두번째 문자", "미확인")
        Thread.sleep(2)
        val long = "가".repeat(50) + "끝"
        log.add("수신", "01055556666", long, "문자")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.historyBtn).performClick()
        val history = Robolectric.buildActivity(HistoryActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        val root = history.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The first row was updated to success, the second stays unconfirmed and so counts under
        // failed/unconfirmed, and the third is inbound: 1, 1 and 1 out of 3.
        assertEquals("발송 성공 1 · 실패/미확인 1 · 수신 1 (전체 3건)", (root.getChildAt(1) as TextView).text)
        val list = root.getChildAt(2) as ListView
        val first = list.adapter.getItem(0) as String
        // The newest row comes first. Its 51-character text is cut to 40, so the final "끝" is
        // absent, and its number is shown as 010-5555-6666.
        assertTrue(first, first.contains("수신 문자\n010-5555-6666  " + "가".repeat(40)))
        assertFalse(first.contains("끝"))
        // Index 2 holds the oldest row.
        assertTrue((list.adapter.getItem(2) as String).contains("발송 성공\n010-1111-2222  첫 문자"))

        // Clicking a row opens a dialog whose message ends with the full, uncut text.
        shadowOf(list).performItemClick(0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith(long))

        ((root.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()   // 홈
        // The home button starts MainActivity and finishes the history screen.
        assertEquals(MainActivity::class.java.name, shadowOf(history).nextStartedActivity.component!!.className)
        assertTrue(history.isFinishing)
    }

    @Test fun messageLogHidesThenPurgesRowsOlderThanAWeek() {
        val log = MessageLog.get(app)
        val weekAgo = System.currentTimeMillis() - Duration.ofDays(7).toMillis()
        // Inserts straight into the table to set a timestamp one second older than seven days,
        // which add cannot do.
        log.writableDatabase.insert("log", null, ContentValues().apply {
            put("ts", weekAgo - 1000); put("dir", "수신"); put("number", "0101")
            put("text", "오래된 문자"); put("status", "문자")
        })
        // A row that old is already hidden from recent.
        assertTrue(log.recent().isEmpty())
        log.add("수신", "0102", "새 문자", "문자")
        assertEquals(listOf("새 문자"), log.recent().map { it.text })
        // After the next add only the new row remains in the table, so add purges the expired row.
        assertEquals(1L, DatabaseUtils.queryNumEntries(log.readableDatabase, "log"))
    }

    @Test fun prefsTrimTrailingSlashesAndNeedEveryValue() {
        assertFalse(GatewayPrefs.isConfigured(app))
        // A blank token leaves the device unconfigured, and the trailing slashes are still dropped
        // from the address.
        GatewayPrefs.save(app, 4, "http://host/api//", " ")
        assertEquals("http://host/api", GatewayPrefs.baseUrl(app))
        assertFalse(GatewayPrefs.isConfigured(app))
        GatewayPrefs.save(app, 4, "http://host/api/", "t")
        assertTrue(GatewayPrefs.isConfigured(app))
    }
}
