/*
 * 게이트웨이 서버의 간이 대역(stand-in). 실제 서버가 아니다 — 앱을 이 기기 안에서 돌려 보기 위한 것.
 * 의존성 없음: java stubs/GatewayServer.java <port> <token>   (port 0 이면 빈 포트)
 * 127.0.0.1 에만 열고, 기준 주소의 경로가 무엇이든 그 아래의 다음 경로를 받는다.
 *   POST .../phones/{id}/outbox        {"to","text"}      보낼 문자를 줄에 넣는다 → {"id": n}
 *   GET  .../phones/{id}/outbox                            줄에 있는 문자를 한 번씩만 내준다
 *   POST .../phones/{id}/outbox/{mid}  {"status","note"}  발송 결과
 *   POST .../phones/{id}/inbox         {"from","text","receivedAt"}  수신 문자
 *   POST .../phones/{id}/mms?from=..&receivedAt=..        수신 MMS PDU (본문 바이트)
 * 토큰이 틀리면 401. 보고는 한 줄씩 표준출력에 찍는다.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayServer {
    private static final Pattern ROUTE = Pattern.compile(".*/phones/(\\d+)/(outbox|inbox|mms)(?:/(\\d+))?/?");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");
    private final Map<String, List<String>> outboxes = new HashMap<>();
    private long nextId = 1;

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        String token = args.length > 1 ? args[1] : "test-token";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        GatewayServer gateway = new GatewayServer();
        server.createContext("/", ex -> {
            try {
                gateway.handle(ex, token);
            } catch (RuntimeException e) {
                reply(ex, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange ex, String token) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        Matcher m = ROUTE.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            reply(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        String phone = m.group(1), route = m.group(2), messageId = m.group(3);
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> json = post && !route.equals("mms") ? fields(new String(body, StandardCharsets.UTF_8)) : Map.of();
        if (route.equals("outbox") && messageId == null && !post) {
            List<String> queued = outboxes.getOrDefault(phone, new ArrayList<>());
            outboxes.remove(phone);
            reply(ex, 200, "[" + String.join(",", queued) + "]");
        } else if (route.equals("outbox") && messageId == null) {
            long id = nextId++;
            outboxes.computeIfAbsent(phone, k -> new ArrayList<>()).add("{\"id\":" + id + ",\"to\":"
                    + quote(required(json, "to")) + ",\"text\":" + quote(required(json, "text")) + "}");
            System.out.println("queued phone=" + phone + " id=" + id + " to=" + json.get("to"));
            reply(ex, 200, "{\"id\":" + id + "}");
        } else if (route.equals("outbox") && post) {
            System.out.println("outcome phone=" + phone + " id=" + messageId + " status="
                    + required(json, "status") + " note=" + json.getOrDefault("note", ""));
            reply(ex, 200, "{}");
        } else if (route.equals("inbox") && post) {
            System.out.println("sms phone=" + phone + " from=" + required(json, "from") + " text="
                    + required(json, "text") + " receivedAt=" + json.get("receivedAt"));
            reply(ex, 200, "{}");
        } else if (route.equals("mms") && post) {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            System.out.println("mms phone=" + phone + " from=" + query.getOrDefault("from", "")
                    + " receivedAt=" + query.get("receivedAt") + " bytes=" + body.length);
            reply(ex, 200, "{}");
        } else {
            reply(ex, 405, "{\"error\":\"method not allowed\"}");
        }
    }

    private static String required(Map<String, String> json, String key) {
        String value = json.get(key);
        if (value == null) throw new IllegalArgumentException("missing " + key);
        return value;
    }

    /** 한 단계짜리 JSON 객체의 문자열·숫자 필드만 읽는다. */
    private static Map<String, String> fields(String json) {
        Map<String, String> out = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) out.put(m.group(1), m.group(3) != null ? unescape(m.group(3)) : m.group(2));
        return out;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(e);
            }
        }
        return b.toString();
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
