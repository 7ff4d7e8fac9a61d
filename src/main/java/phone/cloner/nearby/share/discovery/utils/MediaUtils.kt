/*
 * Builds lists of shareable items found on the device: launchable installed apps, plus videos,
 * photos, music and documents, each wrapped as a MediaModel with a localized category string, an
 * icon resource and a selected flag of false. Apps come from the package manager, videos and
 * photos from MediaFacer queries, music from a MediaStore audio cursor, and documents from a
 * recursive walk of external storage. The document walk shares state through mediaDocList:
 * fetchDocList resets it, and the recursive helpers only append to it. Those helpers therefore
 * depend on fetchDocList having run first.
 */
package phone.cloner.nearby.share.discovery.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.CodeBoy.MediaFacer.MediaFacer
import com.CodeBoy.MediaFacer.PictureGet
import com.CodeBoy.MediaFacer.VideoGet
import java.io.File
import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.models.Apps
import phone.cloner.nearby.share.discovery.models.MediaModel

class MediaUtils {

    /**
     * Accumulator for the document walk. It is null until fetchDocList first runs, and the walkers
     * dereference it with !!, so calling them before that throws a NullPointerException.
     */
    private var mediaDocList: ArrayList<MediaModel>? = null
    /**
     * Suffixes that getAllDocFiles passes to addDocsToList; endsWith matching is case-sensitive,
     * so "REPORT.XLS" does not match ".xls".
     */
    val EXCEL_FORMAT = arrayOf(".xls", ".xlsx")
    val WORD_FORMAT = arrayOf(".doc", ".docx")
    val POWERPOINT_FORMAT = arrayOf(".ppt", ".pptx")
    val TXT_FORMAT = arrayOf(".txt")
    val PDF_FORMAT = arrayOf(".pdf")

    /**
     * Returns one Apps entry for each installed application that has a launch intent, so packages
     * with no launcher entry are left out. Size, path and modified time are read from the file at
     * publicSourceDir.
     */
    fun fetchAppsList(context: Context): ArrayList<Apps> {
        val listPackage = ArrayList<Apps>()
        val packageManager = context.packageManager
        // Flags 0 asks for no extra metadata; a null result leaves the returned list empty.
        val listPackageInfo = packageManager?.getInstalledApplications(0)
        if (listPackageInfo != null) {
            for (app in listPackageInfo) {
                if (app.flags and ApplicationInfo.FLAG_SYSTEM == 1 || app.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                    if (packageManager?.getLaunchIntentForPackage(app.packageName) != null) {
                        // A package that disappears between the listing and this lookup makes
                        // getPackageInfo throw, and that exception leaves fetchAppsList.
                        val packageInfo = packageManager.getPackageInfo(app.packageName, 0)
                        // Size is File.length in bytes, which is 0 for an unreadable path; the
                        // last field is lastModified in milliseconds since the epoch, stored as a
                        // decimal string.
                        listPackage.add(
                            Apps(
                                app.loadLabel(packageManager).toString(),
                                app.packageName,
                                File(
                                    packageInfo.applicationInfo!!.publicSourceDir
                                ).length(),
                                File(
                                    packageInfo.applicationInfo!!.publicSourceDir
                                ).absolutePath,
                                false,
                                File(packageInfo.applicationInfo!!.publicSourceDir).lastModified()
                                    .toString()
                            )
                        )
                    }
                }
            }
        }
        return listPackage
    }

