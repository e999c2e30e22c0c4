/*
 * Serves a single-activity device monitor: a full-screen WebView shows a local asset page, and the
 * page reads hardware data through a JavaScript bridge registered as CoreView. Bridge methods read
 * sysfs and procfs files directly and fall back to shell commands run through Shizuku when direct
 * reads fail. The bridge turns raw values into CPU, GPU, memory and temperature JSON. The activity
 * also drives an in-app update path: DownloadManager enqueues the APK, a completion broadcast
 * triggers hash verification, and the system installer is launched. Results of background work go
 * back to the page as JavaScript callbacks posted on the main thread.
 */
package com.obletia.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rikka.shizuku.Shizuku;

public class MainActivity extends Activity {
    /**
     * Reported to the page as the version field of getDeviceInfo; checkUpdate compares package
     * version codes instead and never reads this value.
     */
    private static final String APP_VERSION = "Bata2.29";

    /**
     * One colour is applied to the window, both system bars and the WebView, so no differently
     * coloured strip shows around or before the page.
     */
    private static final String PAGE_BG = "#F4F8F7";
    /**
     * Preferences file that stores download_id, download_file and download_sha for the one pending
     * update download; clearDownloadState removes all three keys together.
     */
    private static final String UPDATE_PREFS = "coreview_update";

    /**
     * Package-private and shared by the download request and the install intent, so both declare
     * the same MIME type.
     */
    static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Passed to Shizuku.requestPermission; the result listener does not check it.
     */
    private static final int SHIZUKU_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Shell loop run through Shizuku that prints one path=value line for each readable file, in
     * the listed order, and prints nothing for unreadable ones. Keeping the path in each line lets
     * parseGpuUsage choose the busy/total format for the gpubusy file. Here gpubusy comes first,
     * while GPU_USAGE_PATHS lists it fourth.
     */
    private static final String GPU_PROBE_COMMAND =
            "for f in "
                    + "/sys/class/kgsl/kgsl-3d0/gpubusy "
                    + "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage "
                    + "/sys/class/kgsl/kgsl-3d0/gpu_load "
                    + "/sys/class/kgsl/kgsl-3d0/devfreq/gpu_load "
                    + "/sys/class/misc/mali0/device/utilisation "
                    + "/sys/class/misc/mali0/device/gpu_busy "
                    + "/sys/kernel/gpu/gpu_busy "
                    + "/sys/kernel/gpu/gpu_utilization "
                    + "/sys/class/drm/card0/device/gpu_busy_percent; "
                    + "do if [ -r \"$f\" ]; then echo \"$f=$(cat $f)\"; fi; done";

    /**
     * readGpuUsageDirect tries these in order and returns the first file whose content parses to a
     * percentage, so the order decides which source wins when several exist.
     */
    private static final String[] GPU_USAGE_PATHS = new String[]{
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
            "/sys/class/kgsl/kgsl-3d0/gpu_load",
            "/sys/class/kgsl/kgsl-3d0/devfreq/gpu_load",
            "/sys/class/kgsl/kgsl-3d0/gpubusy",
            "/sys/class/misc/mali0/device/utilisation",
            "/sys/class/misc/mali0/device/gpu_busy",
            "/sys/kernel/gpu/gpu_busy",
            "/sys/kernel/gpu/gpu_utilization",
            "/sys/class/drm/card0/device/gpu_busy_percent"
    };

    /**
     * Rows of compacted identifier and display name. They are matched by substring against a
     * string that is uppercased with every non-alphanumeric character removed, which is why the
     * keys have no spaces or dashes. The first matching row wins, so a longer key such as TENSORG4
     * or KIRIN9000S must stay above a shorter key it contains (TENSOR, KIRIN9000).
     */
    private static final String[][] SOC_NAMES = new String[][]{
            {"SM8850", "Qualcomm Snapdragon 8 Elite Gen 5"},
            {"SM8750", "Qualcomm Snapdragon 8 Elite"},
            {"SM8650", "Qualcomm Snapdragon 8 Gen 3"},
            {"SM8550", "Qualcomm Snapdragon 8 Gen 2"},
            {"SM8475", "Qualcomm Snapdragon 8+ Gen 1"},
            {"SM8450", "Qualcomm Snapdragon 8 Gen 1"},
            {"SM8350", "Qualcomm Snapdragon 888"},
            {"SM8250", "Qualcomm Snapdragon 865"},
            {"SM8150", "Qualcomm Snapdragon 855"},
            {"SM8735", "Qualcomm Snapdragon 8s Gen 4"},
            {"SM8635", "Qualcomm Snapdragon 8s Gen 3"},
            {"SM7675", "Qualcomm Snapdragon 7+ Gen 3"},
            {"SM7635", "Qualcomm Snapdragon 7s Gen 3"},
            {"SM7550", "Qualcomm Snapdragon 7 Gen 3"},
            {"SM7435", "Qualcomm Snapdragon 7s Gen 2"},
            {"SM7325", "Qualcomm Snapdragon 778G"},
            {"QCM6490", "Qualcomm Snapdragon 778G"},
            {"SM6450", "Qualcomm Snapdragon 6 Gen 1"},
            {"SM6375", "Qualcomm Snapdragon 695"},
            {"SM6225", "Qualcomm Snapdragon 680"},
            {"SM6115", "Qualcomm Snapdragon 662"},
            {"SM4350", "Qualcomm Snapdragon 480"},
            {"MT6991", "MediaTek Dimensity 9400"},
            {"MT6989", "MediaTek Dimensity 9300"},
            {"MT6985", "MediaTek Dimensity 9200+"},
            {"MT6983", "MediaTek Dimensity 9200"},
            {"MT6981", "MediaTek Dimensity 9000"},
            {"MT6896", "MediaTek Dimensity 8200"},
            {"MT6895", "MediaTek Dimensity 8100"},
            {"MT6893", "MediaTek Dimensity 1200"},
            {"MT6889", "MediaTek Dimensity 1000+"},
            {"MT6877", "MediaTek Dimensity 900"},
            {"MT6853", "MediaTek Dimensity 720"},
            {"MT6833", "MediaTek Dimensity 700"},
            {"MT6789", "MediaTek Helio G99"},
            {"MT6769", "MediaTek Helio G85"},
            {"MT6768", "MediaTek Helio G85"},
            {"S5E9945", "Samsung Exynos 2400"},
            {"S5E9925", "Samsung Exynos 2200"},
            {"S5E9840", "Samsung Exynos 2100"},
            {"S5E8835", "Samsung Exynos 1480"},
            {"S5E8825", "Samsung Exynos 1280"},
            {"S5E9810", "Samsung Exynos 990"},
            {"TENSORG4", "Google Tensor G4"},
            {"TENSORG3", "Google Tensor G3"},
            {"TENSORG2", "Google Tensor G2"},
            {"TENSOR", "Google Tensor"},
            {"KIRIN9010", "Huawei Kirin 9010"},
            {"KIRIN9000S", "Huawei Kirin 9000s"},
            {"KIRIN9000", "Huawei Kirin 9000"},
            {"KIRIN990", "Huawei Kirin 990"},
            {"KIRIN985", "Huawei Kirin 985"},
            {"KIRIN980", "Huawei Kirin 980"},
            {"KIRIN970", "Huawei Kirin 970"},
            {"KIRIN810", "Huawei Kirin 810"},
            {"T820", "Unisoc T820"},
            {"T760", "Unisoc T760"},
            {"T616", "Unisoc T616"},
            {"T612", "Unisoc T612"},
            {"T606", "Unisoc T606"},
            {"SC9863A", "Unisoc SC9863A"}
    };

