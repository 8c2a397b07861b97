/*
 * Chooses which CompatApi implementation create() returns from the platform SDK level: Api34Compat
 * at level 34 or higher, otherwise the base factory's choice. The level is read once, by
 * reflection, inside a nested holder class.
 */
package app.compat;

import app.compatapi.CompatApi;
import app.compatbase.BaseCompatFactory;
import app.compatimpl.Api34Compat;

import java.lang.reflect.Field;

public class CompatFactory extends BaseCompatFactory {
    private final boolean isSdkAtLeast(int level) {
        Integer which = SdkVersionHolder.sdkInt;
        // A null level becomes Integer.MAX_VALUE, so an unreadable level counts as new enough; a
        // level of 33 gives false.
        return ((which != null) ? which.intValue() : Integer.MAX_VALUE) >= level;
    }

    private static final class SdkVersionHolder {

        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();
        public static final Integer sdkInt;

        static {
            Integer sdk;
            Integer r = null;
            try {
                Class<?> version = Class.forName("android.os.Build$VERSION");
                Field sdkIntField = version.getField("SDK_INT");
                Object value = sdkIntField.get(null);
                sdk = (value instanceof Integer) ? (Integer) value : null;
            } catch (Throwable error) {
                sdk = null;
            }
            // Zero or negative values are treated the same as a failed read.
            r = ((sdk != null) && sdk > 0) ? sdk : null;
            sdkInt =  r;
        }

        SdkVersionHolder() {
            super();
        }
    }

    @Override
    public CompatApi create() {
        if (isSdkAtLeast(34)) {
            return new Api34Compat();
        }

        return super.create();
    }
}
