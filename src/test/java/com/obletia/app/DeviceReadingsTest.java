/*
 * Checks the readings that the CoreView bridge returns as JSON text under Robolectric. Each test
 * opens a fresh Page, sets the build, battery or memory values the app reads, then calls a bridge
 * method by name and checks fields of its result. Private bridge helpers are reached by reflection
 * through invoke, so changing their names or parameter types breaks these tests. Values that
 * depend on the host are checked by range, such as CPU load, or recomputed from the host's
 * /proc/meminfo, such as cache size.
 */
package com.obletia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceReadingsTest {
    @Test
    public void deviceInfoNamesTheModelAndTheSystem() throws Exception {
        // The page opens before the build values change, so getDeviceInfo must read Build at call
        // time rather than at startup.
        Page page = Page.open();
        ShadowBuild.setManufacturer("xiaomi");
        ShadowBuild.setModel("23127PN0CC");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        JSONObject info = page.json("getDeviceInfo");
        // The lowercase manufacturer is expected to be capitalized and put in front of the model.
        assertEquals("Xiaomi 23127PN0CC", info.getString("model"));
        assertEquals("Android 15", info.getString("android"));
        assertEquals("arm64-v8a", info.getString("abi"));
        assertEquals("Bata2.29", info.getString("version"));

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("Samsung Galaxy S24");
        // When the model already begins with the manufacturer's name, ignoring case, the name is
        // expected not to appear twice.
        assertEquals("Samsung Galaxy S24", page.json("getDeviceInfo").getString("model"));
    }

    @Test
    public void cpuLoadNeedsTwoSamplesAndTheSocNamesTheModel() throws Exception {
        // The SoC maker and model are set before the page opens; the test expects both the display
        // name and the brand to be derived from them.
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        ShadowBuild.setSystemOnChipModel("SM8650");
        Page page = Page.open();
        JSONObject first = page.json("getCpuInfo");
        assertEquals("Qualcomm Snapdragon 8 Gen 3", first.getString("model"));
        assertEquals("snapdragon", first.getString("brand"));
        assertTrue(first.getBoolean("procAccessible"));
        // A first call has no earlier sample to compare against, so it reports hasSample false and
        // no load.
        assertFalse(first.getBoolean("hasSample"));

        // The pause puts a gap between the two samples, and the second call computes load from the
        // difference.
        Thread.sleep(300L);
        JSONObject second = page.json("getCpuInfo");
        assertTrue(second.getBoolean("hasSample"));
        assertPercent(second.getInt("totalLoad"));
        JSONArray cores = second.getJSONArray("coreLoads");
        // One load value per processor that the host JVM reports, each within 0..100.
        assertEquals(Runtime.getRuntime().availableProcessors(), cores.length());
        for (int i = 0; i < cores.length(); i++) {
            assertPercent(cores.getInt(i));
        }
    }

    @Test
    public void gpuSpecFollowsTheSocAndUsageIsUnknownWithoutSysfs() throws Exception {
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        ShadowBuild.setSystemOnChipModel("SM8650");
        JSONObject gpu = Page.open().json("getGpuInfo");
        assertEquals("Adreno 750", gpu.getString("model"));
        assertEquals("Qualcomm", gpu.getString("vendor"));
        assertEquals("Adreno 700", gpu.getString("architecture"));
        // A usage of -1 means unknown; the next two lines show that no GPU file was readable and
        // that Shizuku was not available.
        assertEquals(-1, gpu.getInt("usage"));
        assertFalse(gpu.getBoolean("gpuAccessible"));
        assertFalse(gpu.getBoolean("shizukuAvailable"));
    }

    @Test
    public void temperatureComesFromTheBatteryBroadcastAndKeepsThePeak() throws Exception {
        Page page = Page.open();
        // The battery extra is in tenths of a degree, so 365 becomes 36.5.
        battery(365);
        JSONObject hot = page.json("getTemperatureInfo");
        assertEquals(36.5, hot.getDouble("current"), 0.001);
        assertEquals(36.5, hot.getDouble("battery"), 0.001);
        assertEquals("电池", hot.getJSONArray("sensors").getJSONObject(0).getString("name"));

        battery(312);
        JSONObject cool = page.json("getTemperatureInfo");
        assertEquals(31.2, cool.getDouble("current"), 0.001);
        // The peak keeps the highest reading this page has seen: it stays at 36.5 after the
        // current value drops to 31.2.
        assertEquals(36.5, cool.getDouble("peak"), 0.001);
    }

    @Test
    public void memoryComesFromActivityManagerAndMeminfo() throws Exception {
        Page page = Page.open();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8 GiB total and 2 GiB available give 6 GiB used, and 6 of 8 gives a percent of 75.
        memory.totalMem = 8L << 30;
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) page.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JSONObject info = page.json("getMemoryInfo");
        assertEquals(75, info.getInt("percent"));
        assertEquals(6.0, info.getDouble("usedGb"), 0.001);
        assertEquals(8.0, info.getDouble("totalGb"), 0.001);
        assertEquals(2.0, info.getDouble("availableGb"), 0.001);
        // Cache is Cached plus Buffers in kB, converted to GB and rounded to one decimal; for
        // example 3,250,000 kB gives 3.0994, then 30.99 times ten, rounded to 31, so 3.1.
        long cachedKb = Page.meminfoKb("Cached") + Page.meminfoKb("Buffers");
        assertEquals(Math.round(cachedKb / 1024.0 / 1024.0 * 10.0) / 10.0, info.getDouble("cacheGb"), 0.001);
    }

    @Test
    public void socLookupAppliesTheFrequencyRuleAndFallsBackToMakerAndName() throws Exception {
        Object bridge = Page.open().bridge;
        Class<?>[] types = {String.class, int.class};
        // The key is the maker and model run together; the same key resolves to two names
        // depending on the frequency, so 3730 and 3630 fall on opposite sides of its rule.
        assertEquals("MediaTek Dimensity 9400+", invoke(bridge, "lookupKnownSoc", types, "MEDIATEKMT6991", 3730));
        assertEquals("MediaTek Dimensity 9400", invoke(bridge, "lookupKnownSoc", types, "MEDIATEKMT6991", 3630));
        // A key not in the table gives null, not a guessed name.
        assertNull(invoke(bridge, "lookupKnownSoc", types, "QTISM1234", 3000));

        ShadowBuild.setSystemOnChipManufacturer("QTI");
        ShadowBuild.setSystemOnChipModel("SM1234");
        JSONObject cpu = Page.open().json("getCpuInfo");
        // Without a table entry, the model is expected to be the maker's display name followed by
        // the raw SoC model, and the brand still comes from the maker.
        assertEquals("Qualcomm SM1234", cpu.getString("model"));
        assertEquals("snapdragon", cpu.getString("brand"));
    }

    @Test
    public void thermalZonesAreNamedByPartAndScaledToDegrees() throws Exception {
        Object bridge = Page.open().bridge;
        Class<?>[] text = {String.class};
        // Zone types are expected to map to the app's Chinese part names by the part their type
        // text contains.
        assertEquals("电池", invoke(bridge, "thermalPartName", text, "battery"));
        assertEquals("充电", invoke(bridge, "thermalPartName", text, "usb-therm"));
        assertEquals("GPU", invoke(bridge, "thermalPartName", text, "gpuss-0-usr"));
        assertEquals("处理器", invoke(bridge, "thermalPartName", text, "cpu-1-0-usr"));
        assertEquals("机身", invoke(bridge, "thermalPartName", text, "skin-therm"));
        // An unmatched type gets no part name and is expected back as the shorter text shown here.
        assertEquals("tsens_tz_sensor_12", invoke(bridge, "thermalPartName", text, "tsens_tz_sensor_12_extra"));

        // The raw value is expected to be scaled by size: 45000 reads as millidegrees (45.0), 365
        // as tenths (36.5), and 42 as whole degrees (42.0).
        assertEquals(45.0, (Double) invoke(bridge, "parseThermalValue", text, "45000"), 0.001);
        assertEquals(36.5, (Double) invoke(bridge, "parseThermalValue", text, "365"), 0.001);
        assertEquals(42.0, (Double) invoke(bridge, "parseThermalValue", text, "42"), 0.001);
        // Unparsable text yields -1000.0, which marks a missing reading.
        assertEquals(-1000.0, (Double) invoke(bridge, "parseThermalValue", text, "n/a"), 0.001);
    }

    @Test
    public void gpuUsageIsParsedFromBusyCountersAndPercentages() throws Exception {
        Object bridge = Page.open().bridge;
        // A kgsl gpubusy pair of busy and total gives 250 / 1000 = 25%; a total of 0 gives no
        // usage, shown here as -1.
        assertEquals(25, gpuUsage(bridge, "/sys/class/kgsl/kgsl-3d0/gpubusy", "250 1000"));
        assertEquals(-1, gpuUsage(bridge, "/sys/class/kgsl/kgsl-3d0/gpubusy", "250 0"));
        // The percentage file is expected to parse with the trailing "%" dropped; a bare number
        // from another path gives no usage.
        assertEquals(42, gpuUsage(bridge, "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage", "42 %"));
        assertEquals(-1, gpuUsage(bridge, "/sys/kernel/gpu/gpu_busy", "150"));
    }

    /**
     * parseGpuUsage returns an object or null; null maps to -1, otherwise the private int field
     * value is read reflectively.
     */
    private static int gpuUsage(Object bridge, String path, String raw) throws Exception {
        Object usage = invoke(bridge, "parseGpuUsage", new Class<?>[]{String.class, String.class, String.class},
                path, raw, "sysfs");
        if (usage == null) {
            return -1;
        }
        java.lang.reflect.Field value = usage.getClass().getDeclaredField("value");
        value.setAccessible(true);
        return value.getInt(usage);
    }

    /**
     * getDeclaredMethod needs the exact parameter types, so int.class must match a primitive int
     * parameter.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private static void battery(int tenths) {
        // The broadcast is sticky, so it is still available when the app asks for the latest
        // battery state after it was sent.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    private static void assertPercent(int value) {
        assertTrue(value + " out of 0..100", value >= 0 && value <= 100);
    }
}
