/*
 * Connects a Flutter method channel to the MdidSdkHelper identifier calls and answers one
 * "getDeviceIds" request at a time with a map holding the init code, its message, three support
 * flags and the OAID, VAID and AAID strings. onMethodCall checks the arguments, loads the native
 * library, registers the certificate, stores the caller's result in pendingResult and calls
 * InitSdk with this object as listener. The reply then comes from handleInitCode for codes other
 * than 1008610 and 1008614, or from onSupport otherwise. completePending clears pendingResult
 * before posting the success to the main looper, so later callbacks for the same request find
 * nothing to complete.
 */
package com.pelriza.oaid_sdk_flutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance both handles channel calls and receives the SDK callback, so the fields below link
 * each callback to the request that started it.
 */
public final class OaidSdkFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, IIdentifierListener {

    private static final String CHANNEL_NAME = "oaid_sdk_flutter/methods";
    /**
     * Static and only set inside the synchronized loader, so across plugin instances the library
     * load succeeds at most once per process.
     */
    private static volatile boolean nativeLibraryLoaded = false;

    /**
     * Replies to Flutter are posted through this handler, so they run on the main thread whichever
     * thread the SDK calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MethodChannel channel;
    private Context applicationContext;
    private FlutterPlugin.FlutterAssets flutterAssets;
    /**
     * Non-null while a request is in flight, which makes a second call fail with BUSY until the
     * first is answered.
     */
    private MethodChannel.Result pendingResult;
    /**
     * MIN_VALUE while an InitSdk call has not yet returned its code.
     */
    private int lastInitCode = Integer.MIN_VALUE;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();
        flutterAssets = binding.getFlutterAssets();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        // An in-flight result is dropped unanswered here; a deferred onSupport that runs later
        // sees null and returns.
        pendingResult = null;
        applicationContext = null;
        flutterAssets = null;
    }

    @Override
    public synchronized void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"getDeviceIds".equals(call.method)) {
            result.notImplemented();
            return;
        }

        if (pendingResult != null) {
            result.error("BUSY", "OAID request already in progress.", null);
            return;
        }

        // The path is required even when certPem is supplied, although initCert only reads the
        // asset when certPem is blank.
        String certPemAssetPath = call.argument("certPemAssetPath");
        if (certPemAssetPath == null || certPemAssetPath.isEmpty()) {
            result.error("ARG_ERROR", "certPemAssetPath is required.", null);
            return;
        }

        String certPem = call.argument("certPem");
        boolean getOaid = getBooleanArgument(call, "getOaid", true);
        boolean getVaid = getBooleanArgument(call, "getVaid", false);
        boolean getAaid = getBooleanArgument(call, "getAaid", false);
        boolean enableLog = getBooleanArgument(call, "enableLog", false);
        // Any Number is narrowed with intValue, so a Dart int that arrives as a Long such as 5000
        // still becomes 5000.
        int timeoutMs = getIntArgument(call, "timeoutMs", 5000);

        if (timeoutMs <= 0) {
            result.error("ARG_ERROR", "timeoutMs must be greater than 0.", null);
            return;
        }

        try {
            ensureNativeLibraryLoaded();
            initCert(certPemAssetPath, certPem);

            MdidSdkHelper.setGlobalTimeout(timeoutMs);
            // Set, and lastInitCode reset, before InitSdk so that a callback fired inside InitSdk
            // finds a pending request and defers itself instead of reading a stale code.
            pendingResult = result;
            lastInitCode = Integer.MIN_VALUE;
            int initCode = MdidSdkHelper.InitSdk(
                applicationContext,
                enableLog,
                getOaid,
                getVaid,
                getAaid,
                this
            );
            // Publishing the code before handleInitCode lets any deferred onSupport read it when
            // it runs on the main looper.
            lastInitCode = initCode;
            handleInitCode(initCode);
        } catch (Throwable throwable) {
            // Cleared before replying with the error so that an onSupport already posted during
            // InitSdk finds nothing to complete.
            pendingResult = null;
            result.error("INIT_ERROR", throwable.getMessage(), null);
        }
    }

    @Override
    public synchronized void onSupport(IdSupplier supplier) {
        if (pendingResult == null) {
            return;
        }

        // A callback fired inside InitSdk runs again on the main looper, once InitSdk has returned
        // its code.
        if (lastInitCode == Integer.MIN_VALUE) {
            // Reposting lets InitSdk return and onMethodCall store the code before this runs again
            // on the main looper.
            mainHandler.post(() -> onSupport(supplier));
            return;
        }

        int initCode = lastInitCode;
        String initMessage = codeToMessage(initCode);
        // A null supplier still completes the request, with the real init code, false flags and
        // null identifiers.
        boolean isSupported = supplier != null && supplier.isSupported();
        boolean isLimited = supplier != null && supplier.isLimited();
        boolean isSupportRequestOaidPermission = supplier != null && supplier.isSupportRequestOAIDPermission();

        Map<String, Object> payload = buildPayload(
            initCode,
            initMessage,
            isSupported,
            isLimited,
            isSupportRequestOaidPermission,
            supplier == null ? null : supplier.getOAID(),
            supplier == null ? null : supplier.getVAID(),
            supplier == null ? null : supplier.getAAID()
        );
        completePending(payload);
    }

    private synchronized void handleInitCode(int initCode) {
        if (pendingResult == null) {
            return;
        }

        // 1008610: result ready, 1008614: result delivered asynchronously; both arrive via onSupport
        if (initCode == 1008610 || initCode == 1008614) {
            return;
        }

        // Any other code ends the request here, for example 1008612 gives "Device is not
        // supported." with false flags and null identifiers.
        Map<String, Object> payload = buildPayload(
            initCode,
            codeToMessage(initCode),
            false,
            false,
            false,
            null,
            null,
            null
        );
        completePending(payload);
    }

    private synchronized void completePending(Map<String, Object> payload) {
        // Reading and clearing under the lock means only one path can answer a request; the
        // success call itself runs later on the main looper.
        MethodChannel.Result callback = pendingResult;
        pendingResult = null;
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> callback.success(payload));
    }

    private static synchronized void ensureNativeLibraryLoaded() {
        if (!nativeLibraryLoaded) {
            // If loading throws, the flag stays false, so the next request tries again, and
            // onMethodCall reports the failure as INIT_ERROR.
            System.loadLibrary("msaoaidsec");
            nativeLibraryLoaded = true;
        }
    }

    private void initCert(String certPemAssetPath, String certPem) throws IOException {
        // Both fields are cleared on detach, so a request reaching here after detach fails as
        // INIT_ERROR.
        if (applicationContext == null || flutterAssets == null) {
            throw new IllegalStateException("Plugin is not attached to engine.");
        }

        String pem = certPem;
        // Inline certPem wins; when it is null, empty or whitespace only, the asset name is turned
        // into its packaged asset key and read from there.
        if (pem == null || pem.trim().isEmpty()) {
            String assetKey = flutterAssets.getAssetFilePathByName(certPemAssetPath);
            pem = loadAssetAsString(applicationContext, assetKey);
        }

        // A false return becomes an exception, so onMethodCall answers INIT_ERROR and InitSdk is
        // never called.
        boolean initCertResult = MdidSdkHelper.InitCert(applicationContext, pem);
        if (!initCertResult) {
            throw new IllegalStateException("InitCert failed, please check certificate content.");
        }
    }

    private static String loadAssetAsString(Context context, String assetPath) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (
            InputStream inputStream = context.getAssets().open(assetPath);
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8)
            )
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line gets '\n' back; CRLF text comes
                // out with LF endings, and a file without a final newline gains one.
                builder.append(line).append('\n');
            }
        }
        return builder.toString();
    }

    private static boolean getBooleanArgument(MethodCall call, String key, boolean defaultValue) {
        Boolean value = call.argument(key);
        // A missing key and an explicit null both give the default.
        return value == null ? defaultValue : value;
    }

    private static int getIntArgument(MethodCall call, String key, int defaultValue) {
        Number value = call.argument(key);
        return value == null ? defaultValue : value.intValue();
    }

    /**
     * Unmapped codes fall through to a generic text, for example 0 gives "Unknown code: 0".
     */
    private static String codeToMessage(int code) {
        if (code == 1008614) {
            return "Result will be returned asynchronously.";
        }
        if (code == 1008610) {
            return "Result is ready.";
        }
        if (code == 1008616) {
            return "Certificate invalid or not initialized.";
        }
        if (code == 1008612) {
            return "Device is not supported.";
        }
        if (code == 1008611) {
            return "Manufacturer is not supported.";
        }
        if (code == 1008615) {
            return "OAID SDK call error.";
        }
        if (code == 1008613) {
            return "supplierconfig.json failed to load.";
        }
        return "Unknown code: " + code;
    }

    private static Map<String, Object> buildPayload(
        int initCode,
        String initMessage,
        boolean isSupported,
        boolean isLimited,
        boolean isSupportRequestOaidPermission,
        String oaid,
        String vaid,
        String aaid
    ) {
        Map<String, Object> payload = new HashMap<>();
        // All eight keys are always present, so the caller receives nulls rather than missing
        // entries when no identifiers were obtained.
        payload.put("initCode", initCode);
        payload.put("initMessage", initMessage);
        payload.put("isSupported", isSupported);
        payload.put("isLimited", isLimited);
        payload.put("isSupportRequestOaidPermission", isSupportRequestOaidPermission);
        payload.put("oaid", oaid);
        payload.put("vaid", vaid);
        payload.put("aaid", aaid);
        return payload;
    }
}