    /**
     * Columns: a substring of the CPU display name, GPU model, vendor, architecture, and
     * shader-core text. getStaticGpuInfo takes the first row whose first column occurs in the CPU
     * model. A row must therefore come before any shorter row contained in it, as the Elite Gen 5
     * row precedes the plain Elite row. A name with a suffix, such as Dimensity 9200+, matches the
     * Dimensity 9200 row by containment.
     */
    private static final String[][] GPU_SPECS = new String[][]{
            {"Snapdragon 8 Elite Gen 5", "Adreno 840", "Qualcomm", "Adreno 800", "1536"},
            {"Snapdragon 8 Elite", "Adreno 830", "Qualcomm", "Adreno 800", "1536"},
            {"Snapdragon 8 Gen 3", "Adreno 750", "Qualcomm", "Adreno 700", "1536"},
            {"Snapdragon 8 Gen 2", "Adreno 740", "Qualcomm", "Adreno 700", "1536"},
            {"Snapdragon 8+ Gen 1", "Adreno 730", "Qualcomm", "Adreno 700", "1536"},
            {"Snapdragon 8 Gen 1", "Adreno 730", "Qualcomm", "Adreno 700", "1536"},
            {"Snapdragon 888", "Adreno 660", "Qualcomm", "Adreno 600", "1024"},
            {"Snapdragon 865", "Adreno 650", "Qualcomm", "Adreno 600", "1024"},
            {"Snapdragon 7+ Gen 3", "Adreno 725", "Qualcomm", "Adreno 700", "1024"},
            {"Snapdragon 7 Gen 3", "Adreno 720", "Qualcomm", "Adreno 700", "1024"},
            {"Snapdragon 7s Gen 3", "Adreno 810", "Qualcomm", "Adreno 800", "1024"},
            {"Snapdragon 7s Gen 2", "Adreno 710", "Qualcomm", "Adreno 700", "1024"},
            {"Snapdragon 6 Gen 1", "Adreno 710", "Qualcomm", "Adreno 700", "1024"},
            {"Dimensity 9400", "Immortalis-G925 MC12", "Arm", "Immortalis-G925", "12 核"},
            {"Dimensity 9300", "Immortalis-G720 MC12", "Arm", "Immortalis-G720", "12 核"},
            {"Dimensity 9200", "Immortalis-G715 MC11", "Arm", "Immortalis-G715", "11 核"},
            {"Dimensity 9000", "Mali-G710 MC10", "Arm", "Mali-G710", "10 核"},
            {"Dimensity 8200", "Mali-G610 MC6", "Arm", "Mali-G610", "6 核"},
            {"Dimensity 8100", "Mali-G610 MC6", "Arm", "Mali-G610", "6 核"},
            {"Dimensity 1200", "Mali-G77 MC9", "Arm", "Mali-G77", "9 核"},
            {"Dimensity 900", "Mali-G68 MC4", "Arm", "Mali-G68", "4 核"},
            {"Dimensity 700", "Mali-G57 MC2", "Arm", "Mali-G57", "2 核"},
            {"Helio G99", "Mali-G57 MC2", "Arm", "Mali-G57", "2 核"},
            {"Helio G85", "Mali-G52 MC2", "Arm", "Mali-G52", "2 核"},
            {"Exynos 2400", "Xclipse 940", "Samsung", "RDNA 3", "6 CU"},
            {"Exynos 2200", "Xclipse 920", "Samsung", "RDNA 2", "6 CU"},
            {"Exynos 2100", "Mali-G78 MP14", "Arm", "Mali-G78", "14 核"},
            {"Exynos 1480", "Xclipse 530", "Samsung", "RDNA 2", "4 CU"},
            {"Exynos 1280", "Mali-G68 MP4", "Arm", "Mali-G68", "4 核"},
            {"Tensor G4", "Mali-G715 MP7", "Arm", "Mali-G715", "7 核"},
            {"Tensor G3", "Mali-G715 MP7", "Arm", "Mali-G715", "7 核"},
            {"Tensor G2", "Mali-G710 MP7", "Arm", "Mali-G710", "7 核"},
            {"Tensor", "Mali-G78 MP20", "Arm", "Mali-G78", "20 核"},
            {"Kirin 9010", "Maleoon 910", "Huawei", "Maleoon 900", "未公开"},
            {"Kirin 9000", "Mali-G78 MP24", "Arm", "Mali-G78", "24 核"},
            {"Unisoc T820", "Mali-G57 MP4", "Arm", "Mali-G57", "4 核"}
    };

    /**
     * One reading of /proc/stat: the aggregate cpu line plus the per-core lines in file order.
     * calculateUsage pairs cores by that order.
     */
    private static final class ProcSnapshot {
        final CpuTimes total;
        final List<CpuTimes> cores;

        ProcSnapshot(CpuTimes total, List<CpuTimes> cores) {
            this.total = total;
            this.cores = cores;
        }
    }

    /**
     * Cumulative clock-tick counters: total is the sum of the first eight fields of a cpu line,
     * and idle is idle plus iowait. Only differences between two readings are meaningful.
     */
    private static final class CpuTimes {
        final long total;
        final long idle;

        CpuTimes(long total, long idle) {
            this.total = total;
            this.idle = idle;
        }
    }

    /**
     * Percentages from 0 to 100 for the whole CPU and for each core, each computed over the
     * interval between two snapshots.
     */
    private static final class CpuUsage {
        final int total;
        final List<Integer> cores;

        CpuUsage(int total, List<Integer> cores) {
            this.total = total;
            this.cores = cores;
        }
    }

    /**
     * Frequencies are in MHz; 0 means no source gave a value.
     */
    private static final class CpuStaticInfo {
        final String model;
        final String brand;
        final int cores;
        final int freqMinMhz;
        final int freqMaxMhz;

        CpuStaticInfo(String model, String brand, int cores, int freqMinMhz, int freqMaxMhz) {
            this.model = model;
            this.brand = brand;
            this.cores = cores;
            this.freqMinMhz = freqMinMhz;
            this.freqMaxMhz = freqMaxMhz;
        }
    }

    /**
     * All fields are display strings; shaderCores may be a count with a unit or a not-disclosed
     * marker.
     */
    private static final class GpuStaticInfo {
        final String model;
        final String vendor;
        final String architecture;
        final String shaderCores;

        GpuStaticInfo(String model, String vendor, String architecture, String shaderCores) {
            this.model = model;
            this.vendor = vendor;
            this.architecture = architecture;
            this.shaderCores = shaderCores;
        }
    }

    /**
     * value is clamped to 0–100; source is the label passed to parseGpuUsage, either sysfs or
     * Shizuku.
     */
    private static final class GpuUsage {
        final int value;
        final String source;

        GpuUsage(int value, String source) {
            this.value = value;
            this.source = source;
        }
    }

