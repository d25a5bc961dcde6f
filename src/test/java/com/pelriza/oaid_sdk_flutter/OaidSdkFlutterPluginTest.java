/*
 * Drives the plugin's getDeviceIds call through MainActivity's engine, with MdidSdkHelper as shown
 * in this document. Each call sets Build.MANUFACTURER, builds the activity on first use and turns
 * alternating keys and values into the call's argument map. It then checks the reply map or the
 * error code. The initCode values are the ones MdidSdkHelper.InitSdk returns, so the tests fix
 * that the plugin passes them on together with a message. One activity serves every call in a test
 * and is destroyed after it.
 */
package com.pelriza.oaid_sdk_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvarex.app.AppStart;
import com.garvarex.app.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OaidSdkFlutterPluginTest {
    private static final String CHANNEL = "oaid_sdk_flutter/methods";
    private ActivityController<MainActivity> controller;

    /**
     * keysAndValues needs an even count with a String at each even index; an odd count throws
     * ArrayIndexOutOfBoundsException. The manufacturer is set on every call, but the activity is
     * built only on the first, so later calls in a test share its engine.
     */
    private Object getDeviceIds(String manufacturer, Object... keysAndValues) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return AppStart.send(controller.get(), CHANNEL, "getDeviceIds", args);
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void getDeviceIdsAnswersTheOaidFromTheAssetCertificate() throws Exception {
        // For a listed maker with a readable asset, InitSdk returns 1008614 and hands over the ids
        // later on another thread, yet the reply already holds an oaid. vaid and aaid stay null
        // because nothing asks for them here.
        Map<?, ?> reply = (Map<?, ?>) getDeviceIds("HUAWEI", "certPemAssetPath", "test_cert.pem");
        assertEquals(1008614, reply.get("initCode"));
        assertEquals("Result will be returned asynchronously.", reply.get("initMessage"));
        assertEquals(true, reply.get("isSupported"));
        assertNotNull(reply.get("oaid"));
        assertNull(reply.get("vaid"));
        assertNull(reply.get("aaid"));
    }

    @Test
    public void unservedManufacturerAnswersAtOnceWithoutIds() throws Exception {
        // Google is not in MdidSdkHelper's maker list, so InitSdk returns 1008611 without calling
        // the listener. vaid is null even though getVaid is true.
        Map<?, ?> reply = (Map<?, ?>) getDeviceIds("Google", "certPemAssetPath", "test_cert.pem", "getVaid", true);
        assertEquals(1008611, reply.get("initCode"));
        assertEquals("Manufacturer is not supported.", reply.get("initMessage"));
        assertEquals(false, reply.get("isSupported"));
        assertNull(reply.get("oaid"));
        assertNull(reply.get("vaid"));
    }

    @Test
    public void inlineCertificateIsUsedOverTheAsset() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root. The asset path names a missing file, yet the call succeeds, which shows that an
        // inline certPem is used and the asset is not read.
        String certPem = Files.readString(Paths.get("src/test/assets/flutter_assets/test_cert.pem"));
        Map<?, ?> reply = (Map<?, ?>) getDeviceIds("HONOR", "certPemAssetPath", "missing.pem", "certPem", certPem);
        assertEquals(1008614, reply.get("initCode"));
    }

    @Test
    public void badArgumentsAndCertificatesAnswerErrors() throws Exception {
        // The four calls share one activity. Here certPem without an asset path, and a timeoutMs
        // of 0, fail as arguments; inline text that is not a certificate, and a missing asset,
        // fail only at initialisation.
        assertError("ARG_ERROR", getDeviceIds("HUAWEI", "certPem", "x"));
        assertError("ARG_ERROR", getDeviceIds("HUAWEI", "certPemAssetPath", "test_cert.pem", "timeoutMs", 0));
        assertError("INIT_ERROR", getDeviceIds("HUAWEI", "certPemAssetPath", "test_cert.pem", "certPem", "not a cert"));
        assertError("INIT_ERROR", getDeviceIds("HUAWEI", "certPemAssetPath", "missing.pem"));
    }

    @Test
    public void destroyedActivityDetachesThePlugin() throws Exception {
        getDeviceIds("HUAWEI", "certPemAssetPath", "test_cert.pem");
        // destroy returns the controller, and its get still gives the activity. Clearing the field
        // stops the @After hook from destroying it twice. The test then expects the detached
        // plugin to have left no handler on the channel.
        MainActivity activity = controller.destroy().get();
        controller = null;
        assertEquals("not implemented", AppStart.send(activity, CHANNEL, "getDeviceIds", new HashMap<>()));
    }

    private static void assertError(String code, Object reply) {
        assertTrue(String.valueOf(reply), String.valueOf(reply).startsWith("error " + code + ": "));
    }
}
