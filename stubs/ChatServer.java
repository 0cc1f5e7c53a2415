/*
 * Stand-in for the OpenAI-style chat/vision API that ApiClient calls. There is no model behind it:
 * every reply is computed from the request by fixed rules, so the app's AI paths can run here.
 * Start: java stubs/ChatServer.java [port]   (port 0 takes a free one; it prints the base URL to
 * enter in the app's settings, with any non-empty API key).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8787), 0);
        server.createContext("/", ChatServer::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) { send(ex, 404, error("not found")); return; }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes here, while the real OpenAI service checks the key and
        // answers 401 for one it does not know.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) { send(ex, 401, error("missing API key")); return; }
        String content;
        try {
            Object body = new Parser(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parse();
            Object messages = body instanceof Map ? ((Map<?, ?>) body).get("messages") : null;
            if (!(messages instanceof List) || ((List<?>) messages).isEmpty()) throw new IllegalArgumentException("no messages");
            // The request's model field is never read, so any model name works, while the real
            // service rejects a model it does not offer.
            content = reply((List<?>) messages);
        } catch (RuntimeException e) { send(ex, 400, error("body must be JSON with messages: " + e.getMessage())); return; }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", "assistant"); message.put("content", content);
        // The response holds only choices with one message, while real chat completion responses
        // also carry fields such as id, model, usage and finish_reason.
        send(ex, 200, json(Map.of("choices", List.of(Map.of("message", message)))));
    }

    // An image part gets an empty recognition; a system prompt asking for JSON entries gets a
    // balanced two-line draft; anything else gets a short text quoting the user's message.
    static String reply(List<?> messages) {
        String system = "", user = ""; int imageBytes = -1;
        for (Object m : messages) {
            if (!(m instanceof Map)) continue;
            Map<?, ?> msg = (Map<?, ?>) m; Object c = msg.get("content"); StringBuilder text = new StringBuilder();
            if (c instanceof List) for (Object part : (List<?>) c) {
                if (!(part instanceof Map)) continue;
                Map<?, ?> p = (Map<?, ?>) part; Object image = p.get("image_url");
                if (image instanceof Map) { String url = String.valueOf(((Map<?, ?>) image).get("url")); imageBytes = Math.max(imageBytes, 0) + Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)).length; }
                else if (p.get("text") != null) text.append(p.get("text"));
            }
            else if (c != null) text.append(c);
            if ("system".equals(msg.get("role"))) system += text; else user += text;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        if (imageBytes >= 0) {
            for (String key : new String[]{"invoice_type", "date", "seller", "seller_tax_id"}) r.put(key, "");
            for (String key : new String[]{"amount_excluding_tax", "tax_rate", "tax_amount", "total", "confidence"}) r.put(key, 0);
            r.put("notes", "替身服务，没有模型：未识别任何字段，收到图片 " + imageBytes + " 字节。");
            return json(r);
        }
        if (system.contains("JSON") && system.contains("entries")) {
            Matcher n = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(user);
            double amount = n.find() ? Double.parseDouble(n.group()) : 0;
            r.put("entries", List.of(Map.of("account", "借方科目（待确认）", "debit", amount, "credit", 0), Map.of("account", "贷方科目（待确认）", "debit", 0, "credit", amount)));
            r.put("basis", "替身服务，没有模型：借贷两方都取描述中的第一个数字。");
            r.put("assumptions", List.of("科目需人工确认"));
            r.put("warnings", List.of());
            r.put("confidence", 0.5);
            return json(r);
        }
        return "替身服务（没有模型）收到：" + (user.length() > 40 ? user.substring(0, 40) + "…" : user);
    }

    static String error(String message) { return json(Map.of("error", Map.of("message", message))); }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    static String json(Object o) {
        if (o instanceof Map) { StringJoiner j = new StringJoiner(",", "{", "}"); for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue())); return j.toString(); }
        if (o instanceof List) { StringJoiner j = new StringJoiner(",", "[", "]"); for (Object v : (List<?>) o) j.add(json(v)); return j.toString(); }
        if (!(o instanceof String)) return String.valueOf(o);
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : ((String) o).toCharArray()) { if (ch == '"' || ch == '\\') sb.append('\\').append(ch); else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch)); else sb.append(ch); }
        return sb.append('"').toString();
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static final class Parser {
        private final String s; private int i;
        Parser(String s) { this.s = s; }

        Object parse() { Object v = value(); ws(); if (i != s.length()) throw new IllegalArgumentException("trailing data"); return v; }

        private Object value() {
            ws(); if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') { Map<String, Object> m = new LinkedHashMap<>(); i++; if (eat('}')) return m; do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(',')); expect('}'); return m; }
            if (c == '[') { List<Object> l = new ArrayList<>(); i++; if (eat(']')) return l; do l.add(value()); while (eat(',')); expect(']'); return l; }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) if (s.startsWith(w, i)) { i += w.length(); return "null".equals(w) ? null : Boolean.valueOf(w); }
            int start = i; while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "'");
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            expect('"'); StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            throw new IllegalArgumentException("unterminated string");
        }

        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("expected '" + c + "'"); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
