/*
 * Records that the terms were accepted and opens MainActivity when the accept button is tapped. On
 * API 23 and later, acceptance also needs every permission checked by PermissionsUtils to be
 * granted. If any is missing, the tap requests the missing permissions and stays on this screen,
 * so the user has to tap accept again afterwards.
 */
package phone.cloner.nearby.share.discovery.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.google.android.material.button.MaterialButton
import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.utils.PermissionsUtils
import phone.cloner.nearby.share.discovery.utils.SharedPreferenceUtils

class TermsAndConditionActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_condition)

        findViewById<MaterialButton>(R.id.acceptBtn).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val utils = PermissionsUtils().getInstance(this)
                if (utils.isAllPermissionAvailable()) {
                    // The "isTerms" flag is saved under the same key in both branches before
                    // MainActivity starts.
                    SharedPreferenceUtils.saveData(applicationContext, "isTerms", true)
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                    finish()
                } else {
                    utils.setActivity(this)
                    utils.requestPermissionsIfDenied()
                }
            } else {
                // Before API 23 there are no runtime permission requests, so acceptance is
                // recorded at once.
                SharedPreferenceUtils.saveData(applicationContext, "isTerms", true)
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }
}
