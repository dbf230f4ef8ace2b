/*
 * Decides whether the device runs HarmonyOS. Only devices whose manufacturer or brand is HUAWEI,
 * ignoring case, are examined further. For those, class lookups, system properties read through
 * reflection and build strings are tried in that order, and the first positive check ends the
 * search. The answer is stored in a static field on the first call, so later calls return it
 * without repeating the reflection.
 */
package com.cf40.research.android.util;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * HarmonyOS 系统检测工具类
 *
 */
public class HarmonyOSUtils {


    // 缓存检测结果，避免重复反射操作
    private static Boolean isHarmonyCache = null;

    /**
     * 检测当前设备是否运行 HarmonyOS 系统
     * @return 是 HarmonyOS 返回 true，否则返回 false
     */
    public static boolean isHarmonyOS() {
        // A null cache means not yet computed; Boolean is used instead of boolean so that a false
        // result is cached too.
        if (isHarmonyCache != null) {
            return isHarmonyCache;
        }

        boolean result = checkHarmonyOS();
        isHarmonyCache = result;
        return result;
    }

    /**
     * 实际检测逻辑
     */
    private static boolean checkHarmonyOS() {
        // 华为设备先初步筛选
        if (!isHuaweiDevice()) {
            // Non-Huawei devices return false before any reflection or property reads.
            return false;
        }

        // 通过系统类特征检测
        if (checkByHarmonyClasses()) {
            return true;
        }

        // 通过系统属性检测
        if (checkBySystemProperties()) {
            return true;
        }

        // 通过构建信息检测
        if (checkByBuildInfo()) {
            return true;
        }

        return false;
    }

    /**
     * 初步判断是否为华为设备
     */
    private static boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return "HUAWEI".equalsIgnoreCase(manufacturer) || "HUAWEI".equalsIgnoreCase(brand);
    }

    /**
     * 通过鸿蒙系统特有的类是否存在来判断
     */
    private static boolean checkByHarmonyClasses() {
        String[] harmonyClassNames = {
                "ohos.system.version.SystemVersion",
                "ohos.app.Context",
                "com.huawei.ohos.sdk.BuildConfig",
                "ohos.global.configuration.Configuration"
        };

        for (String className : harmonyClassNames) {
            try {
                Class.forName(className);
                // Class.forName succeeds only if the class can be loaded in this process, so one
                // hit among the four names is enough.
                return true; // 任意一个存在就认为是鸿蒙系统
            } catch (ClassNotFoundException e) {
                continue;
            }
        }

        return false;
    }

    /**
     * 通过系统属性来检测
     */
    private static boolean checkBySystemProperties() {
        String[] propertyNames = {
                "ro.build.version.baseos",
                "hw_sc.build.platform",
                "ro.build.hw_emui_api_level",
                "ro.config.hw_systemversion",
        };

        for (String prop : propertyNames) {
            String value = getSystemProperty(prop);
            if (value != null) {
                // Values are lowercased before matching, so the checks ignore case; a null value
                // from a failed property read is skipped.
                String lowerValue = value.toLowerCase();
                if (lowerValue.contains("harmony") ||
                        lowerValue.contains("ohos") ||
                        lowerValue.contains("openharmony")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 通过 Build 构建信息来检测
     */
    private static boolean checkByBuildInfo() {
        String displayId = Build.DISPLAY.toLowerCase();
        String fingerprint = Build.FINGERPRINT.toLowerCase();
        String incremental = Build.VERSION.INCREMENTAL.toLowerCase();

        // Plain substring matching on the lowercased strings, so either word appearing in any of
        // the three fields counts.
        return displayId.contains("harmony") ||
                displayId.contains("ohos") ||
                fingerprint.contains("harmony") ||
                fingerprint.contains("ohos") ||
                incremental.contains("harmony") ||
                incremental.contains("ohos");
    }

    /**
     * 通过反射读取系统属性
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // get is a static method, so the Class object passed as receiver is ignored. Any
            // reflection failure, such as the class being unavailable, returns null instead of
            // throwing.
            return (String) get.invoke(systemProperties, key);
        } catch (Exception e) {
            return null;
        }
    }

}
