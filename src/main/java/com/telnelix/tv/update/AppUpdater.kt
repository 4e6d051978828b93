package com.telnelix.tv.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.telnelix.tv.data.AppRelease
import com.telnelix.tv.data.hostOf
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a release's APK from [releaseHost] + its downloadPath and hands it to the system
 * [PackageInstaller]; the installer's answer arrives at [InstallReceiver].
 */
class AppUpdater(context: Context, private val releaseHost: String) {
    private val appContext = context.applicationContext
    private val client = OkHttpClient()

    /** Whether the user allows this app to install packages. */
    fun canInstall(): Boolean = appContext.packageManager.canRequestPackageInstalls()

    /** The settings screen where the install permission is granted to this app. */
    fun installPermissionIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + appContext.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Saves the APK in the cache, reporting 0..1 to [onProgress]; throws on any failure. */
    suspend fun download(release: AppRelease, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(hostOf(releaseHost.trimEnd('/') + release.downloadPath)).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("No body")
            // The server's length wins; the release's size is the fallback.
            val total = body.contentLength().takeIf { it > 0 } ?: release.size
            val apk = File(appContext.cacheDir, "update.apk")
            body.byteStream().use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
            onProgress(1f)
            apk
        }
    }

    /** Writes [apk] into a new installer session and commits it; throws when the session fails. */
    suspend fun install(apk: File) = withContext(Dispatchers.IO) {
        val installer = appContext.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { output ->
                apk.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            // Mutable, so the installer can add its status to the intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val status = PendingIntent.getBroadcast(
                appContext, sessionId, Intent(appContext, InstallReceiver::class.java), flags,
            )
            session.commit(status.intentSender)
        }
    }
}
