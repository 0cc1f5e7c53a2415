/*
 * Sends chat-completions requests to the endpoint, model and key held in AppPrefs and returns the
 * reply text. chat, vision and test each build a JSON body and pass it to request, which posts it
 * and parses the response, then to extractContent, which pulls out the first choice's text. Any
 * call fails with IOException before connecting unless configured is true.
 */
package com.tallavio.zhiji;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    private final AppPrefs prefs;

    public ApiClient(Context context) {
        prefs = new AppPrefs(context.getApplicationContext());
    }

    /**
     * Requires both an API key and a non-empty base URL.
     */
    public boolean configured() {
        return prefs.hasApi() && !prefs.baseUrl().isEmpty();
    }

    /**
     * The low temperature and a 900-token cap bound how long and how varied the reply is.
     */
    public String chat(String system, String user) throws Exception {
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", system))
                .put(new JSONObject().put("role", "user").put("content", user));
        JSONObject body = new JSONObject()
                .put("model", prefs.model())
                .put("messages", messages)
                .put("temperature", 0.3)
                .put("max_tokens", 900);
        return extractContent(request("/chat/completions", body));
    }

    /**
     * base64 must be the bare JPEG data, since the data-URL prefix is added here; the prompt and
     * image travel together in one user message.
     */
    public String vision(String prompt, String base64) throws Exception {
        JSONArray content = new JSONArray()
                .put(new JSONObject().put("type", "text").put("text", prompt))
                .put(new JSONObject().put("type", "image_url").put("image_url",
                        new JSONObject().put("url", "data:image/jpeg;base64," + base64)));
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", content));
        JSONObject body = new JSONObject().put("model", prefs.model()).put("messages", messages).put("max_tokens", 800);
        return extractContent(request("/chat/completions", body));
    }

    /**
     * A minimal round trip with a 12-token cap, used to confirm the settings work.
     */
    public String test() throws Exception {
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "只回复两个字：可用"));
        JSONObject body = new JSONObject().put("model", prefs.model()).put("messages", messages).put("max_tokens", 12);
        return extractContent(request("/chat/completions", body));
    }

    private JSONObject request(String path, JSONObject body) throws Exception {
        if (!configured()) {
            throw new IOException("API 未配置");
        }
        String base = prefs.baseUrl();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        URL url = new URL(base + (path.startsWith("/") ? path : "/" + path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(90000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + prefs.apiKey());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Closing the stream sends the body; getResponseCode below then waits, bounded by the
        // 90-second read timeout.
        try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Error responses are read from the error stream, which may be null and then reads as
        // empty.
        String response = read(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        if (status < 200 || status >= 300) {
            // Only the first 240 characters of the error body go into the message.
            throw new IOException("接口错误 " + status + "：" + (response.length() > 240 ? response.substring(0, 240) : response));
        }
        return new JSONObject(response);
    }

    /**
     * Reads only the first choice; content may be a plain string or an array of parts, whose text
     * fields are concatenated, and parts without text are skipped.
     */
    private String extractContent(JSONObject response) throws Exception {
        JSONArray choices = response.optJSONArray("choices");
        if (choices == null || choices.length() == 0) throw new IOException("接口没有返回 choices");
        JSONObject message = choices.getJSONObject(0).optJSONObject("message");
        if (message == null) throw new IOException("接口没有返回 message");
        Object content = message.opt("content");
        // Content may be a list of typed parts; concatenate their text.
        if (content instanceof JSONArray) {
            StringBuilder builder = new StringBuilder();
            JSONArray array = (JSONArray) content;
            for (int i = 0; i < array.length(); i++) {
                JSONObject part = array.optJSONObject(i);
                if (part != null && part.has("text")) builder.append(part.optString("text"));
            }
            return builder.toString().trim();
        }
        return message.optString("content", "").trim();
    }

    /**
     * Joins lines without their line breaks, which leaves JSON intact but collapses multi-line
     * error text onto one line.
     */
    private String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder value = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) value.append(line);
        }
        return value.toString();
    }
}
