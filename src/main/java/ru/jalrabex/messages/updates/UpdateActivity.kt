/*
 * Checks a downloaded update APK and hands it to the system package installer, reporting failures
 * through a status string the Compose screen shows. The screen from UpdateActivityOnCreateContent
 * triggers install(), which verifies the file off the main thread. If the app may not install
 * packages, install() opens the unknown-sources settings page, and the launcher's callback calls
 * install() again on return. The installing flag stops overlapping runs.
 */
package ru.jalrabex.messages.updates

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalrabex.messages.JalrabexTransitionActivity
import ru.jalrabex.messages.ui.theme.JalrabexMessagesTheme

class UpdateActivity : JalrabexTransitionActivity() {
    /**
     * Null means no message; each failure path below sets a user-facing text here.
     */
    internal var status by mutableStateOf<String?>(null)
    /**
     * Only this class can change it; the UI can read it, for example to disable the install
     * action.
     */
    internal var installing by mutableStateOf(false)
        private set

    /**
     * Called when the settings screen closes: it retries the whole install, including
     * verification, once permission is granted.
     */
    private val permission: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (packageManager.canRequestPackageInstalls()) install() else status = "Разрешение на установку не предоставлено"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AppUpdates.clearInstalled(this)
        setContent {
            JalrabexMessagesTheme {
                UpdateActivityOnCreateContent(this)()
            }
        }
    }

    internal fun install() {
        // Ignores repeat calls while a verification is still running.
        if (installing) return
        installing = true
        lifecycleScope.launch {
            // Check the downloaded APK against the stored version code, size and SHA-256
            val ready = withContext(Dispatchers.IO) {
                // Any exception from verify counts as failure; only success or failure is used,
                // not the returned value.
                runCatching {
                    val prefs = AppUpdates.prefs(this@UpdateActivity)
                    AppUpdates.verify(
                        this@UpdateActivity,
                        AppUpdates.apk(this@UpdateActivity),
                        prefs.getLong("code", 0),
                        prefs.getLong("size", 0),
                        prefs.getString("sha256", "")!!,
                    )
                }.isSuccess
            }
            // Cleared before branching so the permission callback can run install() again.
            installing = false
            if (!ready) {
                // Deletes the APK and marks the state as error, so the update must be downloaded
                // again.
                AppUpdates.apk(this@UpdateActivity).delete()
                AppUpdates.prefs(this@UpdateActivity).edit().putString("state", "error").apply()
                status = "Не удалось подготовить обновление. Загрузите его ещё раз."
                return@launch
            }
            if (!packageManager.canRequestPackageInstalls()) {
                runCatching {
                    permission.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName"),
                        )
                    )
                }.onFailure {
                    status = "Не удалось открыть разрешение на установку"
                }
                return@launch
            }
            // The authority must match a FileProvider registered as package name plus ".updates",
            // or this call throws.
            val uri = FileProvider.getUriForFile(this@UpdateActivity, "$packageName.updates", AppUpdates.apk(this@UpdateActivity))
            runCatching {
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }.onFailure {
                // Covers cases such as no activity being able to handle the install intent.
                status = "Не удалось открыть установку обновления"
            }
        }
    }

}
