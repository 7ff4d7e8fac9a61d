/*
 * Serves as the shared base for the app's fragments, holding the inflated root view, a progress
 * dialog and a list of sender models for subclasses. It bundles helpers for checking location,
 * prompting the user to open location settings, showing a toast and showing or hiding a
 * non-cancelable loading dialog. The ad helpers wrap calls into the Ads library in try/catch
 * blocks. When a call throws, the stack trace is printed and, where the code provides one, a plain
 * fallback runs instead.
 */
package phone.cloner.nearby.share.discovery.fragments

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController

import com.example.allnetworkads.Ads
import com.example.allnetworkads.admob.ENUMS
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView

import phone.cloner.nearby.share.discovery.R
import phone.cloner.nearby.share.discovery.models.SenderModel

open class BaseFragment : Fragment() {
    /**
     * Holds only the most recently shown progress dialog, so hideDialog can dismiss no earlier
     * one.
     */
    private var dialog: AlertDialog? = null
    var root: View? = null
    var senderModelList: ArrayList<SenderModel>? = null

    /**
     * The settings button opens the system location settings screen; cancel only closes the
     * prompt.
     */
    fun locationEnableDialog() {
        MaterialAlertDialogBuilder(requireActivity(), R.style.MaterialAlertDialogTheme)
            .setMessage(getString(R.string.gps_network_not_enabled))
            .setPositiveButton(
                getString(R.string.settings)
            ) { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            .setNegativeButton(
                getString(R.string.cancel)
            ) { dialog, _ -> dialog.dismiss() }.show()
    }

    fun isLocationEnabled(): Boolean {
        val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE)
        // The system service is cast to LocationManager; LocationManagerCompat gives one answer
        // across API levels.
        return LocationManagerCompat.isLocationEnabled(locationManager as LocationManager)
    }

    fun openFragmentAds(@IdRes fragmentRes: Int) {
        // Navigates straight through the NavController with no ad call and no arguments.
        findNavController().navigate(fragmentRes)
    }

    fun showDialog(message: String) {
        dialog = setProgressDialog(message)
        dialog!!.setCancelable(false)
        dialog!!.show()
    }

    fun hideDialog() {
        // A safe call on isShowing treats a dialog that was never created as not showing, so
        // calling this before showDialog does nothing.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }

    /**
     * The dialog is created but not shown; inflating with a null parent is needed because the
     * builder attaches the view itself.
     */
    private fun setProgressDialog(message: String): AlertDialog {
        val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.MaterialAlertDialogTheme)
        builder.setCancelable(false)
        val view = layoutInflater.inflate(R.layout.layout_loading_dialog, null)

        builder.setView(view)
        view.findViewById<MaterialTextView>(R.id.dialogText).text = message
        return builder.create()
    }

    fun showToast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

   /**
    * If the ad call throws, the intent is not started; the activity is finished only when isFinish
    * is true.
    */
   open fun redirectActivityWithAds(intent: Intent?, isFinish: Boolean) {

       try {
           Ads.showInter(requireContext(), requireActivity(), intent, isFinish)
       } catch (e: Exception) {
           e.printStackTrace()
           if (isFinish) {
               requireActivity().finish()
           }
       }
    }

    open fun loadAdmobInters() {

       try {
           Ads.loadInter(requireContext(), requireActivity())
       } catch (e: Exception) {
           e.printStackTrace()
       }
    }

    open fun refreshAd(view: View?){

        try {
            Ads.loadNative(requireContext(),requireActivity(),view,getString(R.string.app_name),requireContext().packageName,ENUMS.LARGE_ADS,ENUMS.BLACK,true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On failure this navigates without the ad only when a view is available, and then isBackStack
     * is not applied.
     */
    open fun openActvityWithArgs(
        @IdRes id: Int,
        view: View?,
        bundle: Bundle?,
        isBackStack: Boolean
    ) {

        try {

            Ads.showFragmentInterWithNavController(requireContext(),requireActivity(),id,view,bundle,isBackStack)
        } catch (e: Exception) {
            e.printStackTrace()
            if (view != null) {
                Navigation.findNavController(view).navigate(id, bundle)
            }
        }
    }

    companion object {
        /**
         * Shared log tag for fragments that extend this class.
         */
        const val TAG = "PhoneClone"
    }
}
