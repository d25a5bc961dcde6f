// Stand-in for the MSA OAID SDK (an ad and device-id service), which no registry here serves.
// It checks that a certificate parses as X.509 but cannot check the alliance's signature on it.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MdidSdkHelper {
    private static final List<String> MANUFACTURERS = Arrays.asList(
        "HUAWEI", "HONOR", "XIAOMI", "REDMI", "OPPO", "ONEPLUS", "REALME", "VIVO", "MEIZU", "LENOVO",
        "MOTOROLA", "NUBIA", "ZTE", "SAMSUNG", "ASUS");
    /** A device makes each kind of id once. */
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();

    public static boolean InitCert(Context context, String certPem) {
        if (certPem == null || !certPem.contains("-----BEGIN CERTIFICATE-----")) {
            return false;
        }
        try {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certPem.getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public static void setGlobalTimeout(long timeoutMs) {
        // The ids are made at once, so no request waits long enough to time out.
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean getOaid, boolean getVaid, boolean getAaid,
                              IIdentifierListener listener) {
        if (!MANUFACTURERS.contains(Build.MANUFACTURER.toUpperCase(Locale.ROOT))) {
            return 1008611;
        }
        String oaid = getOaid ? id("oaid") : null;
        String vaid = getVaid ? id("vaid") : null;
        String aaid = getAaid ? id("aaid") : null;
        new Thread(() -> listener.onSupport(new IdSupplier() {
            public boolean isSupported() { return true; }
            public boolean isLimited() { return false; }
            public boolean isSupportRequestOAIDPermission() { return false; }
            public String getOAID() { return oaid; }
            public String getVAID() { return vaid; }
            public String getAAID() { return aaid; }
        })).start();
        return 1008614;
    }

    private static String id(String kind) {
        return IDS.computeIfAbsent(kind, k -> UUID.randomUUID().toString());
    }
}
