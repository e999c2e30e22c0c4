/*
 * Wraps one MainActivity started through Robolectric. The constructor takes the WebView as the
 * first child of the content view and takes the "CoreView" JavaScript interface from it. call
 * finds a bridge method by name, and json parses its string result. callback clears the last
 * evaluated script, makes the call, then polls the main looper until the app evaluates a new
 * script, which argument decodes.
 */
package com.obletia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// 测试和启动器共用：替页面调用 MainActivity 加到 WebView 上的 CoreView 桥，并取回应用回调页面的脚本
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final Object bridge;

    Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // The activity's content view must hold the WebView as its first child, or this cast
        // fails.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(webView).getJavascriptInterface("CoreView");
    }

    static Page open() {
        return new Page(Robolectric.buildActivity(MainActivity.class).setup());
    }

    Object call(String name, Object... args) throws Exception {
        // Takes the first public method with the name and ignores overloads; the arguments must
        // fit its parameters, or invoke throws.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    JSONObject json(String name) throws Exception {
        // Only for bridge methods that return JSON object text synchronously.
        return new JSONObject((String) call(name));
    }

    // 调用桥方法，等待应用 post 到 WebView 的回调脚本
    String callback(String name, Object... args) throws Exception {
        clearScript();
        call(name, args);
        return awaitScript(name);
    }

    void clearScript() {
        // An empty script makes getLastEvaluatedJavascript return "", which awaitScript treats as
        // nothing yet, so an older callback can't be mistaken for the new one.
        webView.evaluateJavascript("", null);
    }

    String awaitScript(String after) throws Exception {
        // The deadline is 20 s; each pass runs tasks posted to the main looper, then sleeps 20 ms
        // so background work can post its script.
        long end = System.currentTimeMillis() + 20000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js.length() > 0) {
                return js;
            }
            Thread.sleep(20L);
        }
        throw new AssertionError("no callback after " + after);
    }

    // 回调脚本的唯一参数：JSON 文本，或 null
    static JSONObject argument(String js) throws Exception {
        // Takes the text between the "(" after the first "&&" and the last ")" and parses it as a
        // one-element array; for x && x.f("{\"a\":1}") the element is that string, and for x &&
        // x.f(null) it is JSONObject.NULL.
        Object value = new JSONArray("[" + js.substring(js.indexOf('(', js.indexOf("&&")) + 1, js.lastIndexOf(')')) + "]").get(0);
        return value == JSONObject.NULL ? null : new JSONObject((String) value);
    }

    // 本机 /proc/meminfo 中的一项（kB）
    static long meminfoKb(String key) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key + ":")) {
                    // A line such as "MemTotal:   8000000 kB" splits on whitespace into fields,
                    // and field 1 is the number; 0 is returned when no line starts with the key
                    // and a colon.
                    return Long.parseLong(line.split("\\s+")[1]);
                }
            }
        }
        return 0L;
    }
}
