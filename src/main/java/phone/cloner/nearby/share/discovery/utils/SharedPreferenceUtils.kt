package phone.cloner.nearby.share.discovery.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Flags kept in the app's shared preferences (for example "isTerms").
 */
object SharedPreferenceUtils {

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun getBooleanData(context: Context, key: String): Boolean {
        return preferences(context).getBoolean(key, false)
    }

    fun saveData(context: Context, key: String, value: Boolean) {
        preferences(context).edit().putBoolean(key, value).apply()
    }
}
