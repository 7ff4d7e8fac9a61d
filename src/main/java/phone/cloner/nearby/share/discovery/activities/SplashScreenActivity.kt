package phone.cloner.nearby.share.discovery.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import phone.cloner.nearby.share.discovery.R

class SplashScreenActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash_screen)


        loadAdmobInters()

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so each return to this screen queues another 4-second redirect.
        // Looper.myLooper() is the main looper here because lifecycle callbacks run on the main
        // thread.
        Handler(Looper.myLooper()!!).postDelayed({
            val intent = Intent(this@SplashScreenActivity, MainActivity::class.java)
            redirectActivityWithAds(intent, true)
        },4000)

    }

    override fun onBackPressed() {
        // Closes every activity in the task, so Back exits the app instead of revealing an earlier
        // screen.
        finishAffinity()
    }
}
