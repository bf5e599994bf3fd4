package app.livecamera.usage;

import android.os.Build;

public class PhoneBrandChecker {
    public static boolean isXiaomi() {
        return is("xiaomi") || is("redmi");
    }

    public static boolean isHuawei() {
        return is("huawei") || is("honor");
    }

    public static boolean isSamsung() {
        return is("samsung");
    }

    public static boolean isMeizu() {
        return is("meizu");
    }

    public static boolean isOppo() {
        return is("oppo");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isSmartisan() {
        return is("smartisan");
    }

    /**
     * True when the brand or the manufacturer is the given name, in any case.
     */
    private static boolean is(String name) {
        return name.equalsIgnoreCase(Build.BRAND) || name.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
