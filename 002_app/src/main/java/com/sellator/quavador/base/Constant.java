/*
 * Shared string constants: a download folder name, customer and product identifiers, config keys,
 * and broadcast action names.
 */
package com.sellator.quavador.base;

public class Constant {
    public static final String DOWNLOAD_DIR_IN_SDCARD = "Download";

    /**
     * These two are not final, so other code can reassign them at runtime; every other field here
     * is fixed.
     */
    public static String DEFAULT_CUSTOMER_ID = "000100";
    public static String PRODUCT_ID = "0008";

    public static final String APP_INSTALL_URL_CONFIG = "app.install.url.config";
    public static final String APP_INSTALL_KEYWORD = "app.install.keyword";

    /**
     * Both action names start with the app package name, which keeps them apart from other apps'
     * actions.
     */
    public static final String APP_INSTALL_ACTION = "com.sellator.quavador.action.app.install";
    public static final String BEHAVIOR_ACTION = "com.sellator.quavador.action.behavior";

    public static final String ASR_BEHAVIOR_AI_CATEGORY = "asr.behavior.ai.category";
    public static final String ASR_BEHAVIOR_AI_RESULT = "asr.behavior.ai.result";
}
