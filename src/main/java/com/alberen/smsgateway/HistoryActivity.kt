/*
 * Shows the rows returned by MessageLog.get(this).recent() as a scrolling list, under a back/home
 * button bar and a line of counts. The whole screen is built in code in onCreate with no layout
 * file. List entries are mapped from rows in the same order, so a tapped position indexes straight
 * back into rows to open a detail dialog.
 */
package com.alberen.smsgateway

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryActivity : AppCompatActivity() {
    /**
     * Used only from onCreate and the item click listener, both on the main thread, so the single
     * formatter instance is never shared across threads.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "발송·수신 내역 (최근 7일)"
        val rows = MessageLog.get(this).recent()
        val sent = rows.count { it.dir == "발송" && it.status == "성공" }
        // Any send row whose status is not "성공" counts as bad, so sent plus bad always equals the
        // number of "발송" rows.
        val bad = rows.count { it.dir == "발송" && it.status != "성공" }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, 12)
        }
        // Width 0 with weight 1 makes every button take an equal share of the bar; a fresh params
        // object is made for each view.
        fun lp() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            setMargins(0, 0, 8, 0)
        }
        bar.addView(Button(this).apply {
            text = "← 뒤로"; textSize = 17f
            setOnClickListener { finish() }   // 뒤로가기 스택으로 돌아감
        }, lp())
        bar.addView(Button(this).apply {
            text = "홈"; textSize = 17f
            setOnClickListener {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the front,
                // closing activities above it, instead of stacking a new copy.
                startActivity(Intent(this@HistoryActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                finish()
            }
        }, lp())
        root.addView(bar)

        root.addView(TextView(this).apply {
            text = "발송 성공 $sent · 실패/미확인 $bad · 수신 ${rows.count { it.dir == "수신" }} (전체 ${rows.size}건)"
            textSize = 15f
            setPadding(0, 0, 0, 16)
        })

        val lv = ListView(this)
        val items = rows.map { r ->
            val n = r.number.let {
                // Only 11-digit numbers are grouped, e.g. "01012345678" becomes "010-1234-5678";
                // other lengths are shown unchanged.
                if (it.length == 11) "${it.substring(0,3)}-${it.substring(3,7)}-${it.substring(7)}" else it
            }
            // Newlines become spaces and the text is cut to 40 characters so each entry stays two
            // lines.
            val body = r.text.replace('\n', ' ').take(40)
            "${fmt.format(Date(r.ts))}  ${r.dir} ${r.status}\n$n  $body"
        }
        lv.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        lv.setOnItemClickListener { _, _, i, _ ->
            val r = rows[i]
            AlertDialog.Builder(this)
                .setTitle("${r.dir} ${r.status} · ${r.number}")
                .setMessage("${fmt.format(Date(r.ts))}\n${if (r.note.isNotBlank()) r.note + "\n" else ""}\n${r.text}")
                .setPositiveButton("닫기", null)
                .show()
        }
        // Height 0 with weight 1 lets the list fill the space left under the bar and counts,
        // scrolling within it.
        root.addView(lv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }
}
