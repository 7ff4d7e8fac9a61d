package phone.cloner.nearby.share.discovery

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.cloner.nearby.share.discovery.activities.MainActivity
import phone.cloner.nearby.share.discovery.activities.SuccessActivity

/** Success waits 3 s, then Done goes to MainActivity; Back only closes it (back to the received files). */
@RunWith(RobolectricTestRunner::class)
class SuccessTest {
    private fun success() = AppDriver.launch(Intent(AppDriver.context, SuccessActivity::class.java))

    @Test
    fun doneAppearsAfterThreeSecondsAndGoesHomeWhileBackOnlyCloses() {
        val start = SystemClock.uptimeMillis() // starting the screen runs the clock a few ms on
        val success = success()
        val started = SystemClock.uptimeMillis()
        val done = success.findViewById<View>(R.id.doneBtn)
        val bar = success.findViewById<View>(R.id.progressBar)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 2999 - started))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(bar.visibility, done.visibility))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 3000 - SystemClock.uptimeMillis()))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(bar.visibility, done.visibility))
        done.performClick()
        assertTrue(success.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(success).nextStartedActivity.component!!.className)

        val other = success()
        assertFalse(other.isFinishing)
        other.onBackPressed()
        assertTrue(other.isFinishing)
        assertNull(shadowOf(other).nextStartedActivity)
    }
}
