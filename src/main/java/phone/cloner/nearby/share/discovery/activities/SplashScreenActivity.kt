package phone.cloner.nearby.share.discovery.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import phone.cloner.nearby.share.discovery.R

class SplashScreenActivity : BaseActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash_screen)


        loadAdmobInters()

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume; onPause drops the queued redirect, so leaving the screen (Back
        // included) cancels it and each return waits 4 seconds again.
        handler.postDelayed({
            val intent = Intent(this@SplashScreenActivity, MainActivity::class.java)
            redirectActivityWithAds(intent, true)
        },4000)

    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        // Closes every activity in the task, so Back exits the app instead of revealing an earlier
        // screen.
        finishAffinity()
    }
}
