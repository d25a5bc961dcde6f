/*
 * Adds one new OaidSdkFlutterPlugin to each engine passed to registerWith, and adding it is what
 * attaches the plugin to that engine.
 */
package io.flutter.plugins;

import com.pelriza.oaid_sdk_flutter.OaidSdkFlutterPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with an engine. Flutter's tool normally generates this class.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new OaidSdkFlutterPlugin());
    }
}
