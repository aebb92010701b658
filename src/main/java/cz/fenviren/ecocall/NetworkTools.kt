/*
 * Reports whether the device has an active network that is connected, using the system
 * connectivity service.
 */
package cz.fenviren.ecocall

import android.content.Context
import android.net.ConnectivityManager

object NetworkTools {
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
