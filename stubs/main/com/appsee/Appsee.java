package com.appsee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Appsee analytics SDK, which no package registry serves. It records each call
 * with its arguments, one line a call, and prints that line.
 */
public class Appsee {

    private static final List<String> sCalls = new ArrayList<>();

    private static void record(String call, Object... args) {
        StringBuilder line = new StringBuilder("Appsee.").append(call).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String recorded = line.append(')').toString();
        sCalls.add(recorded);
        System.out.println(recorded);
    }

    /**
     * The calls received so far, oldest first.
     */
    public static List<String> getCalls() {
        return Collections.unmodifiableList(new ArrayList<>(sCalls));
    }

    public static void appendSDKType(String sdkType) {
        record("appendSDKType", sdkType);
    }

    public static void setSkipStartValidation(boolean skip) {
        record("setSkipStartValidation", skip);
    }

    public static void start(String apiKey) {
        record("start", apiKey);
    }

    public static void stop() {
        record("stop");
    }

    public static void stopAndUpload() {
        record("stopAndUpload");
    }

    public static void pause() {
        record("pause");
    }

    public static void resume() {
        record("resume");
    }

    public static void addEvent(String eventName) {
        record("addEvent", eventName);
    }

    /**
     * Properties are recorded in key order.
     */
    public static void addEvent(String eventName, Map<String, Object> properties) {
        record("addEvent", eventName, new TreeMap<>(properties));
    }

    public static void startScreen(String screenName) {
        record("startScreen", screenName);
    }

    public static void setUserId(String userId) {
        record("setUserId", userId);
    }

    /**
     * The accuracies are floats and are recorded with an f suffix.
     */
    public static void setLocation(double latitude, double longitude, float horizontalAccuracy, float verticalAccuracy) {
        record("setLocation", latitude, longitude, String.format(Locale.ENGLISH, "%sf", horizontalAccuracy),
                String.format(Locale.ENGLISH, "%sf", verticalAccuracy));
    }

    public static void setLocationDescription(String description) {
        record("setLocationDescription", description);
    }
}
