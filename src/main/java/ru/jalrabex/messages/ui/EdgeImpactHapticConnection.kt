/*
 * Watches a nested scroll and triggers an edge haptic on the view once per gesture, without
 * consuming any scroll.
 */
package ru.jalrabex.messages.ui

import android.view.View

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class EdgeImpactHapticConnection(private val view: View, private val isEnabled: () -> Boolean) :
    NestedScrollConnection {
    private val detector = EdgeImpactDetector()

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // The detector runs before isEnabled. Its one-shot flag is therefore spent even when
        // haptics are off, and reset must be called between gestures.
        if (detector.onPostScroll(consumed.y, available.y) && isEnabled()) view.performEdgeImpactHaptic()
        // Returning zero leaves the whole scroll delta to the parent.
        return Offset.Zero
    }

    fun reset() = detector.reset()
}
