/*
 * Wraps the gateway server's HTTP endpoints: fetchOutbox pulls pending outgoing texts, and the
 * report methods post send outcomes, inbound SMS and raw MMS PDUs. Every request goes through
 * open, which joins baseUrl and the path and adds the timeouts and the bearer header. The posting
 * methods share post, which turns any non-2xx status or IOException into false. fetchOutbox throws
 * instead, so its caller can record why a poll failed. Instances hold only the two constructor
 * values and can be rebuilt for each call.
 */
package com.alberen.smsgateway

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 게이트웨이 서버 API. 모든 요청에 "Authorization: Bearer <token>" 을 붙인다.
 * 2xx 가 아닌 응답과 입출력 오류는 실패다.
 */
class GatewayApi(private val baseUrl: String, private val token: String) {

    /** 서버가 보내라고 내준 문자 한 건. */
    data class Outgoing(val id: Long, val to: String, val text: String)

    /** 보낼 문자 목록. 실패하면 사유("HTTP 401" 또는 오류 메시지)를 담은 IOException. */
    fun fetchOutbox(phoneId: Int): List<Outgoing> {
        val conn = open("/phones/$phoneId/outbox")
        try {
            val code = conn.responseCode
            // A 401 from a wrong token becomes IOException("HTTP 401"); the service stores that
            // message as the poll note, which the main screen then shows.
            if (code !in 200..299) throw IOException("HTTP $code")
            val arr = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
            // Each element needs id, to and text; a missing key or a body that is not an array
            // throws JSONException, which is not an IOException, so a caller must catch more than
            // IOException.
            return (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Outgoing(o.getLong("id"), o.getString("to"), o.getString("text"))
            }
        } finally {
            conn.disconnect()
        }
    }

    /** 발송 결과 보고: status 는 "sent" 또는 "failed". */
    fun reportResult(phoneId: Int, id: Long, sent: Boolean, note: String): Boolean =
        post("/phones/$phoneId/outbox/$id", JSON_TYPE, JSONObject()
            .put("status", if (sent) "sent" else "failed").put("note", note).toString().toByteArray())

    fun reportInboundSms(phoneId: Int, phone: String, text: String, receivedAt: Long): Boolean =
        post("/phones/$phoneId/inbox", JSON_TYPE, JSONObject()
            .put("from", phone).put("text", text).put("receivedAt", receivedAt).toString().toByteArray())

    fun reportInboundMms(phoneId: Int, pdu: ByteArray, fromHint: String, receivedAt: Long): Boolean =
        post("/phones/$phoneId/mms?from=" + URLEncoder.encode(fromHint, "UTF-8") +
            "&receivedAt=" + receivedAt, "application/vnd.wap.mms-message", pdu)

    private fun open(path: String): HttpURLConnection =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer $token")
        }

    private fun post(path: String, type: String, body: ByteArray): Boolean = try {
        val conn = open(path)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", type)
            // The body is written and the stream closed before responseCode is read, and reading
            // responseCode is what completes the exchange.
            conn.outputStream.use { it.write(body) }
            conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        false
    }

    companion object {
        private const val TIMEOUT_MS = 5000
        private const val JSON_TYPE = "application/json; charset=utf-8"
    }
}
