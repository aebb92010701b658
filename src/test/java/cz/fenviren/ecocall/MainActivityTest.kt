package cz.fenviren.ecocall

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.fenviren.ecocall.api.ApiManager
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val server = MockWebServer()

    private val url = "https://downloads.test/eco_call.apk"

    @Before
    fun pointAtServer() {
        ApiManager.baseUrl = server.url("/").toString()
    }

    private fun serve(code: Int) = server.enqueue(
        MockResponse().setResponseCode(code)
            .setBody("""{"version": "2.0", "changelog": "Opravy", "url": "$url"}""")
    )

    private fun installMainApp(version: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "cz.fenviren.eco_call"; versionName = version })

    /** Starts MainActivity and lets its update call finish and its callback run on the main looper. */
    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dispatcher = (ApiManager.retrofit.callFactory() as OkHttpClient).dispatcher()
        var waits = 0
        while (dispatcher.runningCallsCount() > 0 && waits++ < 500) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun clickAndOpens(activity: MainActivity, button: Int) {
        activity.findViewById<View>(button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(url), intent.data)
    }

    @Test
    fun offersInstallWhenMainAppIsMissing() {
        serve(200)
        val activity = launch()
        assertEquals("/vendor/ecocall_version.php", server.takeRequest().path)
        assertEquals(View.GONE, activity.shown(R.id.cardView))
        assertEquals(View.VISIBLE, activity.shown(R.id.cardView2))
        assertEquals(View.VISIBLE, activity.shown(R.id.installButton2))
        clickAndOpens(activity, R.id.installButton2)
    }

    @Test
    fun offersUpdateWhenVersionsDiffer() {
        installMainApp("1.0")
        serve(200)
        val activity = launch()
        assertEquals("Nainstalovaná verze: 1.0", activity.text(R.id.verze))
        assertEquals("Nejnovější verze:: 2.0", activity.text(R.id.nejnovejsi))
        assertEquals(View.VISIBLE, activity.shown(R.id.cardView))
        assertEquals(View.GONE, activity.shown(R.id.cardView2))
        assertEquals(View.VISIBLE, activity.shown(R.id.updateButton))
        clickAndOpens(activity, R.id.updateButton)
    }

    @Test
    fun offersNothingWhenNewestIsInstalled() {
        installMainApp("2.0")
        serve(200)
        val activity = launch()
        assertEquals("Nainstalovaná verze: 2.0", activity.text(R.id.verze))
        assertEquals("Nejnovější verze:: 2.0", activity.text(R.id.nejnovejsi))
        assertEquals(View.GONE, activity.shown(R.id.cardView2))
        assertEquals(View.GONE, activity.shown(R.id.updateButton))
    }

    @Test
    fun otherStatusThan200LeavesTheScreenAsInflated() {
        serve(500)
        val activity = launch()
        assertEquals(1, server.requestCount)
        assertEquals(View.VISIBLE, activity.shown(R.id.cardView))
        assertEquals(View.VISIBLE, activity.shown(R.id.cardView2))
        assertEquals(View.GONE, activity.shown(R.id.installButton2))
        assertEquals("", activity.text(R.id.verze))
    }

    private fun clickInDialog(which: Int): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun withoutNetworkRetryChecksAgain() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        val first = clickInDialog(DialogInterface.BUTTON_POSITIVE)
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(first, second)
        assertTrue(second.isShowing)
        assertEquals("Problém s připojením k internetu",
            second.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Znovu", second.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        serve(200)
        clickInDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("/vendor/ecocall_version.php", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
    }

    @Test
    fun withoutNetworkQuitFinishes() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(null)
        val activity = launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        clickInDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertEquals(0, server.requestCount)
    }
}
