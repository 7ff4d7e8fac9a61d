package phone.cloner.nearby.share.discovery

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.cloner.nearby.share.discovery.activities.MainActivity
import phone.cloner.nearby.share.discovery.activities.ReceiveDataActivity
import phone.cloner.nearby.share.discovery.fragments.HomeFragment
import phone.cloner.nearby.share.discovery.fragments.TabFragment
import phone.cloner.nearby.share.discovery.utils.SharedPreferenceUtils

/** Home's "new phone" and "old phone", with their permission and location checks. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var main: AppCompatActivity

    @Before
    fun home() {
        SharedPreferenceUtils.saveData(AppDriver.context, "isTerms", true)
        AppDriver.grantPermissions()
        AppDriver.setLocationEnabled(true)
        main = AppDriver.launch(Intent(AppDriver.context, MainActivity::class.java)) as AppCompatActivity
    }

    private fun shown(): Fragment? =
        (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    private fun tap(id: Int) {
        shown()!!.requireView().findViewById<View>(id).performClick()
        AppDriver.idleUntil { true }
    }

    @Test
    fun newPhoneOpensReceiveScreen() {
        tap(R.id.newPhone)
        AppDriver.next(main, ReceiveDataActivity::class.java)
        assertTrue(main.isFinishing)
    }

    @Test
    fun locationOffOffersSettingsOrCancel() {
        AppDriver.setLocationEnabled(false)
        tap(R.id.newPhone)
        assertEquals(main.getString(R.string.gps_network_not_enabled), AppDriver.latestDialog().message())
        AppDriver.tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)

        tap(R.id.oldPhone)
        AppDriver.tapDialog(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(AppDriver.latestDialog().isShowing)
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(shown() is HomeFragment)
    }

    @Test
    fun missingPermissionIsAskedForInsteadOfOpening() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        tap(R.id.oldPhone)
        assertNotNull(shadowOf(main).lastRequestedPermission)
        assertTrue(shown() is HomeFragment)
    }

    @Test
    fun oldPhoneOpensFiveTabsAndBackReturnsHomeThenExits() {
        tap(R.id.oldPhone)
        val tabFragment = shown() as TabFragment
        val tabs = tabFragment.requireView().findViewById<TabLayout>(R.id.tabs)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(listOf("Apps", "Docs", "Photos", "Music", "Videos"), titles)
        assertTrue((0 until tabs.tabCount).all { tabs.getTabAt(it)!!.icon != null })

        // Back is taken once a tab has loaded its list.
        AppDriver.idleUntil { tabFragment.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        main.onBackPressed()
        AppDriver.idleUntil { shown() is HomeFragment }
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
