package sdk.main.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about this app and device, reported to the backend and to in-app messages.
 */
class DeviceInfo {
    static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * The host app's version code.
     */
    static long getSdkVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException to the caller rather than returning a default.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists only from API 28; older devices give the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    static String getOS() {
        return "Android";
    }

    static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    static long getOSVersionCode() {
        return Build.VERSION.SDK_INT;
    }
}
