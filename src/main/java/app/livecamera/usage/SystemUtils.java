package app.livecamera.usage;

public class SystemUtils {
    /**
     * Usage access is read only to follow the Xiaomi camera, so only Xiaomi phones need it.
     */
    public static boolean requiresUsageAccess() {
        return PhoneBrandChecker.isXiaomi();
    }
}
