/*
 * Stand-in for the app-usage library's UsageUtils (not served here): an installed app's icon from
 * the running application's PackageManager, or the fallback drawable when it has none.
 */
package bot.box.appusage.utils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class UsageUtils {
    private UsageUtils() {
    }

    public static Drawable parsePackageIcon(String packageName, int fallbackRes) {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
        try {
            return application.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return ContextCompat.getDrawable(application, fallbackRes);
        }
    }
}
