package phone.cloner.nearby.share.discovery

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import phone.cloner.nearby.share.discovery.activities.MainActivity
import phone.cloner.nearby.share.discovery.fragments.TabFragment
import phone.cloner.nearby.share.discovery.utils.SharedPreferenceUtils

/**
 * Home's "old phone" opens the tabs, which list the device's apps, documents, photos,
 * videos and music, select them for the send button and open them.
 */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    private val context = AppDriver.context
    private val packages get() = shadowOf(context.packageManager)
    private lateinit var activity: Activity
    private lateinit var tabs: TabFragment

    /** The device's MediaStore: rows for the files of each kind ("images", "video", "audio"). */
    class Media : ContentProvider() {
        val kinds = HashMap<String, List<File>>()
        /** Queries wait until it opens, so a tab can be caught while it is loading. */
        var gate = CountDownLatch(0)

        /** A kind missing from [kinds] gives null, as a resolver does when no provider answers. */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
            gate.await()
            val files = kinds[uri.pathSegments[1]] ?: return null
            val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.DATA, MediaColumns.SIZE, MediaColumns.DATE_MODIFIED)
            val rows = files.mapIndexed { i, f ->
                mapOf(MediaColumns._ID to i + 1, MediaColumns.DISPLAY_NAME to f.name, MediaColumns.DATA to f.path,
                    MediaColumns.SIZE to f.length(), MediaColumns.DATE_MODIFIED to f.lastModified() / 1000)
            }
            return MatrixCursor(columns).apply {
                (if (sort == "${MediaColumns._ID} DESC") rows.reversed() else rows).forEach { r -> addRow(columns.map { r[it] }) }
            }
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** FileProvider keeps an authority's roots for the whole process; Robolectric gives each test new storage. */
    @Before @After
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** A file of [size] bytes at [path] under external storage. */
    private fun file(path: String, size: Int) =
        File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    /** Installs [pkg] labelled [label] with its APK at [apk], with a launcher activity when [launcher]. */
    private fun install(pkg: String, label: String, apk: File, launcher: Boolean = true) {
        packages.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; publicSourceDir = apk.path }
        })
        if (launcher) ComponentName(pkg, "$pkg.Main").let {
            packages.addActivityIfNotPresent(it)
            packages.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private val noMedia = mapOf("images" to listOf<File>(), "video" to listOf(), "audio" to listOf())

    /** With [media] as the MediaStore, opens the tabs from Home's "old phone"; gives page [index] once loaded. */
    private fun openTab(index: Int, media: Map<String, List<File>> = noMedia): View {
        openTabs(media)
        return page(index)
    }

    private fun openTabs(media: Map<String, List<File>>, gate: CountDownLatch = CountDownLatch(0)) {
        Robolectric.buildContentProvider(Media::class.java).create(ProviderInfo().apply { authority = "media" }).get()
            .also { it.gate = gate }.kinds.putAll(media)
        SharedPreferenceUtils.saveData(context, "isTerms", true)
        AppDriver.grantPermissions()
        AppDriver.setLocationEnabled(true)
        activity = AppDriver.launch(Intent(context, MainActivity::class.java))
        activity.findViewById<View>(R.id.oldPhone).performClick()
        AppDriver.idleUntil { activity.findViewById<View>(R.id.viewpager) != null }
        findTabs()
    }

    private fun findTabs() {
        tabs = (activity as MainActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as TabFragment
    }

    private fun pageView(index: Int) = tabs.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:$index")!!.requireView()

    /** Page [index] once it has loaded. */
    private fun page(index: Int): View {
        val page = pageView(index)
        AppDriver.idleUntil { page.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return page
    }

    private fun rows(page: View) = page.findViewById<RecyclerView>(R.id.recyclerView).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /** Each row's name and size text. */
    private fun shown(page: View) =
        rows(page).map { "${it.findViewById<TextView>(R.id.row_title).text} ${it.findViewById<TextView>(R.id.videoduration).text}" }

    private fun box(page: View, row: Int) = rows(page)[row].findViewById<CheckBox>(R.id.checkBox1)

    /** Taps select-all (to check or clear) and waits for its loading dialog to close. */
    private fun selectAll(page: View) {
        page.findViewById<CheckBox>(R.id.selectAll).performClick()
        AppDriver.idleUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /** The selection holds exactly [paths]; the send button shows, with the count toast, only while it is not empty. */
    private fun expectSelection(vararg paths: String) {
        assertEquals(paths.toList(), tabs.senderModelList!!.map { it.path })
        assertEquals(if (paths.isEmpty()) View.GONE else View.VISIBLE, tabs.requireView().findViewById<View>(R.id.sendBtn).visibility)
        if (paths.isNotEmpty()) assertEquals("Selected file(s) are: ${paths.size}", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Checks and unchecks the first row; checks it again and selects all (no second entry for it),
     * unchecks it (still unchecked once the list is bound again), clears; rows follow.
     */
    private fun checkSelection(page: View, vararg paths: String) {
        box(page, 0).performClick()
        expectSelection(paths[0])
        box(page, 0).performClick()
        expectSelection()
        box(page, 0).performClick()
        selectAll(page)
        expectSelection(*paths)
        assertTrue(rows(page).all { it.findViewById<CheckBox>(R.id.checkBox1).isChecked })
        box(page, 0).performClick()
        page.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
        AppDriver.idleUntil { !page.findViewById<RecyclerView>(R.id.recyclerView).hasPendingAdapterUpdates() }
        assertFalse(box(page, 0).isChecked)
        expectSelection(*paths.drop(1).toTypedArray())
        selectAll(page)
        expectSelection()
        assertTrue(rows(page).none { it.findViewById<CheckBox>(R.id.checkBox1).isChecked })
    }

    /** Taps [row] and gives the intent it started. */
    private fun tap(page: View, row: Int): Intent {
        rows(page)[row].performClick()
        return shadowOf(activity).nextStartedActivity
    }

    /** [intent] lets a viewer read [file] through the app's FileProvider as [mime]. */
    private fun assertViews(intent: Intent, file: File, mime: String) {
        val relative = file.relativeTo(Environment.getExternalStorageDirectory()).path
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("content://${context.packageName}.provider/external_files/$relative"), intent.data)
        assertEquals(mime, intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun appsTabListsLaunchableAppsByNameSelectsAndOpensThem() {
        val apks = File(context.filesDir, "apks").apply { mkdirs() }
        val own = File(apks, "own.apk").apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        packages.getInternalMutablePackageInfo(context.packageName).applicationInfo!!.publicSourceDir = own.path
        val camera = File(apks, "camera.apk").apply { writeBytes(ByteArray(2048)) }
        val atlas = File(apks, "atlas.apk").apply { writeBytes(ByteArray(1536)) }
        install("com.example.camera", "Camera", camera)
        install("com.example.atlas", "Atlas", atlas)
        install("com.example.service", "Service", File(apks, "service.apk").apply { writeBytes(ByteArray(100)) }, launcher = false)

        val page = openTab(0)
        assertEquals(listOf("Atlas 1.5 KB", "Camera 2 KB", "Phone Clone 3 MB"), shown(page))
        checkSelection(page, atlas.path, camera.path, own.path)
        val launch = tap(page, 1)
        assertEquals(ComponentName("com.example.camera", "com.example.camera.Main"), launch.component)
        assertEquals(Intent.ACTION_MAIN, launch.action)
    }

    @Test
    fun docsTabListsDocumentsUnderStorageByNameSelectsAndOpensThem() {
        val report = file("Documents/report.pdf", 2048)
        val budget = file("budget.xlsx", 10)
        val notes = file("Download/old/notes.txt", 1536)
        val slides = file("slides.pptx", 10)
        file("photo.jpg", 10)

        val page = openTab(1)
        assertEquals(listOf("budget.xlsx 10 B", "notes.txt 1.5 KB", "report.pdf 2 KB", "slides.pptx 10 B"), shown(page))
        checkSelection(page, budget.path, notes.path, report.path, slides.path)
        assertViews(tap(page, 2), report, "application/pdf")
    }

    @Test
    fun photosAndVideosTabsListTheMediaStoreRowsSelectAndOpenThem() {
        val beach = file("DCIM/beach.jpg", 2048)
        val cat = file("Pictures/cat.png", 1536)
        val trip = file("Movies/trip.mp4", 3 * 1024 * 1024)
        val clip = file("DCIM/clip.mp4", 1024)
        val page = openTab(2, noMedia + ("images" to listOf(beach, cat)) + ("video" to listOf(trip, clip)))
        val videos = tabs.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:4")!!.requireView()
        AppDriver.idleUntil { videos.findViewById<View>(R.id.progressBar).visibility == View.GONE }

        assertEquals(listOf("beach.jpg 2 KB", "cat.png 1.5 KB"), shown(page))
        checkSelection(page, beach.path, cat.path)
        assertViews(tap(page, 1), cat, "image/png")
        assertEquals(listOf("trip.mp4 3 MB", "clip.mp4 1 KB"), shown(videos))
        checkSelection(videos, trip.path, clip.path)
        assertViews(tap(videos, 0), trip, "video/mp4")
    }

    @Test
    fun musicTabListsAudioRowsWhoseFilesExistNewestFirstSelectsAndOpensThem() {
        val first = file("Music/first.mp3", 2048)
        val gone = File(Environment.getExternalStorageDirectory(), "Music/gone.mp3")
        val last = file("Music/last.ogg", 1536)
        val page = openTab(3, noMedia + ("audio" to listOf(first, gone, last)))

        assertEquals(listOf("last.ogg 1.5 KB", "first.mp3 2 KB"), shown(page))
        checkSelection(page, last.path, first.path)
        assertViews(tap(page, 1), first, "audio/mpeg")
    }

    @Test
    fun musicTabWithNoAudioProviderShowsNothingFound() {
        val page = openTab(3, noMedia - "audio")
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.empty_text).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.recyclerView).visibility)
    }

    @Test
    fun appWhoseApkReadsZeroBytesShowsZeroBAndCanBeSelected() {
        val apk = File(context.filesDir, "missing.apk")
        install("com.example.blank", "Blank", apk)
        val page = openTab(0)
        assertEquals("Blank 0 B", shown(page)[0])
        box(page, 0).performClick()
        expectSelection(apk.path)
    }

    @Test
    fun tabsStillLoadingTakeSelectAllAndComeBackWhenTheScreenIsRecreated() {
        val song = file("Music/song.mp3", 10)
        val gate = CountDownLatch(1)
        val main = Thread.currentThread()
        val crashes = mutableListOf<Throwable>() // what a device would die of: exceptions of background work
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            openTabs(noMedia + ("audio" to listOf(song)), gate)
            for (loading in 2..4) pageView(loading).findViewById<CheckBox>(R.id.selectAll).performClick()
            AppDriver.launched.recreate()
            gate.countDown()
            activity = AppDriver.launched.get()
            findTabs()
            (0..4).forEach { page(it) }
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)
        val music = page(3)
        assertEquals(listOf("song.mp3 10 B"), shown(music))
        box(music, 0).performClick()
        expectSelection(song.path)
    }
}
