package phone.cloner.nearby.share.discovery

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** Drives the app as Android would: starts the activities it asks for and runs its main looper. */
object AppDriver {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The controller of the activity [launch] started last, to pause, recreate or destroy it. */
    lateinit var launched: ActivityController<out Activity>

    /** Starts the activity that [intent] names, through its whole start-up. */
    fun launch(intent: Intent): Activity {
        // A device has a primary external volume; Robolectric lists none until one is added.
        ShadowEnvironment.addExternalDir("emulated")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).also { launched = it }.setup().get()
    }

    /** Starts the activity that [from] asked for last, checking that it is of [type]. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, was $intent", intent?.component?.className == type.name)
        return type.cast(launch(intent))!!
    }

    /** Runs the main looper as its clock moves on (and waits for background work) until [done], for at most [seconds]. */
    fun idleUntil(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            assertTrue("condition not met in $seconds s", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Grants every permission the manifest asks for, but all-files access. */
    fun grantPermissions() {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        val permissions = info.requestedPermissions!!.filter { it != Manifest.permission.MANAGE_EXTERNAL_STORAGE }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.toTypedArray())
    }

    fun setLocationEnabled(enabled: Boolean) {
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(enabled)
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the latest dialog's button ([AlertDialog.BUTTON_POSITIVE] or NEGATIVE) and runs the looper. */
    fun tapDialog(which: Int) {
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
