/*
 * Robolectric end-to-end tests of the file transfer screens. A receive screen and a send screen
 * run in one process and find each other through the in-process Nearby Connections stub. This lets
 * discovery, the confirmation dialogs, payloads and completion be driven from the main looper. The
 * Phones rule builds the screens and the sender's source files, and AppDriver idles until a
 * condition holds. The tests check what both ends show and which activities they start: together
 * the two ends start MainActivity and SuccessActivity, and only the send screen finishes.
 */
package phone.cloner.nearby.share.discovery

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import phone.cloner.nearby.share.discovery.activities.MainActivity
import phone.cloner.nearby.share.discovery.activities.SuccessActivity

/** A send and a receive screen in one process, joined by the Nearby stand-in. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    @get:Rule val phones = Phones()
    private val app = RuntimeEnvironment.getApplication()
    private val ends = setOf(MainActivity::class.java.name, SuccessActivity::class.java.name)

    /**
     * Drains Robolectric's record of started activities. Each nextStartedActivity call removes one
     * intent and null ends the sequence, so a later call sees only what started since.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()

    @Test
    fun filesMoveFromSenderToReceiverWhichOpensSuccess() {
        val receiver = phones.receiver()
        val sender = phones.sender("app.apk", "notes.txt")
        val dialogs = phones.connect(receiver, sender)
        // Takes the text after the last ": " of the first dialog as the token. The stub gives both
        // sides the same random token, so the second dialog must contain it.
        val code = dialogs.first.message().substringAfterLast(": ")
        assertTrue("receiver's dialog lacks the code $code: ${dialogs.second.message()}", code in dialogs.second.message())
        phones.accept(dialogs)

        // Each original is compared byte for byte with the file the receiver stored under the same
        // name.
        for (f in phones.files) assertArrayEquals(f.readBytes(), received(f.name).readBytes())
        for (side in listOf(sender, receiver)) {
            // Two files give two rows on each side, and every row's progress text must end at
            // "Completed!".
            assertEquals(listOf("Completed!", "Completed!"), side.rows().map { it.text(R.id.progressPercentage) })
        }
        assertEquals(ends, started().toSet())
        assertTrue(sender.isFinishing)
        assertFalse(receiver.isFinishing)
    }

    @Test
    fun bothEndsComeAlsoForMoreFilesThanTheListsShowAndTheSenderKeepsTheMainThreadFree() {
        val receiver = phones.receiver()
        // Sixty files are more than the lists show on screen, so rows that are never laid out must
        // still complete on both ends.
        val sender = phones.sender(*Array(60) { "$it.txt" })
        val dialogs = phones.connect(receiver, sender)
        // The clock brackets both accepts and one main-looper idle. The stub copies each file
        // inside sendPayload, so sending from the main thread would count against the 3 s bound.
        val start = System.currentTimeMillis()
        dialogs.toList().forEach { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle() // both connect, and the sender hands its 60 files on
        assertTrue(sender.text(R.id.searchDeviceName).startsWith("Connected"))
        val held = System.currentTimeMillis() - start
        assertTrue("the main thread was held $held ms", held < 3000)
        // Waits until all 60 received files exist before checking how each end finished.
        AppDriver.idleUntil { phones.files.all { received(it.name).exists() } }
        assertTrue("the send screen never returns home", sender.isFinishing)
        assertEquals(ends, started().toSet())
        assertFalse(receiver.isFinishing)
    }

    @Test
    fun openButtonInstallsAnApkAndOpensOtherFiles() {
        val (receiver, _) = phones.transfer("app.apk", "notes.txt")
        started()
        // Clicks each row's open button and keeps the intent it starts. Rows follow the order of
        // phones.files, which the zip below relies on.
        val opened = receiver.rows().map {
            val open = it.findViewById<View>(R.id.openBtn)
            assertEquals(View.VISIBLE, open.visibility)
            open.performClick()
            shadowOf(app).nextStartedActivity
        }
        // The .apk must open with the package-archive MIME type, which hands it to the installer;
        // the .txt file opens as text/plain.
        assertEquals(listOf("application/vnd.android.package-archive", "text/plain"), opened.map { it.type })
        for ((intent, file) in opened.zip(phones.files)) {
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The content URI must carry a read grant and yield the original bytes through the
            // app's ContentResolver.
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
        }
    }

    @Test
    fun aFileGoneBeforeTheConnectionIsSkippedAndTheOthersSent() {
        val receiver = phones.receiver()
        val sender = phones.sender("gone.txt", "kept.txt")
        // Deleted after the send screen took the list but before any connection, so the failure
        // only shows when sending starts.
        phones.files[0].delete()
        phones.connect(receiver, sender).toList().forEach { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        AppDriver.idleUntil { received("kept.txt").exists() }
        assertTrue(ShadowToast.showedToast("Could not read gone.txt"))
        assertArrayEquals(phones.files[1].readBytes(), received("kept.txt").readBytes())
    }

    @Test
    fun senderPausedWhileSearchingFindsNewReceiversAndEachOnlyOnce() {
        phones.receiver()
        val sender = phones.sender("a.txt")
        // Avatar counts of the sender's three slots, in the order the test expects them to fill: a
        // second receiver lands in layout3.
        val avatars = { listOf(R.id.layout1, R.id.layout3, R.id.layout2).map { sender.findViewById<RelativeLayout>(it).childCount } }
        AppDriver.idleUntil { avatars() == listOf(1, 0, 0) }
        // Pauses and resumes the sender while it searches. The new receiver must still be found,
        // and the first must not get a second avatar.
        phones.controllers.last().pause().resume()
        phones.receiver()
        AppDriver.idleUntil { avatars() != listOf(1, 0, 0) }
        assertEquals(listOf(1, 1, 0), avatars())
    }

    @Test
    fun receiveScreenLeftWhileConnectedHangsUpAndIsNotFoundAgain() {
        val (receiver, _) = phones.transfer("a.txt")
        receiver.onBackPressed()
        AppDriver.tapDialog(AlertDialog.BUTTON_POSITIVE)
        for (screen in phones.controllers.toList()) screen.pause().stop().destroy() // both screens end
        val next = phones.sender("b.txt")
        AppDriver.idleUntil { true }
        // A new sender must find nothing, so the receive screen that was left must no longer be
        // advertising.
        assertEquals(0, next.findViewById<RelativeLayout>(R.id.layout1).childCount)
    }

    @Test
    fun receiversNoRejectsOnBothSidesAndClosesTheReceiveScreen() {
        val receiver = phones.receiver()
        val sender = phones.sender("a.txt", "b.txt")
        val (sent, got) = phones.connect(receiver, sender)
        // The sender accepts and the receiver declines, so the stub reports a rejected connection
        // to both sides.
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        got.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppDriver.idleUntil { sender.text(R.id.searchDeviceName).endsWith("is rejected") }
        assertTrue(receiver.isFinishing)
        assertTrue(receiver.text(R.id.searchDeviceName).endsWith("is rejected"))
        // The send screen goes back from waiting to its main layout.
        assertEquals(View.VISIBLE, sender.findViewById<View>(R.id.mainLayout).visibility)
        assertEquals(View.GONE, sender.findViewById<View>(R.id.waitingLayout).visibility)
        assertFalse(received("a.txt").exists())
    }

    /**
     * Takes the app's real 50 s: an idle receive screen closes with its toast, one with a request stays.
     * asked starts first, so its wait ends first and it takes the sender's first avatar.
     */
    @Test
    fun receiveScreenWithoutARequestClosesAfterFiftySeconds() {
        val asked = phones.receiver()
        val start = System.currentTimeMillis()
        val idle = phones.receiver()
        phones.connect(asked, phones.sender("a.txt", "b.txt"))
        AppDriver.idleUntil(60) { idle.isFinishing }
        assertTrue(System.currentTimeMillis() - start >= 50_000)
        assertEquals("Connection Timed Out! Exiting..", ShadowToast.getTextOfLatestToast())
        // Exactly one toast appears, so the receive screen that got a request did not time out
        // too.
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(asked.isFinishing)
    }

    @Test
    fun backRestoresWifiOnlyIfTheScreenSwitchedItOnAndStopsAdvertising() {
        val wifi = app.getSystemService(WifiManager::class.java)
        // Wi-Fi starts off, so the receive screen has to switch it on.
        wifi.isWifiEnabled = false
        val receiver = phones.receiver()
        assertTrue(wifi.isWifiEnabled)
        val sender = phones.sender("a.txt", "b.txt")
        AppDriver.idleUntil { sender.findViewById<RelativeLayout>(R.id.layout1).childCount == 1 }
        receiver.onBackPressed()
        AppDriver.tapDialog(AlertDialog.BUTTON_POSITIVE)
        // Leaving restores the state the screen found, which here is off.
        assertFalse(wifi.isWifiEnabled)
        assertTrue(receiver.isFinishing)
        assertEquals(listOf(MainActivity::class.java.name), started())
        // The sender, which had found this receiver, must report that it went away.
        AppDriver.idleUntil { ShadowToast.showedToast("Connection to new phone is lost!") }

        // With Wi-Fi already on, leaving must not switch it off.
        wifi.isWifiEnabled = true
        phones.receiver().onBackPressed()
        AppDriver.tapDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(wifi.isWifiEnabled)
    }
}
