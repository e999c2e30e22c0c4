/*
 * Runs as a JUnit test but works as a launcher. It starts a ConfigServer, opens MainActivity, and
 * gives it the host's memory figures and a Shizuku stub that grants permission. It then prints
 * every bridge reading and the announcement and donation callback scripts. Nothing is asserted,
 * and the output depends on the host machine.
 */
package com.obletia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ConfigServer;
import stubs.ShizukuService;

// 启动器：在 Robolectric 中打开 MainActivity，交上 Shizuku 替身的 binder，替首屏页面调用 CoreView 并打印应用的回答
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ConfigServer config = new ConfigServer().start();
        try {
            Page page = Page.open();
            // Robolectric 不知道本机内存：像系统那样把 /proc/meminfo 的总量和可用量交给 ActivityManager
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            // meminfo values are in kB, so multiplying by 1024 gives the bytes that MemoryInfo
            // holds.
            memory.totalMem = Page.meminfoKb("MemTotal") * 1024L;
            memory.availMem = Page.meminfoKb("MemAvailable") * 1024L;
            shadowOf((ActivityManager) page.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
            ShizukuService shizuku = new ShizukuService();
            shizuku.answer = true;
            shizuku.deliver(page.activity);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Shizuku permission requests: " + shizuku.permissionRequests);

            System.out.println("getDeviceInfo: " + page.call("getDeviceInfo"));
            System.out.println("getCpuInfo: " + page.call("getCpuInfo"));
            // The second getCpuInfo comes a second after the first, so it has a sample to compare
            // and reports load.
            Thread.sleep(1000L);
            System.out.println("getCpuInfo: " + page.call("getCpuInfo"));
            System.out.println("getGpuInfo: " + page.call("getGpuInfo"));
            System.out.println("getTemperatureInfo: " + page.call("getTemperatureInfo"));
            System.out.println("getMemoryInfo: " + page.call("getMemoryInfo"));
            // Printed after the readings, so the list includes the shell commands they issued.
            System.out.println("Shizuku commands: " + shizuku.commands);

            System.out.println(page.callback("loadAnnouncement"));
            System.out.println(page.callback("loadDonation"));
        } finally {
            // The server is stopped even if a bridge call throws.
            config.stop();
        }
    }
}
