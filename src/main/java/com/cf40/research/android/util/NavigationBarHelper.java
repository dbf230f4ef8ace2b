/*
 * Decides whether the current Activity's window shows a navigation bar and how tall it is in
 * pixels, and also offers a status-bar height lookup and a gesture-navigation check.
 * hasNavigationBar tries vendor system properties, read through the reflective
 * SystemProperties.get, then window insets, and finally the gap between the real display size and
 * the app's display size. getNavigationBarHeight calls hasNavigationBar first and returns 0 when
 * it says no; otherwise it tries dimension resources, insets, size differences and a framework
 * resource in turn. Each step catches Exception and falls through to the next source, or to false
 * or 0, so no Exception escapes the public methods. The class keeps no state: each call reads
 * properties, insets and metrics again.
 */
package com.cf40.research.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.lang.reflect.Method;

/**
 * 导航栏判断+高度获取工具类
 * 核心方案：适配多厂商ROM（HyperOS/MIUI/鸿蒙）+ 新旧API兼容 + 双重判断逻辑
 * 包含华为NOVA 6 5G（WLZ-AN00）机型判断与手势导航检测
 */
public class NavigationBarHelper {
    // 日志TAG，便于问题排查
    private static final String TAG = "NavigationBarHelper";
    // HyperOS核心配置Key
    private static final String HYPEROS_NAV_BAR_KEY = "ro.miui.navigationbar";
    // 导航栏最小合法高度（阈值判断，过滤系统误差/缩放导致的无效尺寸）
    private static final int NAV_BAR_MIN_HEIGHT_DP = 45;
    // 华为NOVA 6 5G 机型标识（设备代号/型号匹配）
    private static final String HUAWEI_NOVA6_5G_MODEL = "WLZ-AN00";

    /**
     * 判断当前设备/窗口是否显示导航栏（实体/虚拟按键）
     * 优先级：HyperOS → MIUI → 新版API → 尺寸差兜底
     */
    public static boolean hasNavigationBar(Activity activity) {
        // isHyperOS is tested before isMIUI because isHyperOS also requires the MIUI version
        // property, so any device that passes isHyperOS would pass isMIUI as well. Both vendor
        // branches return their answer directly, so the inset and display checks below never run
        // on those devices.
        try {
            // 1. 优先处理HyperOS
            if (isHyperOS()) {
                boolean hasNavBar = hasNavBarInHyperOS(activity);
                Log.d(TAG, "HyperOS判断结果：" + hasNavBar);
                return hasNavBar;
            }

            // 2. 传统MIUI（非HyperOS）
            if (isMIUI()) {
                boolean hasNavBar = hasNavBarInLegacyMIUI(activity);
                Log.d(TAG, "传统MIUI判断结果：" + hasNavBar);
                return hasNavBar;
            }

            // 3. Android 11+ 优先使用WindowMetrics（API 30+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only a positive result short-circuits here. A false falls through to the insets
                // check and then to the size-difference check, and either of those can still
                // return true.
                if (hasNavBarByWindowMetrics(activity)) return true;
            }

            // 4. Android 6.0+ 使用WindowInsets判断（API 23+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasNavBarByWindowInsets(activity)) return true;
            }

