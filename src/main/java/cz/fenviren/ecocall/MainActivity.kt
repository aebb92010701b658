/*
 * Checks whether a companion package is installed and up to date, then shows either an install
 * card or a version card. onCreate runs ApiManager.init, sends the update request only when
 * NetworkTools reports a network, and changes the views from the Retrofit callback. The installed
 * versionName is compared with the version returned by the server. Without a network a dialog
 * offers to retry or quit. isPackageInstalled picks the install branch.
 */
package cz.fenviren.ecocall

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import cz.fenviren.ecocall.api.ApiManager
import cz.fenviren.ecocall.api.UpdateApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.net.HttpURLConnection

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs before ApiManager.updateApi is read for the update check below.
        ApiManager.init()

        if (NetworkTools.isNetworkAvailable(this)) {
            val call = ApiManager.updateApi.checkUpdates()

            // enqueue is asynchronous, so onCreate returns at once; on Android, Retrofit delivers
            // the callbacks on the main thread, which is why they can touch views directly.
            call.enqueue(object : Callback<UpdateApi.CheckUpdatesResponse> {
                override fun onResponse(
                    call: Call<UpdateApi.CheckUpdatesResponse>,
                    response: Response<UpdateApi.CheckUpdatesResponse>
                ) {
                    // Only an HTTP 200 response changes the UI; any other status leaves the layout
                    // exactly as inflated, with no message.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        // Offer installation when the main app is missing, otherwise compare versions
                        if (!isPackageInstalled("cz.fenviren.eco_call", packageManager)) {
                            // Install branch: cardView is hidden, and cardView2 is shown with
                            // installButton2.
                            findViewById<CardView>(R.id.cardView).visibility = View.GONE
                            findViewById<CardView>(R.id.cardView2).visibility = View.VISIBLE
                            findViewById<Button>(R.id.installButton2).setVisibility(View.VISIBLE)
                            findViewById<Button>(R.id.installButton2).setOnClickListener(
                                object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        // The URL is read from the same response when the button
                                        // is tapped, not when the listener is set.
                                        val downloadLink = response.body()?.url
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(downloadLink)
                                            )
                                        )

                                    }
                                })
                        } else {
                            // This branch is reached only after isPackageInstalled returned true
                            // for the same package name; flag 0 requests no extra package details.
                            var installedVersion =
                                packageManager.getPackageInfo("cz.fenviren.eco_call", 0).versionName
                            var installedVersionText = findViewById<TextView>(R.id.verze)
                            installedVersionText.setText("Nainstalovaná verze: " + installedVersion)
                            var latestVersionText = findViewById<TextView>(R.id.nejnovejsi)
                            latestVersionText.setText("Nejnovější verze:: " + response.body()?.version)
                            // This is a plain string inequality, not a version ordering: "1.9"
                            // against "1.10" offers the update, and so would a server version
                            // older than the installed one.
                            if (installedVersion != response.body()?.version) {
                                findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
                                findViewById<CardView>(R.id.cardView2).visibility = View.GONE
                                findViewById<Button>(R.id.updateButton).setVisibility(View.VISIBLE)
                                findViewById<Button>(R.id.updateButton).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            val downloadLink = response.body()?.url
                                            startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(downloadLink)
                                                )
                                            )

                                        }
                                    })
                            } else {
                                // Equal versions show cardView without making updateButton
                                // visible, so its visibility stays whatever the layout sets.
                                findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
                                findViewById<CardView>(R.id.cardView2).visibility = View.GONE
                            }
                        }
                    }
                }

                // A failed request is only logged, so the screen stays at its layout defaults.
                override fun onFailure(call: Call<UpdateApi.CheckUpdatesResponse>, t: Throwable) {
                    t.printStackTrace()
                }
            })
        } else {
            // Shown instead of any request when no network is available.
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Problém s připojením k internetu")
            alertDialog.setMessage("Zkontrolujte prosím své Wi-Fi / datové připojení a zkuste to znovu.")
            alertDialog.setPositiveButton("Znovu",
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Retrying recreates the activity, whose onCreate re-inflates the layout, re-runs
                    // ApiManager.init and checks the network once more, so the dialog keeps
                    // reappearing until a connection exists or the user quits.
                    recreate()
                })
            // Quitting finishes the activity without retrying.
            alertDialog.setNegativeButton("Ukončit",
                DialogInterface.OnClickListener { dialog, which -> finish() })
            alertDialog.show()
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so reaching the next line
     * means it exists; the returned info is discarded.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
