/*
 * Entry screen that gates on the stored isTerms flag: without it the user goes to
 * TermsAndConditionActivity and this activity finishes; otherwise it sets isFirst, requests
 * runtime permissions on Android M and later, wires the navigation host and, on Android 11 and
 * later, asks for all-files access. The all-files request runs as a cycle: the dialog's OK opens
 * the settings screen under request code 2296, and onActivityResult shows the dialog again while
 * access is still missing.
 */
package phone.cloner.nearby.share.discovery.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log

import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.utils.PermissionsUtils
import phone.cloner.nearby.share.discovery.utils.SharedPreferenceUtils

class MainActivity : BaseActivity() {

    private var navController: NavController? = null
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On this path finish() removes the activity, so navController and appBarConfiguration
        // stay unset.
        if (!SharedPreferenceUtils.getBooleanData(this, "isTerms")) {
            startActivity(Intent(applicationContext, TermsAndConditionActivity::class.java))
            finish()
        } else {
            SharedPreferenceUtils.saveData(this, "isFirst", true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val instance = PermissionsUtils().getInstance(this)
                if (instance.isAllPermissionAvailable()) {
                    Log.d(TAG, "onCreate: accepted all")
                } else {
                    instance.setActivity(this)
                    instance.requestPermissionsIfDenied()
                }
            }
            val navHostFragment: NavHostFragment =
                supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            navController = navHostFragment.navController
            // homeFragment is the only top-level destination, so Up from it is not handled here
            // and the fallback returns false, leaving onSupportNavigateUp to defer to super.
            appBarConfiguration = AppBarConfiguration.Builder(setOf(R.id.homeFragment))
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // checkPermission calls an API added in Android 11, so every call stays behind
                // this version guard.
                if (!checkPermission()) {
                    storegeAndroid11Dialog()
                }
            }

        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // navController is non-null only when onCreate took the accepted-terms path.
        return navController!!.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    // Explains and asks for all-files access on Android 11 and later
    private fun storegeAndroid11Dialog() {
        // Not cancelable and offering only OK, so it always ends by checking access and, when
        // missing, opening the settings screen.
        MaterialAlertDialogBuilder(this)
            .setMessage("Due to google policy change you need to enable all storage access permission to fetch all files from internal storage. Click OK to accept the permission fetch all files and send data from old phone to new phone easily!")
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { dialog: DialogInterface, i: Int ->
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    if (checkPermission()) {
                        Log.d("TAG", "storegeAndroid11Dialog: permission granted")
                    } else {
                        requestPermission()
                    }
                    dialog.dismiss()
                }
            }
            .show()
    }

    private fun checkPermission(): Boolean {
        return Environment.isExternalStorageManager()
    }

    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Opens the toggle for this package; if starting it throws, the catch opens the
                // general all-files access list instead.
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse(String.format("package:%s", packageName))
                // 2296 must match the code tested in onActivityResult.
                startActivityForResult(intent, 2296)
            } catch (e: Exception) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                startActivityForResult(intent, 2296)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2296 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                Log.d("TAG", "onActivityResult: permissin granted")
            } else if (!checkPermission()) {
                storegeAndroid11Dialog()
            }
        }
    }
}
