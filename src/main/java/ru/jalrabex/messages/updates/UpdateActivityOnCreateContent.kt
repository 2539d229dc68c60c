/*
 * Composes the update screen as a full-size surface hosting the column content, passing it the
 * activity, the value of updateState() and a remembered toggle seeded from AppUpdates.automatic;
 * the helpers read and write that toggle.
 */
package ru.jalrabex.messages.updates

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class UpdateActivityOnCreateContent(
    private val activity: UpdateActivity
) {

    @Composable
    operator fun invoke() {
        val status = updateState()
        // remember keeps this state across recompositions, so AppUpdates.automatic is read only on
        // first composition.
        val checked = remember { mutableStateOf(AppUpdates.automatic(activity)) }
        Surface(modifier = Modifier.fillMaxSize()) {
            // The trailing call composes what is built here inside the Surface.
            UpdateActivityOnCreateColumnContent(activity, status, checked)()
        }
    }

    internal fun isChecked(state: MutableState<Boolean>): Boolean = state.value

    internal fun setChecked(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
}
