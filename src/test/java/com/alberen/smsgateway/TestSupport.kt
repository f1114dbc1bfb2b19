/*
 * Shared test helpers: a stub gateway server run as a separate Java process, a polling wait that
 * also drains the main looper, and a reset of the MessageLog singleton.
 */
package com.alberen.smsgateway

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** 테스트가 쓰는 서버: stubs/GatewayServer.java 를 README 와 같은 방법으로 따로 띄운다. */
object StubServer {
    const val TOKEN = "test-token"
    /**
     * Lines are never removed, so a prefix given to awaitLine must be unique for the whole run,
     * which the tests get from distinct phone IDs. CopyOnWriteArrayList lets the reader thread
     * append while tests scan the list.
     */
    private val lines = CopyOnWriteArrayList<String>()

    /**
     * Started on first use: launches the stub source file with the current JVM, reads the
     * listening address from its first output line, then keeps collecting later lines on a daemon
     * thread.
     */
    val baseUrl: String by lazy {
        val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/GatewayServer.java", "0", TOKEN).redirectErrorStream(true).start()
        // Kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader(Charsets.UTF_8)
        val first = out.readLine()
        thread(isDaemon = true) { out.forEachLine { lines.add(it) } }
        first.substringAfter("listening on ") + "/api"
    }

    /** 사용자가 하듯 보낼 문자를 서버 줄에 넣는다. */
    fun queue(phoneId: Int, to: String, text: String) {
        val conn = URL("$baseUrl/phones/$phoneId/outbox").openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $TOKEN")
        conn.outputStream.use { it.write("{\"to\":\"$to\",\"text\":\"$text\"}".toByteArray()) }
        // Any status other than 200 makes the queue call fail at once.
        check(conn.responseCode == 200)
    }

    /** 서버가 찍은 보고 줄 가운데 prefix 로 시작하는 것을 기다린다. */
    fun awaitLine(prefix: String): String = waitFor(prefix) { lines.firstOrNull { it.startsWith(prefix) } }
}

/** 백그라운드 스레드의 결과를 기다린다. 메인 루퍼도 돌려 콜백이 실행되게 한다. */
fun <T> waitFor(what: String, probe: () -> T?): T {
    // 200 tries with 50 ms sleeps give up after about 10 seconds.
    repeat(200) {
        // Idling first runs posted callbacks, such as broadcast receivers, before each check.
        shadowOf(Looper.getMainLooper()).idle()
        // A null result means "not yet", so a Boolean probe has to map false to null.
        probe()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("기다렸지만 오지 않음: $what")
}

/** MessageLog 는 앱 전체에서 하나뿐이라, 테스트마다 새 저장소에 다시 만들도록 비운다. */
fun resetMessageLog() {
    // With the field cleared, the next MessageLog.get builds a fresh instance.
    MessageLog::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
}
