/*
 * Checks the device channel that MainActivity answers. Each test writes property lines to the file
 * named by the GETPROP_FILE environment variable, sends isHarmonyOS through AppStart.send and
 * inspects the map reply. A fresh activity is built before each test and destroyed after it, so
 * every call reaches a newly registered handler. The tests fix which properties mark HarmonyOS,
 * and that BuildEx's brand is read only when neither is present.
 */
package com.garvarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.garvarex.app/device";
    /**
     * The environment variable must be set when the test class is instantiated; without it, new
     * File(null) throws NullPointerException and every test fails before it runs.
     */
    private final File properties = new File(System.getenv("GETPROP_FILE"));
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Overwrites the whole file each time, so one call's lines never carry into the next; the
     * arguments are null because isHarmonyOS takes none.
     */
    private Map<?, ?> detect(String deviceProperties) throws Exception {
        Files.write(properties.toPath(), deviceProperties.getBytes(StandardCharsets.UTF_8));
        return (Map<?, ?>) AppStart.send(controller.get(), CHANNEL, "isHarmonyOS", null);
    }

    @Test
    public void isHarmonyOSAnswersTheDeviceMap() throws Exception {
        // The expected text fixes both the keys and their order in the map's toString, so a change
        // of map type or key order fails even with equal values. model is Robolectric's default
        // Build.MODEL.
        assertEquals("{model=robolectric, config_os_brand=, ro.build.ohos.devicetype=phone, "
                + "hw_sc.build.platform.version=4.2.0, BuildEx.getOsBrand=, buildOsBrandRead=false, isHarmonyOS=true}",
            detect("ro.build.ohos.devicetype=phone\nhw_sc.build.platform.version=4.2.0\n").toString());
    }

    @Test
    public void eachHarmonyPropertyAloneMarksHarmonyOS() throws Exception {
        // Either property alone, with any value, marks HarmonyOS, and once one is found BuildEx is
        // not read.
        for (String line : new String[] {"ro.build.ohos.devicetype=tablet\n", "hw_sc.build.platform.version=3.0.0\n"}) {
            Map<?, ?> reply = detect(line);
            assertEquals(line, true, reply.get("isHarmonyOS"));
            assertEquals(line, false, reply.get("buildOsBrandRead"));
        }
    }

    @Test
    public void plainDeviceReadsBuildExAndIsNotHarmonyOS() throws Exception {
        // With neither HarmonyOS property present, BuildEx.getOsBrand is read and gives an empty
        // string under Robolectric.
        Map<?, ?> reply = detect("ro.product.model=plain\n");
        assertEquals(false, reply.get("isHarmonyOS"));
        assertEquals(true, reply.get("buildOsBrandRead"));
        assertEquals("", reply.get("BuildEx.getOsBrand"));
    }

    @Test
    public void unreadablePropertiesAndOtherMethodsAnswerErrors() throws Exception {
        // With the file gone, the read fails and the call answers with the error code
        // device_detection_failed instead of throwing. getModel shows that any other method name
        // answers not implemented.
        Files.deleteIfExists(properties.toPath());
        String reply = (String) AppStart.send(controller.get(), CHANNEL, "isHarmonyOS", null);
        assertTrue(reply, reply.startsWith("error device_detection_failed: "));
        assertEquals("not implemented", AppStart.send(controller.get(), CHANNEL, "getModel", null));
    }
}