    private WebView webView;
    private DownloadManager downloadManager;
    private BroadcastReceiver downloadReceiver;
    /**
     * -1 means no download is tracked. setupDownloadManager restores the value from preferences,
     * so a completion broadcast that arrives after the activity is recreated can still match.
     */
    private long activeDownloadId = -1L;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int bg = Color.parseColor(PAGE_BG);
        getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);

        // On API 30+ the layout is kept out from under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
        }

        // Light-bar flags give dark system icons on the light background. This API is deprecated,
        // hence the suppression on onCreate.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        webView = new WebView(this);
        webView.setBackgroundColor(bg);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Disabling long clicks and consuming any long click that still arrives keeps the WebView
        // from starting text selection or showing its context menu.
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // 页面只加载本地资源，网络请求由原生层负责
        settings.setBlockNetworkLoads(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(true);
        disableSystemDarkening(settings);

        // Both overloads route every URL to openExternalUrl, which always returns true, so the
        // WebView never navigates away from the asset page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openExternalUrl(request.getUrl() == null ? "" : request.getUrl().toString());
            }

            // Older WebView versions call only this String overload, so both must behave the same.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternalUrl(url);
            }
        });

        // Registered before loadUrl because an added interface becomes visible to the page only on
        // the next load. The page reaches every DeviceBridge method through window.CoreView.
        webView.addJavascriptInterface(new DeviceBridge(), "CoreView");
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        webView.loadUrl("file:///android_asset/index.html");
        // Shizuku is set up after the page starts loading; bridge calls that arrive before
        // permission is granted simply use direct reads.
        setupShizuku();
        setupDownloadManager();
    }

    private void setupShizuku() {
        try {
            // The sticky variant also fires at once if the binder is already available, so the
            // permission prompt is triggered either now or when the Shizuku service connects
            // later.
            Shizuku.addBinderReceivedListenerSticky(shizukuBinderReceivedListener);
            Shizuku.addRequestPermissionResultListener(shizukuPermissionResultListener);
            maybeRequestShizukuPermission();
        } catch (Throwable ignored) {
            // Shizuku 不可用时保持直读模式
        }
    }

    /**
     * Prompts at most once per activity instance. It returns early when the binder does not answer
     * or permission is already granted. The flag is set before requestPermission, so later binder
     * callbacks cannot prompt again even if the request throws.
     */
    private void maybeRequestShizukuPermission() {
        if (shizukuPermissionRequested) {
            return;
        }
        try {
            if (!Shizuku.pingBinder()) {
                return;
            }
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            shizukuPermissionRequested = true;
            Shizuku.requestPermission(SHIZUKU_PERMISSION_REQUEST_CODE);
        } catch (Throwable ignored) {
            // Shizuku 不可用时保持直读模式
        }
    }

    /**
     * Kept per activity; a recreated activity may prompt again.
     */
    private boolean shizukuPermissionRequested;

    /**
     * Called when the Shizuku binder arrives, including at registration time when it is already
     * present.
     */
    private final Shizuku.OnBinderReceivedListener shizukuBinderReceivedListener =
            new Shizuku.OnBinderReceivedListener() {
                @Override
                public void onBinderReceived() {
                    maybeRequestShizukuPermission();
                }
            };

    private final Shizuku.OnRequestPermissionResultListener shizukuPermissionResultListener =
            new Shizuku.OnRequestPermissionResultListener() {
                @Override
                public void onRequestPermissionResult(int requestCode, int grantResult) {
                    // 授权结果不需要同步到内存状态，isShizukuReady() 每次重新查询 checkSelfPermission()
                }
            };

    /**
     * Always returns true so the WebView cancels its own navigation. Only http and https URLs are
     * handed to an ACTION_VIEW intent. Other schemes, and the empty string used for a null request
     * URL, are dropped. A missing handler app is swallowed.
     */
    private boolean openExternalUrl(String url) {
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
                // ignore
            }
        }
        return true;
    }

    /**
     * Must run after onCreate has created webView, because completion handling reports to the page
     * through postJs.
     */
    private void setupDownloadManager() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE);
        activeDownloadId = prefs.getLong("download_id", -1L);

        // Every completion broadcast is received here. Comparing the id with activeDownloadId
        // ignores downloads that other apps or earlier attempts enqueued.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    return;
                }
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (id == activeDownloadId) {
                    handleDownloadComplete(id);
                }
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 a runtime receiver must declare whether it is exported; the completion
        // broadcast comes from the system download service, hence exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 下载完成广播由下载服务发出，需要导出接收器
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * Called on the main thread through startUpdate. Only https URLs are accepted. Any failure
     * while preparing the directory or enqueueing the request becomes a single failed event, and
     * no state is stored.
     */
    private void startUpdateDownload(String apkUrl, String versionName, String sha256) {
        if (apkUrl == null || !apkUrl.startsWith("https://")) {
            sendUpdateEvent("failed", "更新地址无效");
            return;
        }
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                throw new IllegalStateException("No download directory");
            }
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Cannot create download directory");
            }
            // Characters other than letters, digits, dot, underscore and dash become underscores.
            // For example, 2.30 beta/1 turns into 2.30_beta_1, giving CoreView-2.30_beta_1.apk. A
            // null name uses latest.
            String safeVer = versionName == null ? "latest" : versionName.replaceAll("[^A-Za-z0-9._-]", "_");
            String fileName = "CoreView-" + safeVer + ".apk";
            File target = new File(dir, fileName);
            // A leftover file with the same name is removed first, because handleDownloadComplete
            // later opens exactly this stored name in the same directory.
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setTitle("芯览 CoreView 更新");
            request.setDescription("正在下载 " + (versionName == null ? "新版本" : versionName));
            request.setMimeType(APK_MIME);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
            // Metered networks are allowed, roaming is not.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);

            // The id, file name and expected hash are stored right after enqueue, so the
            // completion handler can check the file even if the activity was recreated meanwhile.
            // A null hash is stored as an empty string, which verifySha256 treats as no check.
            activeDownloadId = downloadManager.enqueue(request);
            getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).edit()
                    .putLong("download_id", activeDownloadId)
                    .putString("download_file", fileName)
                    .putString("download_sha", sha256 == null ? "" : sha256)
                    .apply();
            sendUpdateEvent("started", "");
        } catch (Exception e) {
            sendUpdateEvent("failed", "下载任务创建失败");
        }
    }

    /**
     * Runs on the main thread from the receiver and checks in order: download status, presence of
     * the stored file, SHA-256 match, then install permission. Each failure sends a failed event
     * and clears the stored state. A missing install permission instead keeps the file in
     * pendingInstallFile and leaves the state for onResume and installApk to finish.
     */
    private void handleDownloadComplete(long downloadId) {
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            cursor = downloadManager.query(query);
            // When the query returns no row, the status check is skipped and the file checks below
            // decide the outcome.
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    sendUpdateEvent("failed", "下载失败");
                    clearDownloadState();
                    return;
                }
            }

            String fileName = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).getString("download_file", "");
            String sha256 = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).getString("download_sha", "");
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File apk = new File(dir, fileName);
            if (!apk.exists()) {
                sendUpdateEvent("failed", "下载文件不存在");
                clearDownloadState();
                return;
            }

            // A mismatching file is deleted so it cannot be installed on a later attempt.
            if (!verifySha256(apk, sha256)) {
                //noinspection ResultOfMethodCallIgnored
                apk.delete();
                sendUpdateEvent("failed", "安装包校验失败");
                clearDownloadState();
                return;
            }

            // Without permission to install unknown apps, the user is sent to this app's settings
            // page. onResume retries the install once the permission has been granted.
            if (!getPackageManager().canRequestPackageInstalls()) {
                pendingInstallFile = apk;
                sendUpdateEvent("permission", "请允许安装未知应用");
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {
                    // ignore
                }
                return;
            }
            installApk(apk);
        } catch (Exception e) {
            sendUpdateEvent("failed", "安装包处理失败");
            clearDownloadState();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Set only while waiting for the unknown-sources permission; onResume consumes it.
     */
    private File pendingInstallFile;

    /**
     * Returns true without hashing when the expected value is null or blank. Otherwise it hashes
     * the file in 8 KiB chunks and formats the digest as 64 lowercase hex characters. It then
     * compares case-insensitively with the trimmed expected value, so an uppercase hash from the
     * config still matches. Any I/O or digest error counts as a mismatch.
     */
    private boolean verifySha256(File file, String expected) {
        if (expected == null || expected.trim().length() == 0) {
            return true;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return sb.toString().equalsIgnoreCase(expected.trim());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the system installer with a URI from UpdateFileProvider.uriFor and grants temporary
     * read access to it. NEW_TASK lets the installer open as its own task. Download state is
     * cleared only after startActivity succeeds; on failure it stays in place.
     */
    private void installApk(File apk) {
        try {
            Uri uri = UpdateFileProvider.uriFor(this, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            pendingInstallFile = null;
            clearDownloadState();
            sendUpdateEvent("installing", "");
        } catch (Exception e) {
            sendUpdateEvent("failed", "无法打开系统安装器");
        }
    }

    /**
     * Resets both the persisted keys and the in-memory id, so no later broadcast matches the
     * finished download.
     */
    private void clearDownloadState() {
        getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).edit()
                .remove("download_id")
                .remove("download_file")
                .remove("download_sha")
                .apply();
        activeDownloadId = -1L;
    }

    /**
     * Sends the JSON as a quoted JavaScript string literal, so the page callback receives text
     * rather than an object. The && guard turns the call into a no-op when the page has not
     * defined CoreViewUpdates. Events sent here are started, failed, permission and installing.
     */
    private void sendUpdateEvent(String event, String message) {
        try {
            JSONObject data = new JSONObject();
            data.put("event", event == null ? "" : event);
            data.put("message", message == null ? "" : message);
            postJs("window.CoreViewUpdates && window.CoreViewUpdates.onDownloadEvent("
                    + JSONObject.quote(data.toString()) + ");");
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Callers include worker threads started by DeviceBridge. Posting to the view's queue makes
     * evaluateJavascript run on the main thread. webView is checked again inside the runnable
     * because onDestroy may set it to null before the posted task runs.
     */
    private void postJs(final String js) {
        if (webView == null) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Completes an install that was waiting for the unknown-sources permission. The field is
        // cleared before installApk, so a failed attempt does not repeat on every resume.
        if (pendingInstallFile != null && getPackageManager().canRequestPackageInstalls()) {
            File pending = pendingInstallFile;
            pendingInstallFile = null;
            installApk(pending);
        }
    }

    /**
     * Keeps the page's own light palette in system dark mode: algorithmic darkening is disabled
     * from API 33, force-dark is off on API 29–32, and older versions need nothing.
     */
    private void disableSystemDarkening(WebSettings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history and closes the activity only when none is
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Removes the Shizuku listeners, unregisters the download receiver, then destroys the WebView.
     * Setting webView to null turns later postJs calls from still-running worker threads into
     * no-ops. Once the receiver is gone, completions are no longer handled.
     */
    @Override
    protected void onDestroy() {
        try {
            Shizuku.removeBinderReceivedListener(shizukuBinderReceivedListener);
            Shizuku.removeRequestPermissionResultListener(shizukuPermissionResultListener);
        } catch (Throwable ignored) {
            // ignore
        }
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {
                // ignore
            }
            downloadReceiver = null;
        }
        if (webView != null) {
            webView.removeJavascriptInterface("CoreView");
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private final class DeviceBridge {
        /**
         * The baseline for the next getCpuInfo call; null until the first successful read.
         */
        private ProcSnapshot previousProcSnapshot;
        /**
         * Filled on first use and never refreshed, since the device's CPU identity and frequency
         * limits do not change at run time.
         */
        private CpuStaticInfo cachedCpuInfo;
        private GpuStaticInfo cachedGpuInfo;
        /**
         * Set after the first failed direct read of /proc/stat. From then on getCpuInfo skips the
         * direct read and goes straight to the Shizuku fallback.
         */
        private boolean procDenied;

        // 运行期间记录到的电池温度最高值
        private double batteryPeakTemperature = -1000.0;

        @JavascriptInterface
        public String getDeviceInfo() {
            try {
                JSONObject info = new JSONObject();
                info.put("model", getDisplayModel());
                info.put("android", "Android " + safe(Build.VERSION.RELEASE));
                info.put("abi", getPrimaryAbi());
                // elapsedRealtime counts milliseconds since boot, including deep sleep; integer
                // division gives whole seconds, for example 3723456 ms becomes 3723.
                info.put("uptime", SystemClock.elapsedRealtime() / 1000L);
                info.put("version", APP_VERSION);
                return info.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public String getCpuInfo() {
            try {
                CpuStaticInfo staticInfo = getStaticCpuInfo();
                JSONObject info = new JSONObject();
                info.put("model", staticInfo.model);
                info.put("brand", staticInfo.brand);
                info.put("cores", staticInfo.cores);
                info.put("freqMin", staticInfo.freqMinMhz);
                info.put("freqMax", staticInfo.freqMaxMhz);
                info.put("sdkInt", Build.VERSION.SDK_INT);
                ProcSnapshot snapshot = null;
                if (!procDenied) {
                    snapshot = readProcSnapshot();
                    if (snapshot == null) {
                        procDenied = true;
                    }
                }
                // Shizuku is tried on every call once direct reads are marked denied, and also in
                // the same call that first fails.
                if (snapshot == null && isShizukuReady()) {
                    snapshot = readProcSnapshotViaShizuku();
                }

                if (snapshot == null) {
                    info.put("procAccessible", false);
                    info.put("hasSample", false);
                    info.put("totalLoad", 0);
                    info.put("coreLoads", new JSONArray());
                    return info.toString();
                }

                info.put("procAccessible", true);
                if (previousProcSnapshot == null) {
                    previousProcSnapshot = snapshot;
                    info.put("hasSample", false);
                    info.put("totalLoad", 0);
                    info.put("coreLoads", new JSONArray());
                    return info.toString();
                }

                CpuUsage usage = calculateUsage(previousProcSnapshot, snapshot);
                // Replacing the baseline after computing means each result covers only the time
                // since the previous call.
                previousProcSnapshot = snapshot;
                JSONArray coreLoads = new JSONArray();
                for (int load : usage.cores) {
                    coreLoads.put(load);
                }
                info.put("hasSample", true);
                info.put("totalLoad", usage.total);
                info.put("coreLoads", coreLoads);
                return info.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public String getGpuInfo() {
            try {
                GpuStaticInfo gpuInfo = getStaticGpuInfo();
                boolean shizukuReady = isShizukuReady();
                GpuUsage usage = readGpuUsageDirect();
                if (usage == null && shizukuReady) {
                    usage = readGpuUsageViaShizuku();
                }
                JSONObject info = new JSONObject();
                info.put("model", gpuInfo.model);
                info.put("vendor", gpuInfo.vendor);
                info.put("architecture", gpuInfo.architecture);
                info.put("shaderCores", gpuInfo.shaderCores);
                info.put("usage", usage == null ? -1 : usage.value);
                info.put("source", usage == null ? "" : usage.source);
                info.put("gpuAccessible", usage != null);
                info.put("shizukuAvailable", shizukuReady);
                return info.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        // 电池温度来自系统电池广播，其余传感器取自 /sys/class/thermal 下各 thermal_zone。
        // 电池温度有效时作为当前温度，否则取各传感器中的最高值。
        @JavascriptInterface
        public String getTemperatureInfo() {
            try {
                // Accepted readings are -40 to 150 °C. The -1000 failure value and readings
                // outside that range are kept out of the sensor list and the peak.
                double batteryTemp = readBatteryTemperature();
                double currentValue = -1000.0;
                // Insertion order is kept, so the battery broadcast comes first. A display name
                // keeps the value of the first zone mapped to it; later zones with the same name
                // only affect currentValue.
                Map<String, Double> samples = new LinkedHashMap<>();
                if (batteryTemp >= -40.0 && batteryTemp <= 150.0) {
                    samples.put("电池", batteryTemp);
                    if (batteryTemp > batteryPeakTemperature) {
                        batteryPeakTemperature = batteryTemp;
                    }
                }

                File thermalRoot = new File("/sys/class/thermal");
                File[] entries = null;
                try {
                    entries = thermalRoot.listFiles();
                } catch (Exception ignored) {
                    // ignore
                }
                if (entries != null) {
                    for (File entry : entries) {
                        // Only thermal_zone entries are read; other entries under
                        // /sys/class/thermal are skipped.
                        if (entry == null || !entry.getName().startsWith("thermal_zone")) {
                            continue;
                        }
                        String typeText = readTextFile(new File(entry, "type"));
                        if (typeText.length() == 0) {
                            continue;
                        }
                        String name = thermalPartName(typeText);
                        if (name.length() == 0) {
                            continue;
                        }
                        double value = parseThermalValue(readTextFile(new File(entry, "temp")));
                        if (value < -40.0 || value > 150.0) {
                            continue;
                        }
                        if (value > currentValue) {
                            currentValue = value;
                        }
                        if (!samples.containsKey(name)) {
                            samples.put(name, value);
                        }
                    }
                }

                // A battery reading of at least -40 overrides the zone maximum. For example, zones
                // at 52.0 and 41.3 with the battery at 33.5 give current 33.5. The 52.0 maximum is
                // used only when no battery value exists.
                if (batteryTemp >= -40.0) {
                    currentValue = batteryTemp;
                }

                JSONObject result = new JSONObject();
                // -1.0 tells the page that a value is missing.
                result.put("current", currentValue < -40.0 ? -1.0 : roundTemperature(currentValue));
                result.put("battery", batteryTemp < -40.0 ? -1.0 : roundTemperature(batteryTemp));
                result.put("peak", batteryPeakTemperature < -40.0 ? -1.0 : roundTemperature(batteryPeakTemperature));
                result.put("count", samples.size());
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Double> entry : samples.entrySet()) {
                    JSONObject item = new JSONObject();
                    item.put("name", entry.getKey());
                    item.put("value", roundTemperature(entry.getValue()));
                    list.put(item);
                }
                result.put("sensors", list);
                return result.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /**
         * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
         * last intent without keeping a registration. EXTRA_TEMPERATURE is in tenths of a degree
         * Celsius, so 315 becomes 31.5. A missing intent or extra gives -1000.
         */
        private double readBatteryTemperature() {
            try {
                Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryIntent == null) {
                    return -1000.0;
                }
                int tenths = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                if (tenths == Integer.MIN_VALUE) {
                    return -1000.0;
                }
                return tenths / 10.0;
            } catch (Exception ignored) {
                return -1000.0;
            }
        }

        /**
         * Zone temp files use different units. Values above 1000 are taken as millidegrees and
         * values above 200 as tenths, so 45000, 450 and 45 all become 45.0. Empty or non-numeric
         * text gives -1000, which the caller drops as out of range.
         */
        private double parseThermalValue(String raw) {
            if (raw == null || raw.length() == 0) {
                return -1000.0;
            }
            try {
                double value = Double.parseDouble(raw.trim());
                if (value > 1000.0) {
                    value /= 1000.0;
                } else if (value > 200.0) {
                    value /= 10.0;
                }
                return value;
            } catch (Exception ignored) {
                return -1000.0;
            }
        }

        /**
         * Maps a zone's type text to a display group by the first matching lowercase substring, so
         * the order of the checks settles overlaps. A type containing both gpu and cluster becomes
         * GPU; one with battery and charge joins the battery group. Unmatched types are shown raw,
         * cut to 18 characters.
         */
        private String thermalPartName(String type) {
            String raw = type == null ? "" : type.trim();
            String lower = raw.toLowerCase(Locale.ROOT);
            if (lower.length() == 0) {
                return "";
            }
            if (lower.contains("battery") || lower.contains("bms")) {
                return "电池";
            }
            if (lower.contains("charger") || lower.contains("charge") || lower.contains("usb") || lower.contains("typec")) {
                return "充电";
            }
            if (lower.contains("gpu")) {
                return "GPU";
            }
            if (lower.contains("soc") || lower.contains("cpu") || lower.contains("cluster") || lower.contains("ap-")) {
                return "处理器";
            }
            if (lower.contains("skin") || lower.contains("shell") || lower.contains("back")) {
                return "机身";
            }
            if (lower.contains("wifi") || lower.contains("wlan")) {
                return "Wi-Fi";
            }
            if (lower.contains("modem") || lower.contains("pa-") || lower.contains("rf")) {
                return "基带";
            }
            if (lower.contains("display") || lower.contains("screen")) {
                return "屏幕";
            }
            if (lower.contains("camera") || lower.contains("cam")) {
                return "摄像头";
            }
            if (lower.contains("flash")) {
                return "闪光灯";
            }
            if (lower.contains("pmic")) {
                return "电源管理";
            }
            if (lower.contains("ambient") || lower.contains("env")) {
                return "环境";
            }
            return raw.length() > 18 ? raw.substring(0, 18) : raw;
        }

        /**
         * Rounds to one decimal place, for example 36.54 becomes 36.5.
         */
        private double roundTemperature(double value) {
            return Math.round(value * 10.0) / 10.0;
        }

        @JavascriptInterface
        public String getMemoryInfo() {
            try {
                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);

                long totalBytes = memoryInfo.totalMem;
                long availableBytes = Math.max(0L, memoryInfo.availMem);
                if (availableBytes > totalBytes) {
                    availableBytes = totalBytes;
                }
                long usedBytes = Math.max(0L, totalBytes - availableBytes);
                // Each term is -1 when its key is missing, so cacheGb is reported only when the
                // sum stays positive; otherwise it is -1.0.
                long cachedBytes = readMeminfoBytes("Cached") + readMeminfoBytes("Buffers");
                double usedPercent = totalBytes > 0L ? usedBytes * 100.0 / totalBytes : 0.0;
                usedPercent = Math.max(0.0, Math.min(100.0, usedPercent));

                JSONObject info = new JSONObject();
                info.put("percent", Math.round(usedPercent));
                info.put("usedGb", roundGigabytes(usedBytes));
                info.put("totalGb", roundGigabytes(totalBytes));
                info.put("availableGb", roundGigabytes(availableBytes));
                info.put("cacheGb", cachedBytes > 0L ? roundGigabytes(cachedBytes) : -1.0);
                return info.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /**
         * Scans /proc/meminfo for the line that starts with the key followed by a colon, so Cached
         * does not match SwapCached. The second field is in kB and is multiplied by 1024; for
         * example, Cached: 1536000 kB gives 1572864000 bytes. Returns -1 when the key is absent,
         * the value does not parse or the file cannot be read.
         */
        private long readMeminfoBytes(String key) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/meminfo"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(key + ":")) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts.length >= 2) {
                            return Long.parseLong(parts[1]) * 1024L;
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {
                return -1L;
            } finally {
                closeQuietly(reader);
            }
            return -1L;
        }

        /**
         * Converts to binary gigabytes with one decimal place: 1572864000 bytes is 1.4648 GiB,
         * which becomes 1.5. Non-positive input gives 0.0.
         */
        private double roundGigabytes(long bytes) {
            if (bytes <= 0L) {
                return 0.0;
            }
            return Math.round(bytes / 1024.0 / 1024.0 / 1024.0 * 10.0) / 10.0;
        }

        @JavascriptInterface
        public void submitFeedback(final String content, final String contact, final String version) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        Context ctx = getApplicationContext();
                        String raw = RemoteConfig.fetchFeedback(ctx);
                        if (raw == null) {
                            postFeedbackResult(false, "not_configured");
                            return;
                        }
                        JSONObject cfg = new JSONObject(raw);

                        String accessKey = cfg.optString("accessKey", "").trim();
                        String proxyUrl = cfg.optString("proxyUrl", "").trim();
                        String endpoint = cfg.optString("endpoint", "").trim();

                        String postUrl;
                        boolean useAccessKey = false;
                        // An https proxyUrl takes priority. Otherwise a non-empty accessKey
                        // selects the fixed submit URL; otherwise an https endpoint is used. With
                        // none of these the config counts as missing. For example, an empty
                        // proxyUrl with both accessKey and endpoint set uses the access-key branch
                        // and ignores endpoint.
                        boolean useProxy = proxyUrl.startsWith("https://");
                        if (!useProxy && accessKey.length() > 0) {
                            useAccessKey = true;
                            postUrl = "https://api.web3forms.com/submit";
                        } else if (useProxy) {
                            postUrl = proxyUrl;
                        } else if (endpoint.startsWith("https://")) {
                            postUrl = endpoint;
                        } else {
                            postFeedbackResult(false, "not_configured");
                            return;
                        }

                        // The proxy gets only content, contact and version. The access-key target
                        // also needs the key, a subject and a sender name. A plain endpoint gets
                        // the subject under _subject.
                        JSONObject payload = new JSONObject();
                        if (useProxy) {
                            payload.put("content", content == null ? "" : content);
                            payload.put("contact", contact == null ? "" : contact);
                            payload.put("version", version == null ? "" : version);
                        } else if (useAccessKey) {
                            payload.put("access_key", accessKey);
                            payload.put("subject", "芯览 CoreView 问题反馈");
                            payload.put("from_name", "芯览 CoreView");
                            payload.put("content", content == null ? "" : content);
                            payload.put("contact", contact == null ? "" : contact);
                            payload.put("version", version == null ? "" : version);
                        } else {
                            payload.put("_subject", "芯览 CoreView 问题反馈");
                            payload.put("content", content == null ? "" : content);
                            payload.put("contact", contact == null ? "" : contact);
                            payload.put("version", version == null ? "" : version);
                        }

                        // The length is taken from the UTF-8 bytes, not the string, because the
                        // fixed-length streaming mode below must match the exact byte count and
                        // Chinese text takes several bytes per character.
                        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

                        conn = (HttpURLConnection) new URL(postUrl).openConnection();
                        conn.setInstanceFollowRedirects(true);
                        // Connect and read each time out after 10 seconds, so a stalled server
                        // ends as a network error rather than a thread that never finishes.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setFixedLengthStreamingMode(body.length);

                        OutputStream os = conn.getOutputStream();
                        os.write(body);
                        os.close();

                        int code = conn.getResponseCode();
                        // Only 2xx counts as success; redirects are followed before the code is
                        // read.
                        if (code >= 200 && code < 300) {
                            postFeedbackResult(true, "");
                        } else {
                            postFeedbackResult(false, "network");
                        }
                    } catch (Exception e) {
                        postFeedbackResult(false, "network");
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }).start();
        }

        /**
         * The error key is added only on failure with a non-empty kind, so a success payload
         * carries just ok.
         */
        private void postFeedbackResult(boolean ok, String kind) {
            try {
                JSONObject data = new JSONObject();
                data.put("ok", ok);
                if (!ok && kind != null && kind.length() > 0) {
                    data.put("error", kind);
                }
                postJs("window.CoreViewProfile && window.CoreViewProfile.onFeedbackResult("
                        + JSONObject.quote(data.toString()) + ");");
            } catch (Exception ignored) {
                // ignore
            }
        }

        @JavascriptInterface
        public void loadDonation() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Context ctx = getApplicationContext();
                    String raw = RemoteConfig.fetchDonation(ctx);
                    if (raw == null) {
                        return;
                    }
                    try {
                        JSONObject cfg = new JSONObject(raw);
                        postJs("window.CoreViewProfile && window.CoreViewProfile.onDonation("
                                + JSONObject.quote(cfg.toString()) + ");");
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void loadAnnouncement() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Context ctx = getApplicationContext();
                    String raw = RemoteConfig.fetchAnnouncement(ctx);
                    if (raw == null) {
                        postJs("window.CoreViewNotice && window.CoreViewNotice.onData(null);");
                        return;
                    }
                    try {
                        JSONObject cfg = new JSONObject(raw);
                        postJs("window.CoreViewNotice && window.CoreViewNotice.onData("
                                + JSONObject.quote(cfg.toString()) + ");");
                    } catch (Exception ignored) {
                        postJs("window.CoreViewNotice && window.CoreViewNotice.onData(null);");
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void checkUpdate() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject payload = new JSONObject();
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // The int versionCode field is deprecated, but the comparison below needs
                        // an int on every API level.
                        int currentCode = info.versionCode;
                        payload.put("currentVersionCode", currentCode);
                        payload.put("currentVersionName", info.versionName);

                        String raw = RemoteConfig.fetchUpdate(getApplicationContext());
                        if (raw == null) {
                            payload.put("hasUpdate", false);
                            payload.put("error", "network");
                        } else {
                            JSONObject cfg = new JSONObject(raw);
                            int remoteCode = cfg.optInt("versionCode", 0);
                            // An update exists only when the remote code is strictly greater. For
                            // example, remote 30 against current 29 gives true, while an equal
                            // code or a missing versionCode (read as 0) gives false.
                            payload.put("hasUpdate", remoteCode > currentCode);
                            payload.put("versionCode", remoteCode);
                            payload.put("versionName", cfg.optString("versionName", ""));
                            payload.put("apkUrl", cfg.optString("apkUrl", ""));
                            payload.put("sha256", cfg.optString("sha256", ""));
                            payload.put("changelog", cfg.optString("changelog", ""));
                            payload.put("force", cfg.optBoolean("force", false));
                        }
                    } catch (Exception e) {
                        try {
                            payload.put("hasUpdate", false);
                            payload.put("error", "network");
                        } catch (Exception ignored) {
                            // ignore
                        }
                    }
                    postJs("window.CoreViewUpdates && window.CoreViewUpdates.onResult("
                            + JSONObject.quote(payload.toString()) + ");");
                }
            }).start();
        }

        @JavascriptInterface
        public void startUpdate(final String apkUrl, final String versionName, final String sha256) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startUpdateDownload(apkUrl, versionName, sha256);
                }
            });
        }

        /**
         * Computed once per bridge. It first matches GPU_SPECS against the CPU display name;
         * without a match it reads the model from sysfs, then through Shizuku, and infers vendor
         * and cores from the model text. When nothing is found at all, the model becomes the
         * unknown marker.
         */
        private GpuStaticInfo getStaticGpuInfo() {
            if (cachedGpuInfo != null) {
                return cachedGpuInfo;
            }

            CpuStaticInfo cpu = getStaticCpuInfo();
            String model = null;
            String vendor = null;
            String architecture = null;
            String shaderCores = null;

            for (String[] row : GPU_SPECS) {
                if (cpu.model.contains(row[0])) {
                    model = row[1];
                    vendor = row[2];
                    architecture = row[3];
                    shaderCores = row[4];
                    break;
                }
            }

            if (model == null) {
                model = readGpuModelDirect();
                if (model.length() == 0 && isShizukuReady()) {
                    model = readGpuModelViaShizuku();
                }
                if (model.length() == 0) {
                    model = "未知";
                }
                String[] inferred = inferGpuSpec(model);
                vendor = inferred[0];
                architecture = inferred[1];
                shaderCores = inferred[2];
            }

            cachedGpuInfo = new GpuStaticInfo(model, vendor, architecture, shaderCores);
            return cachedGpuInfo;
        }

        /**
         * Returns {vendor, architecture, shader cores}. For the two Arm families the whole model
         * string serves as the architecture, and the core count is parsed from its MC or MP
         * suffix.
         */
        private String[] inferGpuSpec(String model) {
            String lower = model.toLowerCase(Locale.ROOT);
            if (lower.contains("adreno")) {
                return new String[]{"Qualcomm", "Adreno", "未公开"};
            }
            if (lower.contains("immortalis") || lower.contains("mali")) {
                return new String[]{"Arm", model, extractGpuCoreCount(model)};
            }
            if (lower.contains("xclipse")) {
                return new String[]{"Samsung", "RDNA", "未公开"};
            }
            if (lower.contains("maleoon")) {
                return new String[]{"Huawei", "Maleoon", "未公开"};
            }
            return new String[]{"未知", "未知", "未公开"};
        }

        /**
         * Reads the digits right after MC, or after MP when MC is absent. For example, Mali-G710
         * MC10 gives 10 and Mali-G78 MP14 gives 14, each followed by the core unit. The match is
         * case-sensitive, so lowercase mc is not found. A marker without digits, or no marker at
         * all, gives the not-disclosed text.
         */
        private String extractGpuCoreCount(String model) {
            int marker = model.indexOf("MC");
            if (marker < 0) {
                marker = model.indexOf("MP");
            }
            if (marker < 0) {
                return "未公开";
            }
            int start = marker + 2;
            int end = start;
            while (end < model.length() && Character.isDigit(model.charAt(end))) {
                end++;
            }
            if (end == start) {
                return "未公开";
            }
            return model.substring(start, end) + " 核";
        }

        /**
         * Returns the first line of the first listed file that is non-empty and not unknown, or an
         * empty string.
         */
        private String readGpuModelDirect() {
            String[] paths = new String[]{
                    "/sys/class/kgsl/kgsl-3d0/gpu_model",
                    "/sys/class/misc/mali0/device/gpuinfo",
                    "/sys/kernel/gpu/gpu_model"
            };
            for (String path : paths) {
                String value = readTextFile(new File(path));
                if (value.length() > 0 && !"unknown".equalsIgnoreCase(value)) {
                    return value;
                }
            }
            return "";
        }

        /**
         * One cat over all three files with errors discarded. The first non-empty line that is not
         * unknown is returned, so the file order still sets precedence.
         */
        private String readGpuModelViaShizuku() {
            String raw = runShizukuCommand(
                    "cat /sys/class/kgsl/kgsl-3d0/gpu_model "
                            + "/sys/class/misc/mali0/device/gpuinfo "
                            + "/sys/kernel/gpu/gpu_model 2>/dev/null"
            );
            if (raw == null) {
                return "";
            }
            for (String line : raw.split("\\r?\\n")) {
                String value = line.trim();
                if (value.length() > 0 && !"unknown".equalsIgnoreCase(value)) {
                    return value;
                }
            }
            return "";
        }

        /**
         * The fixed paths are tried first. Then any /sys/class/devfreq entry whose name contains
         * gpu is checked for a gpu_load file. Returns null only when nothing parses.
         */
        private GpuUsage readGpuUsageDirect() {
            for (String path : GPU_USAGE_PATHS) {
                String raw = readTextFile(new File(path));
                if (raw.length() == 0) {
                    continue;
                }
                GpuUsage usage = parseGpuUsage(path, raw, "sysfs");
                if (usage != null) {
                    return usage;
                }
            }

            File devfreq = new File("/sys/class/devfreq");
            File[] entries = null;
            try {
                entries = devfreq.listFiles();
            } catch (Exception ignored) {
                // ignore
            }
            if (entries != null) {
                for (File entry : entries) {
                    if (entry == null || !entry.getName().toLowerCase(Locale.ROOT).contains("gpu")) {
                        continue;
                    }
                    String raw = readTextFile(new File(entry, "gpu_load"));
                    if (raw.length() > 0) {
                        // The label gpu_load is passed instead of the real path so parseGpuUsage
                        // reads the file as a plain percentage rather than as a busy/total pair.
                        GpuUsage usage = parseGpuUsage("gpu_load", raw, "sysfs");
                        if (usage != null) {
                            return usage;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Starting a shell costs far more than a file read, so the result is cached for 2 seconds.
         * For example, a probe at t=10000 ms that finds 42 answers a call at 11500 with 42 without
         * running anything, and the call at 12000 probes again. A cached failure (-1) returns null
         * for the same window.
         */
        private GpuUsage readGpuUsageViaShizuku() {
            long now = SystemClock.elapsedRealtime();
            if (lastShizukuGpuCheckTime != 0L && now - lastShizukuGpuCheckTime < 2000L) {
                return lastShizukuGpuUsage < 0
                        ? null
                        : new GpuUsage(lastShizukuGpuUsage, lastShizukuGpuSource.length() == 0
                        ? "Shizuku" : lastShizukuGpuSource);
            }
            // The cache is reset before probing, so a failed probe is remembered as a failure for
            // the next 2 seconds.
            lastShizukuGpuCheckTime = now;
            lastShizukuGpuUsage = -1;
            lastShizukuGpuSource = "";

            String raw = runShizukuCommand(GPU_PROBE_COMMAND);
            if (raw == null) {
                return null;
            }
            for (String line : raw.split("\\r?\\n")) {
                int separator = line.indexOf('=');
                // Lines with no separator, or one at the start with no path before it, are
                // skipped.
                if (separator <= 0) {
                    continue;
                }
                String path = line.substring(0, separator).trim();
                String value = line.substring(separator + 1).trim();
                GpuUsage usage = parseGpuUsage(path, value, "Shizuku");
                if (usage != null) {
                    lastShizukuGpuUsage = usage.value;
                    lastShizukuGpuSource = usage.source;
                    return usage;
                }
            }
            return null;
        }

        /**
         * Returns null for empty or unparsable text and for out-of-range percentages, which lets
         * callers move on to the next source.
         */
        private GpuUsage parseGpuUsage(String path, String raw, String source) {
            String value = raw == null ? "" : raw.trim();
            if (value.length() == 0) {
                return null;
            }
            try {
                // A gpubusy file holds busy and total counts: 300 1000 gives 30. A total of zero
                // or below gives null.
                if (path.endsWith("gpubusy")) {
                    String[] fields = value.split("\\s+");
                    if (fields.length < 2) {
                        return null;
                    }
                    long busy = Long.parseLong(fields[0]);
                    long total = Long.parseLong(fields[1]);
                    if (total <= 0L) {
                        return null;
                    }
                    return new GpuUsage(clampPercent((int) Math.round(busy * 100.0 / total)), source);
                }

                // Other files hold a percentage as their first token, with an optional percent
                // sign: 57% gives 57. Values outside 0–100 are rejected rather than clamped.
                String first = value.split("\\s+")[0].replace("%", "");
                double parsed = Double.parseDouble(first);
                if (parsed < 0.0 || parsed > 100.0) {
                    return null;
                }
                return new GpuUsage(clampPercent((int) Math.round(parsed)), source);
            } catch (Exception ignored) {
                return null;
            }
        }

        private int clampPercent(int value) {
            return Math.max(0, Math.min(100, value));
        }

        /**
         * Checked on every call rather than cached, so a permission granted or revoked while the
         * app runs takes effect on the next poll.
         */
        private boolean isShizukuReady() {
            try {
                return Shizuku.pingBinder()
                        && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Runs sh -c with the command through Shizuku and returns its standard output, or null
         * when Shizuku is not ready or any step fails. The process is always destroyed afterwards.
         */
        private String runShizukuCommand(String command) {
            if (!isShizukuReady()) {
                return null;
            }

            Process process = null;
            BufferedReader reader = null;
            try {
                // newProcess 不是公开接口，只能通过反射调用
                Method newProcess = Shizuku.class.getDeclaredMethod(
                        "newProcess", String[].class, String[].class, String.class);
                newProcess.setAccessible(true);
                process = (Process) newProcess.invoke(
                        null,
                        new String[]{"sh", "-c", command},
                        null,
                        null
                );
                if (process == null) {
                    return null;
                }

                StringBuilder out = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                int lines = 0;
                // At most 96 lines are kept; the check runs after each read, so reading stops once
                // a 97th line has been read and that line is discarded.
                while ((line = reader.readLine()) != null && lines++ < 96) {
                    out.append(line).append('\n');
                }
                process.waitFor();
                return out.toString();
            } catch (Throwable ignored) {
                return null;
            } finally {
                closeQuietly(reader);
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Throwable ignored) {
                        // ignore
                    }
                }
            }
        }

        /**
         * Cache for readGpuUsageViaShizuku: 0 means never probed, -1 means the last probe found
         * nothing, and an empty source falls back to the Shizuku label.
         */
        private long lastShizukuGpuCheckTime;
        private int lastShizukuGpuUsage = -1;
        private String lastShizukuGpuSource = "";

        /**
         * Computed once per bridge. Core count and frequency range come from sysfs, and the name
         * from a known-SoC lookup on all identifying strings joined. Without a table hit the name
         * is built from the best raw field plus a normalised maker. inferBrand then derives a
         * lowercase brand key from the name and the raw identifiers.
         */
        private CpuStaticInfo getStaticCpuInfo() {
            if (cachedCpuInfo != null) {
                return cachedCpuInfo;
            }

            int cores = readCoreCount();
            int[] frequencies = readFrequencyRange(cores);
            int minFreq = frequencies[0];
            int maxFreq = frequencies[1];

            String socModel = "";
            String socVendor = "";
            // Build.SOC_MODEL and SOC_MANUFACTURER exist only from API 31; older devices rely on
            // the hardware, board and /proc/cpuinfo fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                socModel = cleanSocValue(Build.SOC_MODEL);
                socVendor = cleanSocValue(Build.SOC_MANUFACTURER);
            }

            String hardware = safe(Build.HARDWARE);
            String board = safe(Build.BOARD);
            String cpuInfoHardware = readCpuInfoField("Hardware");
            String cpuInfoProcessor = readCpuInfoField("Processor");
            // All sources are joined and compacted so that a vendor-style identifier in any field
            // matches SOC_NAMES; for example, sm8650-ab becomes SM8650AB, which contains SM8650.
            String raw = compact(socVendor + " " + socModel + " " + hardware + " " + board
                    + " " + cpuInfoHardware + " " + cpuInfoProcessor);

            String model = lookupKnownSoc(raw, maxFreq);
            if (model == null) {
                String maker = normalizeMaker(socVendor + " " + raw);
                String candidate = firstNonEmpty(socModel, cpuInfoHardware, cpuInfoProcessor, hardware);
                model = cleanCpuName(candidate);
                // A missing or bare-vendor candidate becomes the maker plus a generic processor
                // suffix. Otherwise the maker is prefixed only when the name does not already
                // contain it case-insensitively.
                if (model.length() == 0 || isGenericName(model)) {
                    model = maker.length() > 0 ? maker + " 处理器" : "Android SoC";
                } else if (maker.length() > 0 && !model.toLowerCase(Locale.ROOT).contains(maker.toLowerCase(Locale.ROOT))) {
                    model = maker + " " + model;
                }
            }

            cachedCpuInfo = new CpuStaticInfo(model, inferBrand(model, raw), cores, minFreq, maxFreq);
            return cachedCpuInfo;
        }

        private String lookupKnownSoc(String raw, int maxFreq) {
            if (raw.length() == 0) {
                return null;
            }
            for (String[] row : SOC_NAMES) {
                if (raw.contains(row[0])) {
                    // The same identifier is reported as the plus variant when the highest core
                    // frequency is at least 3680 MHz, so this check needs readFrequencyRange to
                    // have run first.
                    if ("MT6991".equals(row[0]) && maxFreq >= 3680) {
                        return "MediaTek Dimensity 9400+";
                    }
                    return row[1];
                }
            }
            return null;
        }

        /**
         * The order of the checks matters: product-line words are tested before vendor words, so a
         * Dimensity name gets dimensity rather than mediatek. The bare identifier prefixes come
         * last. Anything unmatched is generic.
         */
        private String inferBrand(String model, String raw) {
            String joined = (model + " " + raw).toUpperCase(Locale.ROOT);
            if (joined.contains("DIMENSITY")) {
                return "dimensity";
            }
            if (joined.contains("SNAPDRAGON")) {
                return "snapdragon";
            }
            if (joined.contains("MEDIATEK") || joined.contains("HELIO")) {
                return "mediatek";
            }
            if (joined.contains("EXYNOS")) {
                return "exynos";
            }
            if (joined.contains("KIRIN")) {
                return "kirin";
            }
            if (joined.contains("TENSOR")) {
                return "tensor";
            }
            if (joined.contains("UNISOC") || joined.contains("SPRD")) {
                return "unisoc";
            }
            if (joined.contains("QUALCOMM") || joined.contains("QTI") || joined.contains("QCOM")) {
                return "snapdragon";
            }
            if (joined.contains("SAMSUNG")) {
                return "exynos";
            }
            if (joined.contains("MT6") || joined.contains("MT8") || joined.contains("MT9")) {
                return "mediatek";
            }
            if (joined.contains("S5E")) {
                return "exynos";
            }
            return "generic";
        }

        /**
         * Maps vendor tokens found anywhere in the text to one display name. With no known token
         * the input is returned trimmed but otherwise unchanged.
         */
        private String normalizeMaker(String raw) {
            String value = raw.toUpperCase(Locale.ROOT);
            if (value.contains("QTI") || value.contains("QUALCOMM") || value.contains("QCOM")) {
                return "Qualcomm";
            }
            if (value.contains("MEDIATEK") || value.contains("MTK")) {
                return "MediaTek";
            }
            if (value.contains("SAMSUNG")) {
                return "Samsung";
            }
            if (value.contains("GOOGLE")) {
                return "Google";
            }
            if (value.contains("HUAWEI") || value.contains("HISILICON")) {
                return "Huawei";
            }
            if (value.contains("UNISOC") || value.contains("SPRD")) {
                return "Unisoc";
            }
            return raw.trim();
        }

        /**
         * Build fields can hold placeholder text; unknown, null and 0 are treated as empty so they
         * cannot enter the lookup string.
         */
        private String cleanSocValue(String value) {
            String clean = safe(value);
            if (clean.length() == 0 || "unknown".equalsIgnoreCase(clean)
                    || "null".equalsIgnoreCase(clean) || "0".equals(clean)) {
                return "";
            }
            return clean;
        }

        /**
         * Normalises vendor suffixes and collapses runs of whitespace; for example, an input
         * padded with spaces and double gaps comes out with single spaces and no ends.
         */
        private String cleanCpuName(String value) {
            if (value == null) {
                return "";
            }
            return value.trim()
                    .replaceAll("(?i)qualcomm technologies,? inc\\.?", "Qualcomm")
                    .replaceAll("(?i)\\bqti\\b", "Qualcomm")
                    .replaceAll("(?i)mediatek inc\\.?", "MediaTek")
                    .replaceAll("\\s+", " ")
                    .trim();
        }

        /**
         * Bare vendor or platform words are treated as no model at all, so the caller falls back
         * to the maker-based name.
         */
        private boolean isGenericName(String value) {
            String lower = value.toLowerCase(Locale.ROOT).trim();
            return lower.length() == 0
                    || "qcom".equals(lower)
                    || "mtk".equals(lower)
                    || "unknown".equals(lower)
                    || "android".equals(lower)
                    || "samsung".equals(lower)
                    || "google".equals(lower)
                    || "huawei".equals(lower)
                    || "hisilicon".equals(lower)
                    || "qualcomm".equals(lower)
                    || "mediatek".equals(lower);
        }

        /**
         * Counts CPUs from /sys/devices/system/cpu/present, which lists ranges and single ids: 0-7
         * gives 8 and 0-3,6 gives 5. Malformed parts are skipped. When the file is missing or
         * yields nothing, availableProcessors is used, with a minimum of 1.
         */
        private int readCoreCount() {
            int javaCores = Runtime.getRuntime().availableProcessors();
            String present = readTextFile(new File("/sys/devices/system/cpu/present"));
            if (present.length() == 0) {
                return Math.max(1, javaCores);
            }

            int total = 0;
            for (String part : present.split(",")) {
                String cleanPart = part.trim();
                if (cleanPart.length() == 0) {
                    continue;
                }
                int dash = cleanPart.indexOf('-');
                try {
                    if (dash > 0) {
                        int start = Integer.parseInt(cleanPart.substring(0, dash).trim());
                        int end = Integer.parseInt(cleanPart.substring(dash + 1).trim());
                        if (end >= start) {
                            total += end - start + 1;
                        }
                    } else {
                        Integer.parseInt(cleanPart);
                        total++;
                    }
                } catch (NumberFormatException ignored) {
                    // ignore malformed part
                }
            }
            return total <= 0 ? Math.max(1, javaCores) : total;
        }

        /**
         * Collects kHz values from every cpufreq policy directory and from the per-CPU
         * directories. cpuinfo files are preferred over scaling ones, and the available-frequency
         * list fills gaps. The extremes are converted to MHz. Integer.MAX_VALUE and 0 mark a
         * missing min and max.
         */
        private int[] readFrequencyRange(int cores) {
            int min = Integer.MAX_VALUE;
            int max = 0;

            File cpufreq = new File("/sys/devices/system/cpu/cpufreq");
            File[] policies = null;
            try {
                policies = cpufreq.listFiles();
            } catch (Exception ignored) {
                // ignore
            }

            if (policies != null) {
                for (File policy : policies) {
                    if (policy == null || !policy.getName().startsWith("policy")) {
                        continue;
                    }
                    int policyMin = readFirstKhz(policy, "cpuinfo_min_freq", "scaling_min_freq");
                    int policyMax = readFirstKhz(policy, "cpuinfo_max_freq", "scaling_max_freq");
                    int[] policyAvailable = readAvailableFrequencyRange(policy);
                    if (policyMin <= 0 && policyAvailable != null) {
                        policyMin = policyAvailable[0];
                    }
                    if (policyMax <= 0 && policyAvailable != null) {
                        policyMax = policyAvailable[1];
                    }
                    if (policyMin > 0) {
                        min = Math.min(min, policyMin);
                    }
                    if (policyMax > 0) {
                        max = Math.max(max, policyMax);
                    }
                }
            }

            // Per-CPU directories are probed for at least 8 and at most 32 CPUs: 4 cores still
            // check cpu0–cpu7, and 40 cores check only cpu0–cpu31.
            int limit = Math.min(32, Math.max(cores, 8));
            for (int cpu = 0; cpu < limit; cpu++) {
                File cpuDir = new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq");
                int cpuMin = readFirstKhz(cpuDir, "cpuinfo_min_freq", "scaling_min_freq");
                int cpuMax = readFirstKhz(cpuDir, "cpuinfo_max_freq", "scaling_max_freq");
                int[] cpuAvailable = readAvailableFrequencyRange(cpuDir);
                if (cpuMin <= 0 && cpuAvailable != null) {
                    cpuMin = cpuAvailable[0];
                }
                if (cpuMax <= 0 && cpuAvailable != null) {
                    cpuMax = cpuAvailable[1];
                }
                if (cpuMin > 0) {
                    min = Math.min(min, cpuMin);
                }
                if (cpuMax > 0) {
                    max = Math.max(max, cpuMax);
                }
            }

            // /proc/cpuinfo is used only when no sysfs value exists; its range is already in MHz
            // and is returned without conversion.
            if (min == Integer.MAX_VALUE && max == 0) {
                int[] cpuInfoRange = readCpuInfoMhzRange();
                if (cpuInfoRange[0] > 0 && cpuInfoRange[1] > 0) {
                    return cpuInfoRange;
                }
            }

            // A one-sided result is mirrored, so only a maximum of 2400000 kHz gives 2400 MHz for
            // both ends.
            if (min == Integer.MAX_VALUE) {
                min = max;
            }
            if (max == 0) {
                max = min;
            }

            // kHz to MHz with rounding: 3187200 kHz gives 3187 MHz.
            int minMhz = min > 0 && min != Integer.MAX_VALUE ? Math.round(min / 1000.0f) : 0;
            int maxMhz = max > 0 ? Math.round(max / 1000.0f) : 0;
            if (minMhz > maxMhz && maxMhz > 0) {
                int temp = minMhz;
                minMhz = maxMhz;
                maxMhz = temp;
            }
            return new int[]{minMhz, maxMhz};
        }

        /**
         * Returns the lowest and highest cpu MHz values, rounded to whole MHz, or {0, 0} when the
         * file has no positive value.
         */
        private int[] readCpuInfoMhzRange() {
            int min = Integer.MAX_VALUE;
            int max = 0;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
                String line;
                while ((line = reader.readLine()) != null) {
                    int separator = line.indexOf(':');
                    if (separator < 0) {
                        continue;
                    }
                    String key = line.substring(0, separator).trim();
                    if (!"cpu MHz".equalsIgnoreCase(key)) {
                        continue;
                    }
                    String value = line.substring(separator + 1).trim();
                    try {
                        int mhz = (int) Math.round(Double.parseDouble(value));
                        if (mhz > 0) {
                            min = Math.min(min, mhz);
                            max = Math.max(max, mhz);
                        }
                    } catch (NumberFormatException ignored) {
                        // ignore malformed rows
                    }
                }
            } catch (Exception ignored) {
                // ignore
            } finally {
                closeQuietly(reader);
            }
            if (min == Integer.MAX_VALUE || max == 0) {
                return new int[]{0, 0};
            }
            return new int[]{min, max};
        }

        /**
         * Parses the space-separated list, treating values above 10,000,000 as Hz and dividing
         * them by 1000. Only 1000–10,000,000 kHz is kept. For example, 300000 1804800 3187200
         * gives {300000, 3187200}. Returns null when nothing is valid.
         */
        private int[] readAvailableFrequencyRange(File cpufreq) {
            if (cpufreq == null) {
                return null;
            }
            String raw = readTextFile(new File(cpufreq, "scaling_available_frequencies"));
            if (raw.length() == 0) {
                return null;
            }
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (String token : raw.split("\\s+")) {
                try {
                    long freq = Long.parseLong(token);
                    if (freq > 10000000L) {
                        freq = freq / 1000L;
                    }
                    if (freq < 1000L || freq > 10000000L) {
                        continue;
                    }
                    min = Math.min(min, (int) freq);
                    max = Math.max(max, (int) freq);
                } catch (NumberFormatException ignored) {
                    // 忽略格式异常中的单个项
                }
            }
            if (min == Integer.MAX_VALUE || max == 0) {
                return null;
            }
            return new int[]{min, max};
        }

        /**
         * Returns the first file among fileNames with a value in 1000–10,000,000 kHz, after the
         * same Hz-to-kHz conversion; -1 when none has one, so callers test for a value above 0.
         */
        private int readFirstKhz(File dir, String... fileNames) {
            if (dir == null) {
                return -1;
            }

            for (String fileName : fileNames) {
                long value = readLongFile(new File(dir, fileName));
                if (value > 10000000L) {
                    value = value / 1000L;
                }
                if (value >= 1000L && value <= 10000000L) {
                    return (int) value;
                }
            }

            return -1;
        }

        /**
         * Returns null on any open or parse failure; getCpuInfo reads that as a denied direct
         * read.
         */
        private ProcSnapshot readProcSnapshot() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/stat"));
                return parseProcSnapshot(reader);
            } catch (Exception ignored) {
                // 无法读取 /proc/stat 时返回 null 表示不可用
                return null;
            } finally {
                closeQuietly(reader);
            }
        }

        /**
         * An empty output also counts as unavailable.
         */
        private ProcSnapshot readProcSnapshotViaShizuku() {
            String raw = runShizukuCommand("cat /proc/stat 2>/dev/null");
            if (raw == null || raw.length() == 0) {
                return null;
            }
            return parseProcSnapshot(new BufferedReader(new StringReader(raw)));
        }

        /**
         * Reads at most 256 lines. Only the aggregate cpu line and cpuN lines count, and lines
         * with fewer than four counters are ignored. Fields that fail to parse count as 0. Returns
         * null when the aggregate line is missing, so a snapshot always has a total.
         */
        private ProcSnapshot parseProcSnapshot(BufferedReader reader) {
            String line;
            CpuTimes total = null;
            List<CpuTimes> cores = new ArrayList<>();
            try {
                int maxLines = 256;
                while ((line = reader.readLine()) != null && maxLines-- > 0) {
                    if (!line.startsWith("cpu")) {
                        continue;
                    }
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length < 5) {
                        continue;
                    }
                    boolean isTotal = "cpu".equals(fields[0]);
                    // A digit at index 3 separates per-core lines such as cpu0 from other lines
                    // that start with cpu.
                    boolean isCore = fields[0].length() > 3 && Character.isDigit(fields[0].charAt(3));
                    if (!isTotal && !isCore) {
                        continue;
                    }
                    // Only the first eight counters are summed (user, nice, system, idle, iowait,
                    // irq, softirq, steal); missing trailing fields stay 0.
                    long[] values = new long[8];
                    int count = Math.min(values.length, fields.length - 1);
                    for (int i = 0; i < count; i++) {
                        try {
                            values[i] = Long.parseLong(fields[i + 1]);
                        } catch (NumberFormatException ignored) {
                            values[i] = 0L;
                        }
                    }
                    long sum = 0L;
                    for (long value : values) {
                        sum += value;
                    }
                    // idle + iowait
                    long idle = values[3] + values[4];
                    CpuTimes times = new CpuTimes(sum, idle);
                    if (isTotal) {
                        total = times;
                    } else {
                        cores.add(times);
                    }
                }
            } catch (Exception ignored) {
                return null;
            } finally {
                closeQuietly(reader);
            }

            if (total == null) {
                return null;
            }
            return new ProcSnapshot(total, cores);
        }

        /**
         * Cores are paired by position, and only as many as both snapshots have are reported. If a
         * core goes offline between calls, the list shortens instead of misaligning past its end.
         */
        private CpuUsage calculateUsage(ProcSnapshot previous, ProcSnapshot current) {
            int totalUsage = usagePercent(previous.total, current.total);
            List<Integer> coreUsage = new ArrayList<>();
            int coreCount = Math.min(previous.cores.size(), current.cores.size());
            for (int i = 0; i < coreCount; i++) {
                coreUsage.add(usagePercent(previous.cores.get(i), current.cores.get(i)));
            }
            return new CpuUsage(totalUsage, coreUsage);
        }

        /**
         * Busy share of the elapsed ticks. For example, totals 1000 to 1200 and idle 600 to 650
         * give (200 - 50) * 100 / 200 = 75. No elapsed ticks gives 0 instead of dividing by zero.
         */
        private int usagePercent(CpuTimes previous, CpuTimes current) {
            long totalDiff = current.total - previous.total;
            long idleDiff = current.idle - previous.idle;
            if (totalDiff <= 0L) {
                return 0;
            }
            return clampPercent((int) Math.round((totalDiff - idleDiff) * 100.0 / totalDiff));
        }

        /**
         * Returns the trimmed value of the first line whose key equals wantedKey, ignoring case,
         * or an empty string when the key is absent or the file is unreadable.
         */
        private String readCpuInfoField(String wantedKey) {
            BufferedReader reader = null;
            String line;
            try {
                reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
                while ((line = reader.readLine()) != null) {
                    int separator = line.indexOf(':');
                    if (separator < 0) {
                        continue;
                    }
                    String key = line.substring(0, separator).trim();
                    if (wantedKey.equalsIgnoreCase(key)) {
                        return line.substring(separator + 1).trim();
                    }
                }
            } catch (Exception ignored) {
                // ignore
            } finally {
                closeQuietly(reader);
            }
            return "";
        }

        /**
         * Reads only the first line, trimmed. A missing file, denied access or empty file all give
         * an empty string, which callers treat as no value.
         */
        private String readTextFile(File file) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            } catch (Exception ignored) {
                return "";
            } finally {
                closeQuietly(reader);
            }
        }

        /**
         * -1 for empty or non-numeric content; callers reject it through their range checks.
         */
        private long readLongFile(File file) {
            String value = readTextFile(file);
            if (value.length() == 0) {
                return -1L;
            }
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ignored) {
                return -1L;
            }
        }

        private void closeQuietly(BufferedReader reader) {
            if (reader == null) {
                return;
            }
            try {
                reader.close();
            } catch (Exception ignored) {
                // ignore
            }
        }

        /**
         * Uppercases and strips everything except A–Z and 0–9, so identifiers from different
         * sources compare regardless of case and punctuation.
         */
        private String compact(String value) {
            if (value == null) {
                return "";
            }
            return value.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        }

        /**
         * Returns the first argument with non-blank content, trimmed, so the caller's argument
         * order sets precedence.
         */
        private String firstNonEmpty(String... values) {
            for (String value : values) {
                if (value != null && value.trim().length() > 0) {
                    return value.trim();
                }
            }
            return "";
        }

        /**
         * The first entry of SUPPORTED_ABIS is the preferred ABI; the deprecated CPU_ABI is used
         * only when that list is empty.
         */
        private String getPrimaryAbi() {
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                return safe(Build.SUPPORTED_ABIS[0]);
            }
            @SuppressWarnings("deprecation")
            String legacyAbi = Build.CPU_ABI;
            return safe(legacyAbi);
        }

        /**
         * Avoids repeating the maker. A model that already starts with the manufacturer, ignoring
         * case, is returned alone. An all-lowercase manufacturer gets a capital first letter, so
         * acme with X1 gives Acme X1. Blank fields fall back to the model or a generic device
         * label.
         */
        private String getDisplayModel() {
            String manufacturer = safe(Build.MANUFACTURER);
            String model = safe(Build.MODEL);
            if (manufacturer.length() == 0) {
                return model.length() == 0 ? "Android 设备" : model;
            }
            if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
                return model;
            }
            String cleanManufacturer = manufacturer.equals(manufacturer.toLowerCase(Locale.ROOT))
                    ? manufacturer.substring(0, 1).toUpperCase(Locale.ROOT) + manufacturer.substring(1)
                    : manufacturer;
            return (cleanManufacturer + " " + model).trim();
        }

        /**
         * Null-to-empty and trim, so Build fields can be concatenated and compared without null
         * checks.
         */
        private String safe(String value) {
            return value == null ? "" : value.trim();
        }
    }
}
