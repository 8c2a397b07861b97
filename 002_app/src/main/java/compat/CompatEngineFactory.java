/*
 * Chooses which Engine the controller builds: on SDK 34 or later, or when the SDK level cannot be
 * read, it returns a NewEngine, and otherwise it falls back to the base class's createClient.
 */
package compat;

import base.ControllerBase;

import engine.Engine;

import newengine.NewEngine;

public class CompatEngineFactory extends ControllerBase {

    private final boolean isSdkAtLeast(int minSdk) {
        Integer sdk = SdkVersionHolder.INSTANCE.getSdkInt();
        // A null level counts as new enough, so an unknown platform gets NewEngine.
        return sdk == null || sdk >= minSdk;
    }

    @Override
    public Engine createClient() {
        if (isSdkAtLeast(34)) {
            return new NewEngine();
        }
        return super.createClient();
    }

    // SDK_INT is read by reflection; null when unavailable or not positive
    private static final class SdkVersionHolder {
        /**
         * The holder is created the first time the nested class is used, so the reflective lookup
         * runs once.
         */
        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();
        private final Integer sdkInt;

        private SdkVersionHolder() {
            Integer detected = null;
            try {
                Class<?> buildVersion = Class.forName("android.os.Build$VERSION");
                Object sdkValue = buildVersion.getField("SDK_INT").get(null);
                if (sdkValue instanceof Integer) {
                    detected = (Integer) sdkValue;
                }
            } catch (Throwable ignored) {
                detected = null;
            }
            if (detected == null || detected <= 0) {
                detected = null;
            }
            sdkInt = detected;
        }

        public final Integer getSdkInt() {
            return sdkInt;
        }
    }
}
