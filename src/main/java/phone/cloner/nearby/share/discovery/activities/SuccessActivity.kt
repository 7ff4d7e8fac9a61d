/*
 * Shows a success screen where, three seconds after creation, the progress bar is hidden and the
 * done button appears. Tapping done goes to MainActivity through redirectActivityWithAds.
 * loadAdmobInters and refreshAd are both started from onCreate.
 */
package phone.cloner.nearby.share.discovery.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import com.google.android.material.button.MaterialButton
import phone.cloner.nearby.share.discovery.R

class SuccessActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success)



        loadAdmobInters()
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<MaterialButton>(R.id.doneBtn).visibility = View.VISIBLE
        },3000)

        findViewById<MaterialButton>(R.id.doneBtn).setOnClickListener {
            redirectActivityWithAds(Intent(this@SuccessActivity, MainActivity::class.java), true)
        }

        refreshAd()

    }

    override fun onBackPressed() {
        // Back only finishes this screen and goes to whatever is below it, without the ad redirect
        // that the done button uses.
        finish()
    }
}
