/*
 * Exercises the in-app update flow from the home screen: TestServer announces a release and serves
 * its APK, and each test follows the offer, the download, the install permission and the
 * installer. A committed installer session is detected through Robolectric's record of broadcasts
 * aimed at InstallReceiver, and the installer's final status is fed to InstallReceiver by hand.
 */
package com.telnelix.tv.update

import android.content.Intent
import android.content.pm.PackageInstaller
import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 3000 zero bytes, matching the size the release JSON announces.
     */
    private val apk = ByteArray(3000)

    @Before
    fun setUp() = TestServer.reset()

    /** Home over a server whose latest release is [versionCode] (this build is 88), its APK answering [apkAnswer]. */
    private fun home(versionCode: Int, canInstall: Boolean = true,
        apkAnswer: MockResponse = MockResponse().setBody(okio.Buffer().write(apk))): AppDriver {
        TestServer.account()
        // The version name is 9.<versionCode>, so home(89) shows "Update 9.89".
        TestServer.on("GET", "/tv/app/latest",
            """{"available":true,"versionCode":$versionCode""" +
                ""","versionName":"9.$versionCode","downloadPath":"/apk/tv.apk","size":3000,"notes":"Faster guide"}""")
        TestServer.on("GET", "/apk/tv.apk") { apkAnswer }
        // Marks the app signed in before the activity starts, so it opens straight on home.
        TestServer.signedIn(context)
        // Robolectric's package manager decides whether the app may request package installs.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(canInstall)
        val app = AppDriver.start()
        app.waitForText("Stiri Test")
        return app
    }


    /** Whether a committed installer session has sent its status to the app's receiver. */
    private fun installerReported() =
        shadowOf(context).broadcastIntents.any { it.component?.className == InstallReceiver::class.java.name }

    // The activity is closed while this test's application still holds its receivers and services.
    @After
    fun tearDown() = AppDriver.closeLast()

    @Test
    fun aNewerReleaseIsOfferedOverHomeAndLaterHidesIt() {
        val app = home(89)
        app.waitForText("Update 9.89")
        app.waitForText("Faster guide")
        app.click(app.text(R.string.update_later))
        app.waitFor(what = "the offer gone") { !app.shows("Update 9.89") }
        assert(app.shows("Stiri Test"))
    }

    @Test
    fun acceptDownloadsTheApkAndHandsItToTheInstallerWhichReportsTheOutcome() {
        val app = home(89)
        app.waitForText("Update 9.89")
        app.click(app.text(R.string.update_now))
        // Waits for the committed session's status broadcast before checking that the APK was
        // fetched.
        app.waitFor(what = "an installer session") { installerReported() }
        assertTrue(TestServer.seen.contains("GET /apk/tv.apk"))
        // Robolectric's installer reports no status, which reads as a failed install.
        app.waitForText(app.text(R.string.update_failed_install))
        // The user declines in the system installer.
        InstallReceiver().onReceive(context, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        app.waitForText(app.text(R.string.update_failed_cancelled))
    }

    @Test
    fun withoutTheInstallPermissionItAsksAndInstallsOnReturn() {
        val app = home(89, canInstall = false)
        app.waitForText("Update 9.89")
        app.click(app.text(R.string.update_now))
        app.waitForText(app.text(R.string.update_permission))
        app.click(app.text(R.string.update_allow))
        // Asking for the permission commits no installer session.
        assertFalse(installerReported())

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming the activity stands for the return from system settings, after
        // which the install goes ahead now that it is allowed.
        app.controller.pause().resume()
        app.waitFor(what = "an installer session") { installerReported() }
    }

    @Test
    fun aFailedDownloadShowsItsReason() {
        // The APK answers 500, so the flow stops before the installer.
        val app = home(89, apkAnswer = MockResponse().setResponseCode(500))
        app.waitForText("Update 9.89")
        app.click(app.text(R.string.update_now))
        app.waitForText(app.text(R.string.update_failed_download))
        assertFalse(installerReported())
    }
}
