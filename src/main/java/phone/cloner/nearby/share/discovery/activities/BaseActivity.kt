/*
 * Shared base for the app's activities: it forces light mode and fetches ad settings on creation,
 * then offers helpers that subclasses call for a blocking progress dialog, toasts, opening a file
 * or APK through a content URI, launching another installed app and driving the Ads library. The
 * only state kept is the progress dialog: showDialog builds and stores it, and hideDialog acts on
 * whatever the latest call stored. Every ad helper except adEmpty wraps its library call in
 * try/catch, so ad failures are printed instead of thrown.
 */
package phone.cloner.nearby.share.discovery.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider

import com.example.allnetworkads.Ads
import com.example.allnetworkads.admob.ENUMS
import com.example.allnetworkads.adslib.LiveAds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView

import java.io.File

import phone.cloner.nearby.share.discovery.R

open class BaseActivity : AppCompatActivity() {
    /**
     * Null until the first showDialog call, so hideDialog before then does nothing.
     */
    private var dialog: AlertDialog? = null

    companion object {
        const val TAG = "PhoneClone"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies app-wide and runs on every activity creation, so the app renders with the day
        // theme whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Any exception from fetching the ad configuration is swallowed, so it cannot stop the
        // activity from starting.
        try {
            LiveAds.getLiveAds(this, packageName)
        } catch (_: Exception) {
        }
    }


    fun showDialog(message: String) {
        // Each call builds a fresh dialog and replaces the stored one, so hideDialog only reaches
        // the most recent.
        dialog = setProgressDialog(message)
        dialog!!.setCancelable(false)
        dialog!!.show()
    }

    fun hideDialog() {
        if (dialog?.isShowing == true) dialog?.dismiss()
    }

    private fun setProgressDialog(message: String): AlertDialog {
        val builder = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogTheme)
        builder.setCancelable(false)
        // Inflated with a null parent because the dialog supplies the container; the layout must
        // hold a MaterialTextView with id dialogText for the next lines to work.
        val cardDialog: View = layoutInflater.inflate(R.layout.layout_loading_dialog, null)
        builder.setView(cardDialog)
        cardDialog.findViewById<MaterialTextView>(R.id.dialogText).text = message
        return builder.create()
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the file in a viewer app chosen by its MIME type.
     */
    fun openFile(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this,
                "${this.packageName}.provider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
        val mimeType: String = if (MimeTypeMap.getSingleton()
                .hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
        ) MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))!! else "*/*"
        intent.setDataAndType(uri, mimeType)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Gives the receiving app temporary read access to the content URI, which it could not
        // open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    fun installApk(filePath: String) {
        val file = File(filePath)
        var uri = Uri.fromFile(file)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                this, "$packageName.provider",
                file
            )
        }
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        // Replaces the data set in the constructor with the same URI plus the package-archive type
        // that routes the intent to the installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // Assigning flags overwrites earlier ones, so the read grant must be added after this
        // line.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    /**
     * This method is used to open app using package name
     */
    fun openApp(packageName: String) {
        try {
            // The check, the launch and the outer catch all end in the same toast, whether the app
            // is missing, has no launch intent or fails to start.
            if (isAppInstalled(packageName)) {
                try {
                    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                    startActivity(launchIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast(getString(R.string.no_launcher_for_app))
                }

            } else {
                showToast(getString(R.string.no_launcher_for_app))
            }


        } catch (e: Exception) {
            e.printStackTrace()
            showToast(getString(R.string.no_launcher_for_app))
        }
    }

    /**
     * This method is used to check if app installed in the system or not for open.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        val pm: PackageManager = packageManager
        try {
            // Throws when the package is not installed, which the catch turns into false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    open protected fun adOnBack() {
        try {
            Ads.adOnBack(this, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun loadAdmobInters() {
        try {
            Ads.loadInter(this, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun redirectActivityWithAds(i: Intent?, isFinish: Boolean) {
        try {
            Ads.showInter(this, this, i, isFinish)
        } catch (ex: Exception) {
            // When the library call throws, the target is started directly and this activity
            // finished if isFinish is set, so navigation still happens without an ad.
            startActivity(i)
            ex.printStackTrace()
            if (isFinish) finish()
        }
    }

    open fun refreshAd() {
        try {
            Ads.loadNative(
                this,
                this,
                null,
                getString(R.string.app_name),
                packageName,
                ENUMS.LARGE_ADS,
                ENUMS.BLACK,
                false
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun adEmpty() {
        Ads.showInterEmpty(this, this)
    }
}