    /**
     * Any exception during the query or the mapping is printed, and the entries added before it
     * are returned, so a failure yields a partial or empty list rather than an error.
     */
    fun fetchVideoList(context: Context): ArrayList<MediaModel> {
        val videoList: ArrayList<MediaModel> = ArrayList()
        try {
            val allVideos = MediaFacer.withVideoContex(context)
                .getAllVideoContent(VideoGet.externalContentUri)
            // item!! throws on a null element; the catch below turns that into a list cut short at
            // that point.
            for (item in allVideos) {
                videoList.add(
                    MediaModel(
                        item!!.videoName,
                        item.path,
                        item.videoSize,
                        context.getString(R.string.videos),
                        R.mipmap.ic_launcher,
                        item.date_modified.toString(),
                        false
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return videoList
    }

    /**
     * Mirrors fetchVideoList for pictures, with the same partial-list behaviour on any exception.
     */
    fun fetchPhotoList(context: Context): ArrayList<MediaModel> {
        val imageList: ArrayList<MediaModel> = ArrayList()
        try {
            val allImages = MediaFacer.withPictureContex(context)
                .getAllPictureContents(PictureGet.externalContentUri)
            // Fields are copied as MediaFacer reports them; a null item ends the loop through the
            // catch, keeping earlier entries.
            for (item in allImages) {
                imageList.add(
                    MediaModel(
                        item!!.picturName,
                        item.picturePath,
                        item.pictureSize,
                        context.getString(R.string.photos),
                        R.mipmap.ic_launcher,
                        item.date_modified.toString(),
                        false
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imageList
    }

    /**
     * Lists audio files known to MediaStore, highest _ID first. Size and modified time are read
     * from the file on disk rather than from cursor columns.
     */
    fun fetchMusicList(context: Context): ArrayList<MediaModel> {
        val musicList: ArrayList<MediaModel> = ArrayList()
        val uri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val sortOrder = MediaStore.Audio.Media._ID + " DESC"
        val contentResolver = context.contentResolver
        // A null projection requests every column, and only DATA is read from each row.
        val cursor: Cursor? = contentResolver.query(uri, null, null, null, sortOrder)
        val songs = ArrayList<File>()
        // A null or empty cursor gives an empty list. Rows without a DATA path, or whose path no
        // longer exists on disk, are skipped, so stale MediaStore rows are not listed.
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                val absolutePath =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA))
                // A null DATA value skips this row instead of building a File from null.
                val song = File(absolutePath ?: continue)
                if (song.exists()) {
                    songs.add(song)
                }
            }
        }
        // Runs after the cursor pass, so songs keeps the _ID DESC order and only files confirmed
        // to exist are mapped.
        songs.forEach {
            musicList.add(
                MediaModel(
                    it.name,
                    it.absolutePath,
                    it.length(),
                    context.getString(R.string.music),
                    R.drawable.music,
                    it.lastModified().toString(),
                    false
                )
            )
        }
        // Closed once every row has been copied into songs.
        cursor?.close()
        return musicList
    }

    /**
     * Resets the accumulator before walking, so repeated calls return fresh results instead of
     * appending to earlier ones. The whole external storage tree is walked synchronously on the
     * caller's thread.
     */
    fun fetchDocList(context: Context): ArrayList<MediaModel> {
        mediaDocList = ArrayList()
        getDirFromRoot(Environment.getExternalStorageDirectory().absolutePath, context)
        return mediaDocList!!
    }

    // Recursively walks the given directory and collects document files
    fun getDirFromRoot(rootPath: String, context: Context) {
        // A path that does not exist adds nothing.
        val root = File(rootPath)
        if (root.exists()) {
            // An unreadable directory lists as null and adds nothing.
            val f = root.listFiles() ?: return
            // Each recursive call has its own try, so an exception inside a subdirectory is
            // printed there and the parent continues with its remaining entries.
            try {
                // File compares by path name, so entries are visited alphabetically. A
                // subdirectory's files are inserted at the point where that directory sorts among
                // its siblings.
                f.sort()
                for (file in f) {
                    // Depth-first: a directory's contents are appended before any later sibling is
                    // visited.
                    if (file.isDirectory) {
                        getDirFromRoot(file.toString(), context)
                        Log.d("TAG7", "getDirFromRoot: " + file.name)
                    } else {

                        // The suffix checks are independent ifs. No suffix in the set ends another
                        // one (for example, "a.docx" does not end with ".doc"), so each file is
                        // added at most once. All document kinds share the docs label and the
                        // generic file icon.
                        if (file.name.endsWith(".pdf")) {
                            mediaDocList!!.add(
                                MediaModel(
                                    file.name,
                                    file.absolutePath,
                                    file.length(),
                                    context.getString(R.string.docs),
                                    R.drawable.ic_baseline_insert_drive_file_24,
                                    file.lastModified().toString(),
                                    false
                                )
                            )
                        }
                        // Both the legacy and the XML Word extensions map to the same entry;
                        // matching is case-sensitive, so "Letter.DOC" is skipped.
                        if (file.name.endsWith(".docx")||file.name.endsWith(".doc")){
                            mediaDocList!!.add(
                                MediaModel(
                                    file.name,
                                    file.absolutePath,
                                    file.length(),
                                    context.getString(R.string.docs),
                                    R.drawable.ic_baseline_insert_drive_file_24,
                                    file.lastModified().toString(),
                                    false
                                )
                            )
                        }
                        // Spreadsheet files: ".xlsx" and ".xls" are tested separately, and at most
                        // one can match.
                        if (file.name.endsWith(".xlsx")||file.name.endsWith(".xls")){
                            mediaDocList!!.add(
                                MediaModel(
                                    file.name,
                                    file.absolutePath,
                                    file.length(),
                                    context.getString(R.string.docs),
                                    R.drawable.ic_baseline_insert_drive_file_24,
                                    file.lastModified().toString(),
                                    false
                                )
                            )
                        }
                        // Presentation files, with the same one-match-per-name rule as the other
                        // groups.
                        if (file.name.endsWith(".pptx")||file.name.endsWith(".ppt")){
                            mediaDocList!!.add(
                                MediaModel(
                                    file.name,
                                    file.absolutePath,
                                    file.length(),
                                    context.getString(R.string.docs),
                                    R.drawable.ic_baseline_insert_drive_file_24,
                                    file.lastModified().toString(),
                                    false
                                )
                            )
                        }
                        // Plain text files are listed like the other documents, with their size in
                        // bytes from File.length.
                        if (file.name.endsWith(".txt")){
                            mediaDocList!!.add(
                                MediaModel(
                                    file.name,
                                    file.absolutePath,
                                    file.length(),
                                    context.getString(R.string.docs),
                                    R.drawable.ic_baseline_insert_drive_file_24,
                                    file.lastModified().toString(),
                                    false
                                )
                            )
                        }
                        // Zip archives are also listed under the docs category with the same icon.
                        if (file.name.endsWith(".zip")){
                            mediaDocList!!.add(
                                MediaModel(
                                    file.name,
                                    file.absolutePath,
                                    file.length(),
                                    context.getString(R.string.docs),
                                    R.drawable.ic_baseline_insert_drive_file_24,
                                    file.lastModified().toString(),
                                    false
                                )
                            )
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * A walk like getDirFromRoot that tests suffixes from the format arrays through addDocsToList
     * and does not sort entries. Each file is offered to all eight suffixes, and at most one can
     * match.
     */
    private fun getAllDocFiles(externalStorageDirectory: File, context: Context) {
        try {
            // An unreadable directory lists as null, and the !! throws. The catch then ends this
            // directory's loop, so its remaining entries are skipped, while callers higher in the
            // recursion carry on.
            for (doc in externalStorageDirectory.listFiles()!!) {
                if (doc.isDirectory) {
                    getAllDocFiles(doc, context)
                } else {
                    for (format in EXCEL_FORMAT) {
                        addDocsToList(
                            doc,
                            format,
                            thumbnail = R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }

                    for (format in WORD_FORMAT) {
                        addDocsToList(
                            doc,
                            format,
                            thumbnail = R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }

                    for (format in POWERPOINT_FORMAT) {
                        addDocsToList(
                            doc,
                            format,
                            thumbnail = R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }

                    for (format in TXT_FORMAT) {
                        addDocsToList(
                            doc,
                            format,
                            thumbnail = R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }

                    for (format in PDF_FORMAT) {
                        addDocsToList(
                            doc,
                            format,
                            thumbnail = R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Appends a MediaModel only when the file is non-null and its name ends with the given suffix.
     * It requires mediaDocList to have been initialised by fetchDocList.
     */
    private fun addDocsToList(file: File?, fileExtension: String, thumbnail: Int, context: Context) {
        if (file != null && file.name.endsWith(fileExtension)) {
            mediaDocList!!.add(
                MediaModel(
                    file.name,
                    file.absolutePath,
                    file.length(),
                    context.getString(R.string.docs),
                    thumbnail,
                    file.lastModified().toString(),
                    false
                )
            )
        }
    }

}
