/*
 * Answers a Flutter method-channel query about whether the device runs HarmonyOS. The handler does
 * its detection on a background thread. It reads an OS brand string from the system resources and
 * two system properties through getprop. Only when none of these indicate Harmony does it
 * reflectively call a Huawei BuildEx method. The raw values and the verdict go back to Dart as one
 * map, posted on the UI thread, and any exception becomes a channel error instead.
 */
package com.garvarex.app

import android.content.res.Resources
import android.os.Build
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The channel name must match the one used on the Dart side, and any method other than
        // isHarmonyOS is answered with notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.garvarex.app/device")
            .setMethodCallHandler { call, result ->
                if (call.method != "isHarmonyOS") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }

                // Work runs off the main thread because each getprop call starts a child process
                // and blocks on it, so replies are sent back through runOnUiThread.
                Thread {
                    try {
                        val resourcesSystem = Resources.getSystem()
                        val brandId = resourcesSystem.getIdentifier("config_os_brand", "string", "android")
                        // getIdentifier returns 0 when no such resource exists, so devices lacking
                        // it give an empty brand instead of a lookup exception.
                        val resourceBrand = if (brandId != 0) resourcesSystem.getString(brandId) else ""
                        val ohosDeviceType = readSystemProperty("ro.build.ohos.devicetype")
                        val harmonyVersion = readSystemProperty("hw_sc.build.platform.version")

                        // Any single source is enough: the brand equals harmony ignoring case, or
                        // either property is non-blank.
                        val harmonyIdentified =
                            resourceBrand.equals("harmony", ignoreCase = true) ||
                                ohosDeviceType.isNotBlank() ||
                                harmonyVersion.isNotBlank()
                        // BuildEx is only queried when the other sources found nothing
                        val buildOsBrand = if (!harmonyIdentified) readBuildOsBrand() else ""
                        val buildBrandHarmony = buildOsBrand.equals("harmony", ignoreCase = true)
                        val isHarmonyOS = harmonyIdentified || buildBrandHarmony
                        Log.i(
                            "PaidaDevice",
                            "model=${Build.MODEL}, resourceBrand=$resourceBrand, buildBrand=$buildOsBrand, ohosDeviceType=$ohosDeviceType, harmonyVersion=$harmonyVersion, isHarmonyOS=$isHarmonyOS",
                        )

                        runOnUiThread {
                            result.success(
                                mapOf(
                                    "model" to Build.MODEL,
                                    "config_os_brand" to resourceBrand,
                                    "ro.build.ohos.devicetype" to ohosDeviceType,
                                    "hw_sc.build.platform.version" to harmonyVersion,
                                    "BuildEx.getOsBrand" to buildOsBrand,
                                    "buildOsBrandRead" to !harmonyIdentified,
                                    "isHarmonyOS" to isHarmonyOS
                                )
                            )
                        }
                    } catch (error: Exception) {
                        // A getprop call that exits non-zero throws here too, so one failed
                        // property read fails the whole call.
                        Log.e("PaidaDevice", "Device system detection failed", error)
                        runOnUiThread {
                            result.error(
                                "device_detection_failed",
                                "无法读取设备系统信息",
                                error.toString()
                            )
                        }
                    }
                }.start()
            }
    }

    /**
     * Returns getprop's trimmed stdout, so a property that is unset comes back as an empty string
     * rather than an error.
     */
    private fun readSystemProperty(name: String): String {
        val process = ProcessBuilder("/system/bin/getprop", name).start()
        val value = process.inputStream.bufferedReader().use { it.readText().trim() }
        val error = process.errorStream.bufferedReader().use { it.readText().trim() }
        // Both streams are read to the end before waiting, and the exit code is checked only after
        // the process has finished.
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw IllegalStateException("Cannot read system property $name: $error")
        }
        return value
    }

    /**
     * Returns empty when the class or method is absent. Other reflection failures, such as an
     * exception thrown inside getOsBrand, propagate to the caller's catch.
     */
    private fun readBuildOsBrand(): String {
        return try {
            val buildEx = Class.forName("com.huawei.system.BuildEx")
            buildEx.getMethod("getOsBrand").invoke(null) as String
        } catch (_: ClassNotFoundException) {
            ""
        } catch (_: NoSuchMethodException) {
            ""
        }
    }
}
