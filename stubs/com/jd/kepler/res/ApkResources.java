// Stand-in for JD Kepler's bundled string resources.
package com.jd.kepler.res;

import java.util.Collections;
import java.util.Map;

public class ApkResources {
    private static final ApkResources INSTANCE = new ApkResources();
    private final Map<String, String> strings = Collections.singletonMap("kepler_check_net", "网络异常，请检查网络设置");

    public static ApkResources getSingleton() {
        return INSTANCE;
    }

    public String getString(String name) {
        String s = strings.get(name);
        return s != null ? s : name;
    }
}
