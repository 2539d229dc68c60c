/*
 * Runs a background update check under WorkManager and downloads a newer package of this app when
 * the catalog offers one. doWork takes a file lock on the IO dispatcher so only one run proceeds,
 * then hands control to perform. perform writes its progress to the preference key "state":
 * checking, downloading, ready, current or error. A package already marked ready is verified again
 * and announced instead of downloaded. A new download goes to a partial file and is verified,
 * renamed and recorded, in that order, so the stored code, size and digest describe the file in
 * place.
 */
package ru.jalrabex.messages.updates

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.OverlappingFileLockException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A file lock keeps concurrent runs from updating at the same time.
        val lockFile = File(applicationContext.filesDir, "updates.lock")
        RandomAccessFile(lockFile, "rw").use { file ->
            val lock = try { file.channel.tryLock() } catch (_: OverlappingFileLockException) { null } ?: return@withContext Result.retry()
            try { perform() } finally { lock.release() }
        }
    }

    /**
     * Redirects are not followed, so a 3xx reply fails the HTTP_OK check just like an error
     * status.
     */
    private fun connection(url: String) = (URL(url).openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 20_000
        readTimeout = 30_000
        setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        setRequestProperty("User-Agent", "Example-Messages/0.12.1")
    }

    private fun perform(): Result {
        val prefs = AppUpdates.prefs(applicationContext)
        val manual = inputData.getBoolean("manual", false)
        // Scheduled runs stop here when automatic updates are off; input "manual" set to true
        // bypasses that setting.
        if (!manual && !AppUpdates.automatic(applicationContext)) return Result.success()
        val partial = File(applicationContext.filesDir, "updates/download.part")
        return try {
            AppUpdates.clearInstalled(applicationContext)
            // If verify throws on the stored file, the catch marks error and deletes only the
            // partial file.
            if (AppUpdates.ready(applicationContext)) {
                AppUpdates.verify(
                    applicationContext,
                    AppUpdates.apk(applicationContext),
                    prefs.getLong("code", 0),
                    prefs.getLong("size", 0),
                    prefs.getString("sha256", "")!!
                )
                AppUpdates.notifyReady(applicationContext)
                return Result.success()
            }
            prefs.edit().putString("state", "checking").apply()
            var response = connection("https://updates.example/api/v1/catalog")
            val catalog = try {
                check(response.responseCode == HttpURLConnection.HTTP_OK)
                val bytes = response.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The cap is checked per chunk, so an oversized body stops at 262,144
                        // bytes instead of being buffered in full first.
                        require(output.size() + read <= 262_144)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                require(bytes.size <= 262_144)
                JSONObject(String(bytes, Charsets.UTF_8))
            } finally {
                response.disconnect()
            }
            val applications = catalog.getJSONArray("applications")
            val app = (0 until applications.length()).map { applications.getJSONObject(it) }
                .firstOrNull { it.optString("packageName") == applicationContext.packageName && it.optString("status") == "available" }
            val release = app?.optJSONObject("release")
            // For example, versionCode 21, or minSdk 33 on an SDK 31 device, counts as current. A
            // missing minSdk defaults to 31.
            if (release == null || release.getLong("versionCode") <= 21L
                || app!!.optInt("minSdk", 31) > Build.VERSION.SDK_INT
            ) {
                prefs.edit().putString("state", "current").putLong("checked", System.currentTimeMillis()).apply()
                return Result.success()
            }
            val code = release.getLong("versionCode")
            val size = release.getLong("sizeBytes")
            val digest = release.getString("sha256")
            val downloadUrl = release.getString("downloadUrl")
            require(UpdatePolicy.validMetadata(code, 21L, size, digest, downloadUrl))
            prefs.edit().putString("state", "downloading").apply()
            partial.parentFile!!.mkdirs()
            // Any earlier partial file is discarded, so each download restarts from byte zero.
            partial.delete()
            response = connection(downloadUrl)
            try {
                check(response.responseCode == HttpURLConnection.HTTP_OK)
                val length = response.contentLengthLong
                // A value of -1 means no length header was sent. Otherwise the header must match
                // exactly, so a declared 4,999,999 against a catalog size of 5,000,000 fails
                // before reading.
                require(length == -1L || length == size)
                response.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        var total = 0L
                        while (true) {
                            // This is checked before each read, so a cancelled worker stops
                            // mid-download. The catch then returns failure because isStopped is
                            // true.
                            check(!isStopped)
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            require(total <= size)
                            output.write(buffer, 0, read)
                        }
                        // A body shorter than size gets through the loop, so this line rejects a
                        // truncated download.
                        require(total == size)
                    }
                }
            } finally {
                response.disconnect()
            }
            AppUpdates.verify(applicationContext, partial, code, size, digest)
            check(partial.renameTo(AppUpdates.apk(applicationContext)))
            // commit, unlike apply, writes synchronously and reports success, so the metadata is
            // stored before notifyReady runs.
            check(
                prefs.edit()
                    .putLong("code", code)
                    .putLong("size", size)
                    .putString("sha256", digest)
                    .putString("version", release.getString("versionName"))
                    .putString("state", "ready")
                    .putLong("checked", System.currentTimeMillis())
                    .commit()
            )
            AppUpdates.notifyReady(applicationContext)
            Result.success()
        } catch (_: Exception) {
            partial.delete()
            prefs.edit().putString("state", "error").apply()
            // runAttemptCount starts at 0, so a failing check is retried twice and fails on its
            // third attempt.
            if (isStopped || runAttemptCount >= 2) Result.failure() else Result.retry()
        }
    }
}
