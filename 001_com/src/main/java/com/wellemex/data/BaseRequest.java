/*
 * Base for request objects that turn their fields into a key-value parameter map.
 */
package com.wellemex.data;

import java.util.Map;

public abstract class BaseRequest {
    public abstract Map<String,String> getParamsMap();
}
