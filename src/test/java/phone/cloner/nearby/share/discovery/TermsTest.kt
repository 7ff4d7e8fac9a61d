/*
 * Robolectric tests of the first-run consent flow. With no stored "isTerms" flag, MainActivity
 * must finish and lead to TermsAndConditionActivity. Its accept button stores the flag and returns
 * to MainActivity only when every requested permission is granted. termsFromFirstRun is the shared
 * start of both tests. Each test sets the permission state before the click, because the click is
 * when the screen checks permissions.
 */
package phone.cloner.nearby.share.discovery

import android.Manifest
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.cloner.nearby.share.discovery.activities.MainActivity
import phone.cloner.nearby.share.discovery.activities.TermsAndConditionActivity
import phone.cloner.nearby.share.discovery.utils.SharedPreferenceUtils

/** Until "isTerms" is stored, MainActivity sends the user to the terms screen. */
@RunWith(RobolectricTestRunner::class)
class TermsTest {
    private val context = AppDriver.context

    /**
     * Checks that MainActivity finishes itself at once on a first run, then returns the terms
     * screen that follows it.
     */
    private fun termsFromFirstRun(): TermsAndConditionActivity {
        val main = AppDriver.launch(Intent(context, MainActivity::class.java))
        assertTrue(main.isFinishing)
        return AppDriver.next(main, TermsAndConditionActivity::class.java)
    }

    @Test
    fun acceptWithAllPermissionsStoresTermsAndOpensMain() {
        val terms = termsFromFirstRun()
        AppDriver.grantPermissions()
        terms.findViewById<Button>(R.id.acceptBtn).performClick()

        assertTrue(SharedPreferenceUtils.getBooleanData(context, "isTerms"))
        assertTrue(terms.isFinishing)
        val main = AppDriver.next(terms, MainActivity::class.java)
        assertFalse(main.isFinishing)
    }

    @Test
    fun acceptWithAPermissionMissingAsksForItAndStays() {
        val terms = termsFromFirstRun()
        AppDriver.grantPermissions()
        // Grants everything, then takes back fine location alone, so exactly one permission is
        // missing when accept is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        terms.findViewById<Button>(R.id.acceptBtn).performClick()

        val asked = shadowOf(terms).lastRequestedPermission
        assertNotNull(asked)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // A missing permission leaves the flag unset and the screen open, so the terms screen is
        // still what a new launch reaches.
        assertFalse(SharedPreferenceUtils.getBooleanData(context, "isTerms"))
        assertFalse(terms.isFinishing)
    }
}
