// Stands in for the QuickSDK framework (com.quicksdk), which is not served here.
package com.quicksdk.utility;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    private final Map<String, String> values = new HashMap<>();

    public static AppConfig getInstance() {
        return instance;
    }

    public void setConfigValue(String key, String value) {
        values.put(key, value);
    }

    public String getConfigValue(String key) {
        return values.get(key);
    }
}