            // 5. 其他机型兜底：尺寸差判断
            return hasNavBarByDisplayOptimized(activity);

        } catch (Exception e) {
            // 全局异常兜底，返回false（默认无导航栏）
            Log.e(TAG, "判断导航栏状态时发生异常，兜底返回false", e);
            // A failure anywhere outside the helpers' own catches is reported as "no navigation
            // bar".
            return false;
        }
    }

    /**
     * 获取当前导航栏高度（px），无导航栏返回0
     * 优先级：HyperOS适配 → WindowMetrics → WindowInsets → 资源方案
     */
    public static int getNavigationBarHeight(Activity activity) {
        // The detection order and the height order differ. There is no height step specific to
        // isMIUI, so those devices go straight to the WindowMetrics, insets and resource steps.
        try {
            // 第一步：先判断是否有导航栏，无则直接返回0
            if (!hasNavigationBar(activity)) {
                return 0;
            }

            // 1. 第一优先级：HyperOS专属
            if (isHyperOS()) {
                int navBarHeight = getNavBarHeightForHyperOS(activity);
                // A result of 0 or less is treated as "unknown" and falls through to the generic
                // API steps rather than being returned.
                if (navBarHeight > 0) {
                    return navBarHeight;
                }
            }

            // 2. 第二优先级：Android 11+ WindowMetrics
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // This reads only the bottom inset. A bar that the system reports on a side edge
                // gives a bottom of 0, which falls through to the next step.
                int navBarHeight = getNavBarHeightByWindowMetrics(activity);
                if (navBarHeight > 0) {
                    return navBarHeight;
                }
            }

            // 3. 第三优先级：Android 6.0+ WindowInsets
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This reads the raw stable bottom inset with no dp threshold. The detection
                // method compares the same inset against a 45dp minimum.
                int navBarHeight = getNavBarHeightByWindowInsets(activity);
                if (navBarHeight > 0) {
                    return navBarHeight;
                }
            }

            // 4. 最终兜底：资源方案
            return getNavBarHeightByResource(activity);

        } catch (Exception e) {
            Log.e(TAG, "获取导航栏高度异常，返回0", e);
            return 0;
        }
    }

    // ===================== HyperOS专属核心方法 =====================
    /**
     * 判断设备是否为HyperOS系统（基于系统属性）
     */
    private static boolean isHyperOS() {
        try {
            // HyperOS版本属性
            String hyperOsVersion = SystemProperties.get("ro.build.version.hyperos");
            // 补充判断：同时需要存在MIUI版本属性
            String miuiVersion = SystemProperties.get("ro.miui.ui.version.name");
            // Both properties must be non-blank. For example, if the first property is empty and
            // the version name is present, the result is false, and hasNavigationBar then takes
            // the isMIUI branch.
            return !isEmpty(hyperOsVersion) && !isEmpty(miuiVersion);
        } catch (Exception e) {
            Log.w(TAG, "判断HyperOS失败，返回false", e);
            return false;
        }
    }

    /**
     * HyperOS专属导航栏判断
     */
    private static boolean hasNavBarInHyperOS(Activity activity) {
        try {
            // 1. 优先读取HyperOS导航栏配置Key
            String navBarConfig = SystemProperties.get(HYPEROS_NAV_BAR_KEY);
            // Only the exact strings "1" and "0" decide the result. Any other value, including ""
            // when the property is missing or reflection fails, moves on to the next key.
            if ("1".equals(navBarConfig)) {
                return true;
            } else if ("0".equals(navBarConfig)) {
                return false;
            }

            // 2. 补充老机型判断（qemu.hw.mainkeys）
            String legacyConfig = SystemProperties.get("qemu.hw.mainkeys");
            // The meaning of qemu.hw.mainkeys is the reverse of the first key: "1" means hardware
            // keys, so the result is false.
            if ("1".equals(legacyConfig)) {
                return false; // 有实体按键，无导航栏
            } else if ("0".equals(legacyConfig)) {
                return true; // 显示导航栏
            }

            // 3. 配置均无时，用尺寸差兜底
            boolean hasNavBar = hasNavBarByDisplayOptimized(activity);
            Log.d(TAG, "HyperOS尺寸差判断结果：" + hasNavBar);
            return hasNavBar;

        } catch (Exception e) {
            Log.e(TAG, "HyperOS判断异常，走尺寸差兜底", e);
            // Even if property reading throws, the decision is still made from display sizes. That
            // helper catches its own errors and returns false on failure.
            return hasNavBarByDisplayOptimized(activity);
        }
    }

    /**
     * HyperOS专属导航栏高度获取（资源方案，尺寸差兜底）
     */
    private static int getNavBarHeightForHyperOS(Activity activity) {
        try {
            Resources resources = activity.getResources();
            // 多种资源名称，依次尝试
            String[] resNames = {"navigation_bar_height", "miui_navigation_bar_height",
                    "hyperos_navigation_bar_height", "system_navigation_bar_height"};

            // Each name is looked up in the framework package first and then in
            // com.android.systemui. The first name that resolves returns its size, even if that
            // size is 0, so later names are not tried; a 0 then makes getNavigationBarHeight fall
            // through to the generic steps.
            for (String resName : resNames) {
                int resId = resources.getIdentifier(resName, "dimen", "android");
                if (resId <= 0) {
                    resId = resources.getIdentifier(resName, "dimen", "com.android.systemui");
                }
                if (resId > 0) {
                    // getDimensionPixelSize converts the resource to pixels for the current
                    // density, so a dp-defined value scales with the screen.
                    int height = resources.getDimensionPixelSize(resId);
                    Log.d(TAG, "HyperOS导航栏高度(" + resName + "): " + height + "px");
                    return height;
                }
            }
            // 资源获取失败，走尺寸差兜底
            return getNavBarHeightByDisplay(activity);
        } catch (Exception e) {
            Log.e(TAG, "HyperOS获取高度失败，走尺寸差兜底", e);
            return getNavBarHeightByDisplay(activity);
        }
    }
    // ===================== 通用API 23+ 方法（兼容无HyperOS机型） =====================
    /**
     * 判断是否为华为NOVA 6 5G（WLZ-AN00）
     */
    private static boolean isHuaWeiNova65G(Context context) {
        try {
            // 获取设备型号（Build.MODEL 和 Build.DEVICE 双重匹配）
            String deviceModel = Build.MODEL.trim();
            String deviceCode = Build.DEVICE.trim();
            Log.d(TAG, "设备型号：" + deviceModel + "，设备标识：" + deviceCode);

            // 核心判断：型号匹配WLZ-AN00
            return HUAWEI_NOVA6_5G_MODEL.equalsIgnoreCase(deviceModel)
                    || HUAWEI_NOVA6_5G_MODEL.equalsIgnoreCase(deviceCode);
        } catch (Exception e) {
            Log.e(TAG, "判断WLZ-AN00机型失败，返回false", e);
            return false;
        }
    }

    /**
     * 判断华为WLZ-AN00是否开启手势导航
     * 依次检查系统设置与华为导航服务，均无法确定时默认返回true
     */
    private static boolean isHarmonyOSGestureNavigationEnabledForWLZAN00(Context context) {
        try {
            // 华为手势导航相关的系统设置Key
            String[] hwGestureKeys = {
                    "navigationbar_is_min",      // 值=1 为手势
                    "navigation_mode",           // 值=2 为手势
                    "hw_navigation_bar_show",    // 值=0 为手势
                    "sys.hw.navigation.type"     // 值=1 为手势
            };

            // Keys are checked in order, and the first key that meets its gesture condition
            // returns true. A key that is present but holds a non-gesture value does not return
            // false: the loop simply goes on. Only SettingNotFoundException is skipped per key;
            // any other exception jumps to the outer catch.
            for (String key : hwGestureKeys) {
                try {
                    int value = Settings.System.getInt(context.getContentResolver(), key);
                    Log.d(TAG, "WLZ-AN00 鸿蒙设置 " + key + " = " + value);

                    // 手势导航判定条件
                    if (key.equals("navigationbar_is_min") && value == 1) return true;
                    if (key.equals("navigation_mode") && value == 2) return true;
                    if (key.equals("hw_navigation_bar_show") && value == 0) return true;
                    if (key.equals("sys.hw.navigation.type") && value == 1) return true;
                } catch (Settings.SettingNotFoundException e) {
                    // 配置项不存在，继续检测下一个
                }
            }

            // 华为导航服务兜底（反射，避免硬依赖）
            try {
                // This is a static reflective call with a null receiver. The result is cast to
                // Boolean and unboxed, so a null return throws, is caught and logged below, and
                // leads to the default true.
                Class<?> navManager = Class.forName("com.huawei.android.view.HwNavigationManager");
                Method getGesture = navManager.getMethod("isGestureNavigationEnabled", Context.class);
                boolean result = (Boolean) getGesture.invoke(null, context);
                Log.d(TAG, "WLZ-AN00 反射鸿蒙服务判断手势模式：" + result);
                return result;
            } catch (Exception e) {
                Log.w(TAG, "反射鸿蒙导航服务失败", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "WLZ-AN00 手势检测失败，默认返回true", e);
        }
        // 无法确定时默认视为手势导航
        return true;
    }

    /**
     * Android 11+ WindowMetrics方案（API 30+）
     */
    private static boolean hasNavBarByWindowMetrics(Activity activity) {
        try {
            // getCurrentWindowMetrics needs API 30. The caller only reaches this method behind an
            // SDK_INT >= R check.
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets insets = metrics.getWindowInsets();
            if (insets == null) return false;

            // 用Insets判断导航栏底部区域
            Insets navInsets = insets.getInsets(WindowInsets.Type.navigationBars());
            int navBarBottom = navInsets.bottom;
            Log.d(TAG, "WindowMetrics 导航栏bottom值：" + navBarBottom);
            // Any positive bottom inset counts. Unlike the insets and size-difference checks, no
            // 45dp threshold is applied here.
            return navBarBottom > 0;
        } catch (Exception e) {
            Log.e(TAG, "WindowMetrics检查失败，返回false", e);
            return false;
        }
    }

    /**
     * WindowInsets方案（API 23+）
     */
    private static boolean hasNavBarByWindowInsets(Activity activity) {
        try {
            View decorView = activity.getWindow().getDecorView();
            // getRootWindowInsets returns null while the view is not attached to a window. An
            // early call therefore gives false, and hasNavigationBar falls through to the
            // size-difference check.
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets == null) return false;

            // 底部稳定边距（不含软键盘）需超过最小阈值才视为导航栏
            int systemWindowInsetBottom = insets.getStableInsetBottom();
            // The cast truncates. At density 2.75, 45 × 2.75 = 123.75 becomes 123, so an inset of
            // 126px passes while exactly 123px does not, because the comparison is strict.
            int minThreshold = (int) (NAV_BAR_MIN_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
            Log.d(TAG, "WindowInsets 系统底距：" + systemWindowInsetBottom + "px，阈值：" + minThreshold + "px");
            return systemWindowInsetBottom > minThreshold;
        } catch (Exception e) {
            Log.e(TAG, "WindowInsets检查失败，返回false", e);
            return false;
        }
    }

    /**
     * 尺寸差判断
     * 增加最小阈值判断，过滤系统误差/缩放导致的无效尺寸
     */
    private static boolean hasNavBarByDisplayOptimized(Activity activity) {
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics gives the full display size, while getMetrics gives the area
            // available to the app. The difference between the two is taken as the space the bar
            // occupies.
            display.getRealMetrics(realMetrics); // 物理屏幕原始尺寸
            display.getMetrics(displayMetrics);  // 应用可见区域尺寸（扣除导航栏）

            // 最小导航栏阈值（dp转px）
            int minNavHeight = (int) (NAV_BAR_MIN_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);

            // Example in portrait at density 2.75: a real height of 2400 and an app height of 2268
            // give a difference of 132. That exceeds the threshold of 123, so the result is true.
            int heightDiff = realMetrics.heightPixels - displayMetrics.heightPixels;
            int widthDiff = realMetrics.widthPixels - displayMetrics.widthPixels;
            int currentOrientation = activity.getResources().getConfiguration().orientation;

            // 横竖屏适配，尺寸差需超过阈值
            boolean hasNavBar;
            // Only landscape compares widths. Portrait and any other orientation value compare
            // heights.
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                hasNavBar = widthDiff > minNavHeight;
                Log.d(TAG, "横屏-宽度差：" + widthDiff + "px，阈值：" + minNavHeight + "px → " + hasNavBar);
            } else {
                hasNavBar = heightDiff > minNavHeight;
                Log.d(TAG, "竖屏-高度差：" + heightDiff + "px，阈值：" + minNavHeight + "px → " + hasNavBar);
            }
            return hasNavBar;
        } catch (Exception e) {
            Log.e(TAG, "显示区域判断失败，返回false", e);
            return false;
        }
    }

    /**
     * 尺寸差高度获取（兜底）
     */
    private static int getNavBarHeightByDisplay(Activity activity) {
        try {
            Window window = activity.getWindow();
            Display display = window.getWindowManager().getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            display.getMetrics(displayMetrics);

            int currentOrientation = activity.getResources().getConfiguration().orientation;
            // Here only portrait compares heights, and every other orientation value uses the
            // width difference. That is the reverse of the default case in
            // hasNavBarByDisplayOptimized.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                int height = realMetrics.heightPixels - displayMetrics.heightPixels;
                Log.d(TAG, "竖屏计算高度: " + height + "px");
                // The difference is clamped, so a negative result becomes 0 and makes
                // getNavigationBarHeight treat it as "no height".
                return Math.max(0, height); // 确保返回非负数
            } else {
                int width = realMetrics.widthPixels - displayMetrics.widthPixels;
                Log.d(TAG, "横屏计算高度: " + width + "px");
                return Math.max(0, width);
            }
        } catch (Exception e) {
            Log.e(TAG, "显示区域计算高度失败，返回0", e);
            return 0;
        }
    }

    /**
     * Android 11+ WindowMetrics获取高度（API 30+）
     */
    private static int getNavBarHeightByWindowMetrics(Activity activity) {
        try {
            // 获取 WindowManager
            WindowManager windowManager = activity.getWindowManager();
            // Each null guard returns 0, which the caller treats as "try the next source".
            if (windowManager == null) return 0;

            // 获取当前窗口指标
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            if (metrics == null) return 0;

            // 获取 WindowInsets 并提取导航栏高度
            WindowInsets insets = metrics.getWindowInsets();
            if (insets != null) {
                // 从 Insets 中获取导航栏的 bottom 值（即高度）
                Insets navInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                // The bottom inset is returned even when it is 0, and the caller then falls
                // through to the next step.
                return navInsets.bottom;
            }
        } catch (Exception e) {
            Log.e(TAG, "WindowMetrics获取高度失败，返回0", e);
        }
        return 0;
    }
    /**
     * WindowInsets获取高度（API 23+）
     */
    private static int getNavBarHeightByWindowInsets(Activity activity) {
            // 确保只在 Android 6.0 (API 23) 及以上版本调用该方法
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return 0; // 如果 API < 23，直接返回 0
            }

            // A null or finishing activity yields 0 before any window access.
            try {
                // 确保传入的 activity 不为空且未结束
                if (activity == null || activity.isFinishing()) return 0;

                // 获取 Window 和 DecorView
                Window window = activity.getWindow();
                if (window == null) return 0;

                View decorView = window.getDecorView();
                if (decorView == null) return 0;

                // 获取 rootWindowInsets（API 23+）
                WindowInsets insets = decorView.getRootWindowInsets();
                // If the insets are null, for example because the decor view is not attached yet,
                // control reaches the final return 0.
                if (insets != null) {
                    // 返回底部稳定边距（不含软键盘）作为导航栏高度
                    return insets.getStableInsetBottom();
                }
            } catch (Exception e) {
                Log.e(TAG, "WindowInsets获取高度失败，返回0", e);
                return 0;
            }

            return 0; // 无法获取 WindowInsets 时返回 0
    }

    /**
     *  资源方案
     */
    private static int getNavBarHeightByResource(Activity activity) {
        try {
            Resources resources = activity.getResources();

            // Only the framework package is searched here. The value is the configured dimension,
            // read regardless of whether a bar is currently drawn; detection has already been done
            // by the caller.
            int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resId > 0) {
                return resources.getDimensionPixelSize(resId);
            }
        } catch (Exception e) {
            Log.e(TAG, "资源获取导航栏高度失败，返回0", e);
        }
        return 0;
    }

    // ===================== 传统MIUI兜底方法（无HyperOS机型） =====================
    /**
     * 判断设备是否为MIUI系统
     */
    private static boolean isMIUI() {
        try {
            String miuiVersion = SystemProperties.get("ro.miui.ui.version.name");
            // Any non-blank version name counts as isMIUI, which is why isHyperOS must be tested
            // first.
            return !isEmpty(miuiVersion);
        } catch (Exception e) {
            Log.w(TAG, "判断MIUI失败，返回false", e);
            return false;
        }
    }

    /**
     * 传统MIUI导航栏判断
     */
    private static boolean hasNavBarInLegacyMIUI(Activity activity) {
        try {
            // 传统MIUI的qemu.hw.mainkeys配置
            String legacyConfig = SystemProperties.get("qemu.hw.mainkeys");
            // Only "1" and "0" decide the result. Any other value, including the "" that
            // SystemProperties.get returns on a missing key or a failed lookup, moves on to the
            // next check.
            if ("1".equals(legacyConfig)) {
                return false; // 隐藏导航栏
            } else if ("0".equals(legacyConfig)) {
                return true; // 显示导航栏
            }

            // 老MIUI补充判断：虚拟导航键属性
            String softNavKey = SystemProperties.get("ro.miui.softnav");
            // Only "1" gives true. A "0" or missing value does not mean "no bar"; it falls through
            // to the size-difference check.
            if ("1".equals(softNavKey)) {
                return true; // 虚拟导航键也算导航栏存在
            }

            // 配置均无时，走尺寸差兜底
            return hasNavBarByDisplayOptimized(activity);
        } catch (Exception e) {
            Log.e(TAG, "MIUI判断失败，走尺寸差兜底", e);
            return hasNavBarByDisplayOptimized(activity);
        }
    }

    // ===================== 通用工具方法 =====================
    /**
     * 反射 SystemProperties 的内部类（封装异常，便于全局使用）
     */
    private static class SystemProperties {
        // 获取系统属性，失败或为null时返回空字符串
        public static String get(String key) {
            try {
                // The reflective lookup runs on every call with no caching, so each property read
                // repeats the Class.forName and getMethod work. get(String) is static and is
                // invoked with a null receiver.
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method getMethod = systemProperties.getMethod("get", String.class);
                String value = (String) getMethod.invoke(null, key);
                // 日志打印读取结果（排查问题）
                Log.d(TAG, "SystemProperties.get(" + key + ") = " + (isEmpty(value) ? "空" : value));
                // Both a null value and a reflection failure become "", so callers cannot tell a
                // missing property from a failed read. All callers only compare against "1" or
                // "0", or test for blank.
                return value != null ? value : "";
            } catch (Exception e) {
                Log.e(TAG, "反射获取SystemProperties失败（key=" + key + "）", e);
                return "";
            }
        }
    }

    /**
     * 字符串空值判断（统一逻辑，避免空指针）
     */
    private static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty, so "  " returns true, the same as null.
        return str == null || str.trim().isEmpty();
    }

    /**
     * 获取状态栏高度（px）
     */
    public static int getStatusBarHeight(Context context) {
        try {
            Resources resources = context.getResources();
            // The value comes from the framework dimension resource, not from live insets. If no
            // such resource exists, control reaches the final return 0.
            int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                return resources.getDimensionPixelSize(resId);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取状态栏高度失败，返回0", e);
        }
        return 0; // 获取失败返回0
    }

    /**
     * 通用手势导航检测
     * 先检查系统级强制手势开关，再读取Android标准导航模式配置
     */
    public static boolean isGestureNavigationEnabled(Context context) {
        // Settings.Global.getInt with a default of 0 never throws for a missing key, so an absent
        // force_fsg_nav_bar simply moves on to the resource check.
        try {
            // 1. 系统级强制手势导航开关（部分机型支持，不存在时视为0）
            int forceFsg = Settings.Global.getInt(context.getContentResolver(),
                    "force_fsg_nav_bar", 0);
            if (forceFsg == 1) {
                return true;
            }

            // 2. 获取Android标准手势模式配置（通用）
            int resId = context.getResources().getIdentifier(
                    "config_navBarInteractionMode", "integer", "android");
            if (resId <= 0) {
                // 无该配置项，默认是实体/虚拟导航键
                return false;
            }

            // The value is read from the framework's resource config, not from a user setting. Any
            // value other than 2 gives false.
            int navMode = context.getResources().getInteger(resId);
            // 0=3按钮导航, 1=2按钮导航, 2=手势导航
            return navMode == 2;
        } catch (Exception e) {
            Log.e(TAG, "通用手势检测失败，返回false", e);
            return false;
        }
    }
}
