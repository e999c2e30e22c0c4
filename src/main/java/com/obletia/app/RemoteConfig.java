/*
 * Downloads one config document by appending its file name to the remote_config_base string
 * resource. The body is returned only when the server answers with a 2xx code and the text parses
 * as a JSON object; every other outcome becomes null, including timeouts, I/O errors and parse
 * errors. The four public fetchers differ only in the file name they pass to fetch. Each call
 * opens and closes its own connection, so calls share no state and may run in any order.
 */
package com.obletia.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// 远程配置：从 remote_config_base 指向的地址下取各配置文档，取不到或不是 JSON 对象时返回 null
final class RemoteConfig {
    private RemoteConfig() {
    }

    static String fetchFeedback(Context ctx) {
        return fetch(ctx, "feedback.json");
    }

    static String fetchDonation(Context ctx) {
        return fetch(ctx, "donation.json");
    }

    static String fetchAnnouncement(Context ctx) {
        return fetch(ctx, "announcement.json");
    }

    static String fetchUpdate(Context ctx) {
        return fetch(ctx, "update.json");
    }

    private static String fetch(Context ctx, String name) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            // The resource value is joined to the name with nothing added between them, so it must
            // end where a file name can follow.
            conn = (HttpURLConnection) new URL(ctx.getString(R.string.remote_config_base) + name).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request; any code outside 200..299 returns null before the
            // body stream is opened.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n', so the returned text always ends in a newline and
                // any original line endings are normalized.
                body.append(line).append('\n');
            }
            // 只接受 JSON 对象
            new JSONObject(body.toString());
            // The JSONObject built above is only a check and is thrown away; the caller gets the
            // text.
            return body.toString();
        } catch (Exception e) {
            // A malformed URL, a network failure and a JSONException all end here and read the
            // same as a missing document.
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
                // ignore
            }
            // The finally block runs on every path, including the early non-2xx return, so the
            // connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
