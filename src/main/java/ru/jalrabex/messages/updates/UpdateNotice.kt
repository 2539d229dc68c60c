/*
 * Exposes the update state from AppUpdates as Compose state and shows an install prompt when an
 * update is ready. updateState reads the state once on first composition. It then re-reads it
 * whenever any value in the AppUpdates preferences changes, through a listener that exists only
 * while the composable is in composition. UpdateNotice uses that value to decide whether to show
 * its dialog.
 */
package ru.jalrabex.messages.updates

import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ru.jalrabex.messages.R

@Composable
fun updateState(): String {
    val context = LocalContext.current
    val preferences = remember { AppUpdates.prefs(context) }
    val state = remember { mutableStateOf(AppUpdates.state(context)) }
    DisposableEffect(preferences) {
        // Reacts to every key change, not just the state key, and re-reads the whole state each
        // time.
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                state.value = AppUpdates.state(context)
            }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return state.value
}

@Composable
fun UpdateNotice() {
    val context = LocalContext.current
    val state = updateState()
    val dismissed = remember { mutableStateOf(false) }
    // Shows nothing unless the stored state is "ready", AppUpdates.ready also agrees, and the user
    // has not closed the dialog since this composable entered composition.
    if (state != "ready" || !AppUpdates.ready(context) || dismissed.value) return
    AlertDialog(
        onDismissRequest = { dismissed.value = true },
        title = { Text(stringResource(R.string.update_title)) },
        text = { Text(stringResource(R.string.update_ready)) },
        confirmButton = {
            TextButton(
                onClick = {
                    dismissed.value = true
                    context.startActivity(Intent(context, UpdateActivity::class.java))
                }
            ) { Text(stringResource(R.string.update_install)) }
        },
        dismissButton = {
            TextButton(onClick = { dismissed.value = true }) {
                Text(stringResource(R.string.update_later))
            }
        }
    )
}
