/*
 * Runs MainActivity under Robolectric against a MockWebServer that ApiManager is pointed at before
 * each test. Most tests queue one version response advertising 2.0, optionally register a package
 * with a given versionName, launch the activity and then check which cards, texts and buttons are
 * shown. Button clicks are checked through the view intent they start. The offline tests clear the
 * active network so the activity shows a dialog whose buttons either retry the check or finish the
 * activity.
 */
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
import org.junit.Assert.*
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
    /**
     * The getter target lets JUnit 4 see the Kotlin property as a rule, so the server is started
     * before each test and shut down after it.
     */
    @get:Rule
    val server = MockWebServer()
    /**
     * The server hands back this URL, and the install and update buttons must open it.
     */
    private val url = "https://downloads.test/eco_call.apk"
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    @Before
    fun pointAtServer() {
        // This runs before each test so the request made during launch reaches that test's server.
        ApiManager.baseUrl = server.url("/").toString()
    }

    /**
     * A null installedVersion registers no package, so the activity sees the main app as missing.
     */
    private fun serve(code: Int, installedVersion: String? = null) {
        if (installedVersion != null) shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = "cz.fenviren.eco_call"; versionName = installedVersion })
        server.enqueue(MockResponse().setResponseCode(code).setBody("""{"version": "2.0", "url": "$url"}"""))
    }

    /** Starts MainActivity and lets its update call finish and its callback run on the main looper. */
    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dispatcher = (ApiManager.retrofit.callFactory() as OkHttpClient).dispatcher()
        var waits = 0
        // The loop polls every 10 ms, at most 500 times (about 5 seconds), until no call is
        // running. Idling the main looper afterwards runs the posted callback.
        while (dispatcher.runningCallsCount() > 0 && waits++ < 500) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun clickOpensUrl(activity: MainActivity, button: Int) {
        activity.findViewById<View>(button).performClick()
        // The shadow records every started intent, and this takes the most recent one.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(url), intent.data)
    }

    @Test
    fun offersInstallWhenMainAppIsMissing() {
        serve(200)
        val activity = launch()
        assertEquals(View.GONE, activity.shown(R.id.cardView))
        assertEquals(View.VISIBLE, activity.shown(R.id.cardView2))
        clickOpensUrl(activity, R.id.installButton2)
    }

    @Test
    fun offersUpdateWhenVersionsDiffer() {
        serve(200, "1.0")
        val activity = launch()
        assertEquals("Nainstalovaná verze: 1.0", activity.text(R.id.verze))
        assertEquals("Nejnovější verze:: 2.0", activity.text(R.id.nejnovejsi))
        assertEquals(View.VISIBLE, activity.shown(R.id.updateButton))
        clickOpensUrl(activity, R.id.updateButton)
    }

    @Test
    fun offersNothingWhenNewestIsInstalled() {
        // The installed version equals the advertised 2.0, so the update button stays hidden.
        serve(200, "2.0")
        val activity = launch()
        assertEquals("Nejnovější verze:: 2.0", activity.text(R.id.nejnovejsi))
        assertEquals(View.GONE, activity.shown(R.id.updateButton))
    }

    @Test
    fun otherStatusThan200LeavesTheScreenAsInflated() {
        serve(500)
        val activity = launch()
        // The request was still made once, but the views keep their inflated state.
        assertEquals(1, server.requestCount)
        assertEquals(View.VISIBLE, activity.shown(R.id.cardView2))
        assertEquals(View.GONE, activity.shown(R.id.installButton2))
    }

    private fun clickInDialog(which: Int): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun withoutNetworkRetryChecksAgain() {
        // The real network info is saved so it can be restored before the second retry.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        val first = clickInDialog(DialogInterface.BUTTON_POSITIVE)
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // Retrying while still offline builds a new dialog instead of reusing the first one.
        assertNotSame(first, again)
        assertEquals("Problém s připojením k internetu",
            again.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The network is restored and a response queued before retrying, so the retry reaches the
        // server. takeRequest returns null after 5 seconds, which makes !! throw.
        serve(200)
        clickInDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("/vendor/ecocall_version.php", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
    }

    @Test
    fun withoutNetworkQuitFinishes() {
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = launch()
        // The negative button is the one that quits.
        clickInDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }
}
