/*
 * Checks how MainActivity reacts when the ShizukuService stub hands it a Shizuku binder. Once the
 * binder arrives, the app asks for permission exactly once, with request code 1001. The stub's
 * answer then decides whether GPU readings go through Shizuku shell commands or stay on direct
 * reads. resetShizuku clears the library's static fields before and after each test so binders and
 * listeners can't leak between tests.
 */
package com.obletia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rikka.shizuku.Shizuku;
import stubs.ShizukuService;

@RunWith(RobolectricTestRunner.class)
public class ShizukuTest {
    private final ShizukuService service = new ShizukuService();

    // 库的静态状态（binder、授权缓存、监听器）在同一沙箱的测试之间保留，公开接口无法全部清除
    @Before
    @After
    public void resetShizuku() throws Exception {
        for (Field field : Shizuku.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            // Static lists such as listener lists are emptied in place; other non-final statics
            // are set to false, 0 or null; final non-list fields are left as they are.
            if (List.class.isAssignableFrom(field.getType())) {
                ((List<?>) field.get(null)).clear();
            } else if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE
                        : field.getType() == int.class ? Integer.valueOf(0) : null);
            }
        }
    }

    @Test
    public void allowedShizukuReadsTheGpuThroughItsShell() throws Exception {
        service.answer = true;
        Page page = deliver();
        assertEquals(Collections.singletonList(1001), service.permissionRequests);
        JSONObject gpu = page.json("getGpuInfo");
        assertTrue(gpu.getBoolean("shizukuAvailable"));
        boolean probed = false;
        for (String command : service.commands) {
            // A shell command mentioning gpu_busy_percentage shows the GPU was read through
            // Shizuku.
            probed |= command.contains("gpu_busy_percentage");
        }
        assertTrue(service.commands.toString(), probed);
    }

    @Test
    public void deniedShizukuLeavesTheAppReadingDirectly() throws Exception {
        service.answer = false;
        Page page = deliver();
        assertEquals(Collections.singletonList(1001), service.permissionRequests);
        assertFalse(page.json("getGpuInfo").getBoolean("shizukuAvailable"));
        // After a denial, CPU data is still read directly and no shell command is sent.
        assertTrue(page.json("getCpuInfo").getBoolean("procAccessible"));
        assertTrue(service.commands.isEmpty());
    }

    private Page deliver() {
        Page page = Page.open();
        // No permission may be requested before the binder is delivered.
        assertTrue(service.permissionRequests.isEmpty());
        service.deliver(page.activity);
        // Running the main looper delivers the binder and permission callbacks, which the library
        // posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }
}
