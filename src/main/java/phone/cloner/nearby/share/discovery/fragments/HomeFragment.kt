/*
 * Shows the home screen with two choices, newPhone and oldPhone, and checks each tap against
 * runtime permissions (on Android M and later) and against isLocationEnabled before moving on. A
 * newPhone tap passes a ReceiveDataActivity intent to redirectActivityWithAds, and an oldPhone tap
 * passes R.id.tabFragment to openFragmentAds. When permissions are missing, both taps only request
 * them and stop, so the user must tap again once they are granted. Pressing back on this screen
 * closes the app instead of navigating back.
 */
package phone.cloner.nearby.share.discovery.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.activities.ReceiveDataActivity
import phone.cloner.nearby.share.discovery.utils.PermissionsUtils

class HomeFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finishAffinity finishes the host activity and every activity below it with the same
        // affinity, so back leaves the app instead of returning to an earlier screen.
        val callback: OnBackPressedCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requireActivity().finishAffinity()
                }
            }
        // Passing this fragment as the lifecycle owner means the callback is active only while the
        // fragment is started and is removed when the fragment is destroyed, so other screens keep
        // normal back handling.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_home, container, false)
        root!!.findViewById<LinearLayout>(R.id.newPhone).setOnClickListener {
            newPhoneBtn()
        }
        root!!.findViewById<LinearLayout>(R.id.oldPhone).setOnClickListener {
            // Below API 23, permissions are granted at install time, so only the location check
            // applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val instance = PermissionsUtils().getInstance(requireActivity())
                if (instance.isAllPermissionAvailable) {
                    Log.d(TAG, "onCreate: accepted all")
                    if (isLocationEnabled()) {
                        openFragmentAds(R.id.tabFragment)
                    } else {
                        locationEnableDialog()
                    }
                } else {
                    // The helper is given the current activity before it requests permissions; the
                    // click handling ends here and does not resume after a grant.
                    instance.setActivity(requireActivity())
                    instance.requestPermissionsIfDenied()
                }
            } else {
                if (isLocationEnabled()) {
                    openFragmentAds(R.id.tabFragment)
                } else {
                    locationEnableDialog()
                }
            }
        }
        loadAdmobInters()
        // refreshAd is given the inflated root, so it must run after inflate has assigned it.
        refreshAd(root!!)
        return root
    }

    /**
     * Runs the same checks as newPhoneBtn, but starts ReceiveDataActivity itself and finishes the
     * host activity, so back from ReceiveDataActivity does not return here.
     */
    private fun newPhoneBtnAdsNo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val instance = PermissionsUtils().getInstance(requireActivity())
            if (instance.isAllPermissionAvailable) {
                Log.d(TAG, "onCreate: accepted all")
                if (isLocationEnabled()) {
                    startActivity(Intent(requireContext(), ReceiveDataActivity::class.java))
                    requireActivity().finish()
                } else {
                    locationEnableDialog()
                }
            } else {
                instance.setActivity(requireActivity())
                instance.requestPermissionsIfDenied()
            }
        } else {
            if (isLocationEnabled()) {
                startActivity(Intent(requireContext(), ReceiveDataActivity::class.java))
                requireActivity().finish()
            } else {
                locationEnableDialog()
            }
        }
    }

    /**
     * Handles the newPhone tap; on success it hands the ReceiveDataActivity intent and true to
     * redirectActivityWithAds instead of starting the activity directly.
     */
    private fun newPhoneBtn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val instance = PermissionsUtils().getInstance(requireActivity())
            if (instance.isAllPermissionAvailable) {
                Log.d(TAG, "onCreate: accepted all")
                if (isLocationEnabled()) {
                    redirectActivityWithAds(Intent(requireContext(), ReceiveDataActivity::class.java), true)
                } else {
                    locationEnableDialog()
                }
            } else {
                instance.setActivity(requireActivity())
                instance.requestPermissionsIfDenied()
            }
        } else {
            if (isLocationEnabled()) {
                redirectActivityWithAds(Intent(requireContext(), ReceiveDataActivity::class.java), true)
            } else {
                locationEnableDialog()
            }
        }
    }
}
