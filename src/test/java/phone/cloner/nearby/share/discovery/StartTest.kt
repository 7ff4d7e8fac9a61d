package phone.cloner.nearby.share.discovery

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.cloner.nearby.share.discovery.activities.MainActivity
import phone.cloner.nearby.share.discovery.activities.SplashScreenActivity

/** The launcher's splash opens MainActivity after 4 s (of its last visit) and finishes; Back exits. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun started() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .map { it.component!!.className }.toList()

    @Test
    fun splashOpensMainAfterFourSecondsAndFinishes() {
        val context = AppDriver.context
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = AppDriver.launch(launch)
        assertTrue(splash is SplashScreenActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        AppDriver.launched.pause().resume() // the user leaves and comes back

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(splash.isFinishing)
        AppDriver.next(splash, MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(MainActivity::class.java.name in started())
    }

    @Test
    fun backOnSplashExitsAndNothingOpensAfter() {
        val splash = AppDriver.launch(Intent(AppDriver.context, SplashScreenActivity::class.java))
        splash.onBackPressed()
        assertTrue(splash.isFinishing)
        AppDriver.launched.pause().stop().destroy() // as Android ends a finished screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf<String>(), started())
    }
}
