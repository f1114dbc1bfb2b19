/*
 * Lets the user enter the phone ID, server address and token. The form is prefilled from
 * GatewayPrefs and saves only when all three pass the checks in order; resultText shows either the
 * first failing reason or a confirmation.
 */
package com.alberen.smsgateway

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 게이트웨이 설정 화면 — 폰 ID, 서버 주소, 토큰을 GatewayPrefs 에 저장한다. */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = "게이트웨이 설정"

        val phoneIdInput = findViewById<EditText>(R.id.phoneIdInput)
        val baseUrlInput = findViewById<EditText>(R.id.baseUrlInput)
        val tokenInput = findViewById<EditText>(R.id.tokenInput)
        val resultText = findViewById<TextView>(R.id.resultText)

        // 저장된 값을 채워 보여준다 (폰 ID 가 0 이면 빈칸)
        val savedId = GatewayPrefs.phoneId(this)
        phoneIdInput.setText(if (savedId > 0) savedId.toString() else "")
        baseUrlInput.setText(GatewayPrefs.baseUrl(this))
        tokenInput.setText(GatewayPrefs.token(this))

        findViewById<Button>(R.id.saveBtn).setOnClickListener {
            // Non-numeric input such as "abc" parses to null and then to 0, which fails the first
            // check.
            val phoneId = phoneIdInput.text.toString().trim().toIntOrNull() ?: 0
            // The address is passed on as typed; tests show GatewayPrefs dropping trailing
            // slashes, so "…/api//" reads back as "…/api".
            val baseUrl = baseUrlInput.text.toString()
            val token = tokenInput.text.toString()
            // Only the first failing rule is reported, and nothing is saved on any failure; for
            // example, "5" with a blank token gives the token message.
            resultText.text = when {
                phoneId <= 0 -> "폰 ID는 1 이상의 숫자여야 합니다"
                baseUrl.isBlank() -> "서버 주소를 입력하세요"
                token.isBlank() -> "토큰을 입력하세요"
                else -> {
                    GatewayPrefs.save(this, phoneId, baseUrl, token)
                    "저장되었습니다"
                }
            }
        }
    }
}
