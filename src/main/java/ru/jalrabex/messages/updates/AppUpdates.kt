/*
 * Keeps app self-update state in one private preferences file and drives UpdateWorker through
 * WorkManager. Automatic mode runs a 12-hour periodic check plus a catch-up one-time check on
 * unmetered networks, while check queues a manual run. The stored state, version code and the APK
 * under filesDir decide readiness. notifyReady points the user to UpdateActivity, clearInstalled
 * drops leftovers, and verify gates a downloaded file.
 */
package ru.jalrabex.messages.updates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import ru.jalrabex.messages.R

object AppUpdates {
    private const val CHANNEL = "app_updates"
    /**
     * Serves both as the notification id and as the PendingIntent request code, so notifyReady and
     * clearInstalled address the same notification.
     */
    private const val NOTIFICATION = 8201
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    /**
     * Automatic checks stay on until false is stored, and state falls back to idle when absent.
     */
    fun automatic(context: Context): Boolean = prefs(context).getBoolean("automatic", true)
    fun state(context: Context): String = prefs(context).getString("state", "idle") ?: "idle"

    fun setAutomatic(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("automatic", enabled).apply()
        // Enabling reschedules at once. Disabling cancels the periodic and catch-up work but
        // leaves a queued manual check alone.
        if (enabled) schedule(context)
        else {
            WorkManager.getInstance(context).cancelUniqueWork("updates-periodic")
            WorkManager.getInstance(context).cancelUniqueWork("updates-auto")
        }
    }

    fun schedule(context: Context) {
        if (!automatic(context)) return
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
        // KEEP leaves an already enqueued periodic job and its timing untouched, so repeated
        // schedule calls do not restart the 12-hour period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "updates-periodic", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<UpdateWorker>(12, TimeUnit.HOURS).setConstraints(constraints).build()
        )
        // With nothing stored the default 0 makes the gap huge and a run is queued. A check 13
        // hours ago also queues one, but a check 11 hours ago does not.
        val lastCheck = prefs(context).getLong("checked", 0L)
        if (System.currentTimeMillis() - lastCheck > TimeUnit.HOURS.toMillis(12)) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "updates-auto", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<UpdateWorker>().setConstraints(constraints).build()
            )
        }
    }

    fun check(context: Context) {
        // The state is written before enqueueing, so readers see checking at once. KEEP ignores
        // repeat requests while a manual run is pending, and this run has no network constraint.
        prefs(context).edit().putString("state", "checking").apply()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "updates-manual", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<UpdateWorker>().setInputData(workDataOf("manual" to true)).build()
        )
    }

    /**
     * All three must hold: a ready state, a stored code above 21, and the APK still on disk.
     */
    fun ready(context: Context): Boolean = state(context) == "ready" &&
        prefs(context).getLong("code", 0L) > 21L && apk(context).isFile

    fun apk(context: Context) = File(context.filesDir, "updates/update.apk")

    fun notifyReady(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = PendingIntent.getActivity(
            context, NOTIFICATION, Intent(context, UpdateActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Before Android 13 the permission does not exist and notifications need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            manager.notify(
                NOTIFICATION,
                NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_messages)
                    .setContentTitle("Доступно обновление Сообщений").setContentText("Нажмите, чтобы установить новую версию.")
                    .setContentIntent(intent).setAutoCancel(true).build()
            )
        }
    }

    fun clearInstalled(context: Context) {
        val code = prefs(context).getLong("code", 0L)
        // Only codes 1 to 21 are cleared. A value of 0 (nothing stored) or above 21 keeps the
        // download, so code 22 stays ready.
        if (code in 1..21L) {
            apk(context).delete(); prefs(context).edit().remove("code").remove("sha256").remove("size")
                .putString("state", "idle").apply()
            context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
        }
    }

    /** Проверяет размер, SHA-256, имя пакета, код версии и подпись загруженного APK. */
    fun verify(context: Context, file: File, code: Long, size: Long, hash: String) {
        // Every failed check throws IllegalArgumentException, which is the caller's only signal.
        // The cheap size check runs before hashing.
        require(code > 21L && file.length() == size)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex characters, so hash must be 64 lowercase hex
        // characters to match.
        require(digest.digest().joinToString("") { "%02x".format(it) } == hash)
        // A file that cannot be parsed as a package yields null and fails here.
        val archive = requireNotNull(
            context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
        )
        val current = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        require(archive.packageName == context.packageName && archive.longVersionCode == code)
        val signers = requireNotNull(current.signingInfo).apkContentsSigners
        val archiveSigning = requireNotNull(archive.signingInfo)
        // Requiring exactly one signer on each side makes single() below unambiguous. Matching
        // against the history accepts a rotated key whose lineage includes the installed
        // certificate.
        require(!archiveSigning.hasMultipleSigners() && signers.size == 1)
        // Текущая подпись должна входить в историю сертификатов нового APK
        require(archiveSigning.signingCertificateHistory.any { it == signers.single() })
    }
}
