package phone.cloner.nearby.share.discovery

import android.app.Activity
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.cloner.nearby.share.discovery.activities.MainActivity
import phone.cloner.nearby.share.discovery.fragments.HomeFragment
import phone.cloner.nearby.share.discovery.utils.SharedPreferenceUtils

/** MainActivity shows Home, asks for missing permissions and for all-files access. */
@RunWith(RobolectricTestRunner::class)
class MainTest {

    @Before
    fun termsAccepted() {
        SharedPreferenceUtils.saveData(AppDriver.context, "isTerms", true)
    }

    private fun setAllFilesAccess(mode: Int) {
        val context = AppDriver.context
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)
    }

    @Test
    fun showsHomeAsksPermissionsAndAllFilesAccessUntilGranted() {
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT)
        val main = AppDriver.launch(Intent(AppDriver.context, MainActivity::class.java)) as AppCompatActivity
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertTrue(host.childFragmentManager.primaryNavigationFragment is HomeFragment)
        assertNotNull(shadowOf(main).lastRequestedPermission)

        val storageDialog = AppDriver.latestDialog()
        assertTrue(storageDialog.isShowing)
        AppDriver.tapDialog(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals("package:${main.packageName}", settings.intent.dataString)
        assertEquals(2296, settings.requestCode)

        // Back from the settings with access still missing: asked again.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertNotSame(storageDialog, AppDriver.latestDialog())
        val again = AppDriver.latestDialog()
        assertTrue(again.isShowing)

        // Back with access granted: not asked again.
        AppDriver.tapDialog(DialogInterface.BUTTON_POSITIVE)
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertSame(again, AppDriver.latestDialog())
        assertFalse(again.isShowing)
    }
}
