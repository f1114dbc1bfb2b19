package com.alberen.smsgateway

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * POST_NOTIFICATIONS only exists as a runtime permission from API 33, so it is requested only
     * there.
     */
    private val requiredPermissions: Array<String> by lazy {
        val list = mutableListOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        list.toTypedArray()
    }

    // 권한 요청은 화면에 들어올 때마다 한 번만: 거절 대화상자가 닫힐 때의 onResume이나
    // onCreate 다음의 onResume에서 다시 묻지 않음 (onStop에서 초기화)
    private var permissionsRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val statusText = findViewById<TextView>(R.id.statusText)
        val settingsBtn = findViewById<Button>(R.id.settingsBtn)

        // 제목을 연속으로 5번 탭하면 PIN 확인 후 설정 진입
        var taps = 0
        // The count lives only as long as this activity instance and goes back to zero after every
        // fifth tap.
        findViewById<TextView>(R.id.titleText).setOnClickListener {
            taps++
            if (taps >= 5) {
                taps = 0
                askPinThenOpenSettings()
            }
        }
        settingsBtn.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // 이 폰의 번호(phoneId)를 크게 표시
        showPhoneId()

        // 이미 설정돼 있으면 게이트웨이를 자동 구동
        statusText.text = if (GatewayPrefs.isConfigured(this))
            "설정됨 — 서비스 실행중" else "설정 필요"
        settingsBtn.visibility =
            if (GatewayPrefs.isConfigured(this)) android.view.View.GONE
            else android.view.View.VISIBLE
        if (GatewayPrefs.isConfigured(this)) ensurePermissionsThenStart()

        // 기본 문자앱 설정용 버튼
        val defaultSmsBtn = findViewById<Button>(R.id.defaultSmsBtn)
        val defaultSmsStatus = findViewById<TextView>(R.id.defaultSmsStatus)

        findViewById<Button>(R.id.historyBtn).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        defaultSmsBtn.setOnClickListener { requestDefaultSmsApp() }
        updateDefaultSmsStatus(defaultSmsStatus)
    }

    private fun askPinThenOpenSettings() {
        // The number-password variation hides the digits as they are typed.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        AlertDialog.Builder(this)
            .setTitle("관리자 PIN")
            .setView(input)
            .setPositiveButton("확인") { _, _ ->
                if (input.text.toString() == GatewayPrefs.SETTINGS_PIN) {
                    startActivity(Intent(this, SettingsActivity::class.java))
                } else {
                    Toast.makeText(this, "PIN이 맞지 않습니다", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("취소", null)
            .show()
    }

    // 서버 폴링(서버 통신) 상태 표시: 정상이면 초록색, 실패면 빨간색으로 보여줌
    private fun showPollStatus() {
        // Returns early if the current layout has no pollText view.
        val pollText = findViewById<TextView>(R.id.pollText) ?: return
        val last = GatewayPrefs.pollStatusAt(this)
        // A stored time of 0 means no poll has been recorded, so the line is left blank.
        if (!GatewayPrefs.isConfigured(this) || last == 0L) {
            pollText.text = ""
            return
        }
        val agoSec = (System.currentTimeMillis() - last) / 1000
        // Under 90 seconds shows seconds. Longer shows whole minutes, so 150 seconds reads "2분 전".
        val agoText = if (agoSec < 90) "${agoSec}초 전" else "${agoSec / 60}분 전"
        val ok = GatewayPrefs.pollStatusOk(this)
        pollText.text = (if (ok) "✓ 서버 통신 정상 — " else "✗ ") +
            if (ok) "마지막 확인 $agoText" else "${GatewayPrefs.pollStatus(this)} ($agoText)"
        pollText.setTextColor(if (ok) 0xFF164B2E.toInt() else 0xFFB00020.toInt())
    }

    override fun onResume() {
        super.onResume()
        showPhoneId()
        showPollStatus()
        // 돌아왔을 때도 설정돼 있으면 게이트웨이 자동 시작
        if (GatewayPrefs.isConfigured(this)) ensurePermissionsThenStart()
        findViewById<TextView>(R.id.statusText)?.text =
            if (GatewayPrefs.isConfigured(this)) "설정됨 — 서비스 실행중" else "설정 필요"
        findViewById<Button>(R.id.settingsBtn)?.visibility =
            if (GatewayPrefs.isConfigured(this)) android.view.View.GONE
            else android.view.View.VISIBLE
        // 돌아왔을 때 기본 문자앱 상태 다시 확인
        findViewById<TextView>(R.id.defaultSmsStatus)?.let { updateDefaultSmsStatus(it) }
    }

    private fun showPhoneId() {
        val titleText = findViewById<TextView>(R.id.titleText) ?: return
        val phoneNumText = findViewById<TextView>(R.id.phoneNumText)
        val id = GatewayPrefs.phoneId(this)
        // phoneId가 있으면 "폰 N"을 크게 표시
        if (id > 0) {
            titleText.text = "폰 $id"
            titleText.textSize = 28f
        } else {
            titleText.text = "UJB SMS 게이트웨이"
            titleText.textSize = 20f
        }
        // The phone number is shown only once a phoneId above zero is stored.
        phoneNumText?.text = if (id > 0) ownPhoneNumber() else ""
    }

    /**
     * 이 폰의 자기 번호 조회 (국가번호 +82 → 0으로 정리).
     * 1) 권한 있으면 TelephonyManager.line1Number  2) 안되면 저장해둔 값을 폴백.
     * 둘 다 없으면 빈 문자열.
     */
    private fun ownPhoneNumber(): String {
        var raw = ""
        try {
            // Either permission is enough to read line1Number. A denial or thrown exception falls
            // through to the stored number.
            val granted =
                checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                val tm = getSystemService(TELEPHONY_SERVICE) as android.telephony.TelephonyManager
                @Suppress("DEPRECATION")
                raw = tm.line1Number ?: ""
            }
        } catch (e: Exception) { /* 권한 없으면 무시 */ }
        if (raw.isBlank()) {
            raw = getSharedPreferences("gateway_prefs", MODE_PRIVATE).getString("phone_number", "") ?: ""
        }
        // Example: "+82 10-1234-5678" becomes "+821012345678", then "01012345678", then
        // "010-1234-5678".
        var n = raw.replace(Regex("[^0-9+]"), "")          // 숫자/+ 만
        if (n.startsWith("+82")) {
            n = "0" + n.substring(3)
        }
        // 하이픈 포맷 (11자리: 3-4-4, 10자리: 3-3-4)
        if (n.length == 11) {
            val p1 = n.substring(0, 3)
            val p2 = n.substring(3, 7)
            val p3 = n.substring(7)
            n = "$p1-$p2-$p3"
        } else if (n.length == 10) {
            val p1 = n.substring(0, 3)
            val p2 = n.substring(3, 6)
            val p3 = n.substring(6)
            n = "$p1-$p2-$p3"
        }
        return n
    }

    // 현재 이 폰의 기본 문자앱이 바로 우리 앱인지 확인해서 화면에 표시
    private fun updateDefaultSmsStatus(statusView: TextView) {
        val isDefault = Telephony.Sms.getDefaultSmsPackage(this) == packageName
        statusView.text = if (isDefault)
            "✓ 현재 기본 문자앱으로 설정됨"
        else
            "✗ 기본 문자앱 아님 — 위 버튼으로 설정 필요"
    }

    // 사용자에게 "기본 문자 앱 선택" 화면을 띄워줌
    private fun requestDefaultSmsApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(android.app.role.RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(android.app.role.RoleManager.ROLE_SMS)) {
                // When the role is already held nothing is launched, so no result arrives.
                // onResume still refreshes the status.
                if (!roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_SMS)) {
                    val intent = roleManager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_SMS)
                    startActivityForResult(intent, 2001)
                }
            }
        } else {
            // 구버전(안드로이드 9 이하)은 기본 문자앱 선택 인텐트 직접 호출
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 기본 문자앱 선택 화면에서 돌아왔을 때 상태 다시 확인
        if (requestCode == 2001) {
            findViewById<TextView>(R.id.defaultSmsStatus)?.let { updateDefaultSmsStatus(it) }
        }
    }

    private fun ensurePermissionsThenStart() {
        val missing = requiredPermissions.filterNot {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            if (permissionsRequested) return
            permissionsRequested = true
            // The result arrives in onRequestPermissionsResult, which starts the service.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQ_PERMS)
        } else {
            startGatewayService()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array comes back when the request is cancelled (also when a
        // second request arrives while one is open), so it starts nothing. One denied permission
        // leaves the service stopped until the user comes back to this screen and is asked again.
        if (requestCode == REQ_PERMS && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startGatewayService()
        }
    }

    override fun onStop() {
        super.onStop()
        // 다른 화면이나 앱에서 돌아오면 빠진 권한을 다시 물어봄
        permissionsRequested = false
    }

    private fun startGatewayService() {
        val intent = Intent(this, GatewayForegroundService::class.java)
        // From Android 8 a service started this way must call startForeground soon after, or the
        // system stops it.
        ContextCompat.startForegroundService(this, intent)
    }

    companion object {
        private const val REQ_PERMS = 1001
    }
}
