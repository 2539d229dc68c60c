/*
 * Asks the window for the display's fastest mode and, on API 35 and later, marks each view in the
 * hierarchy for a high frame rate.
 */
package ru.jalrabex.messages

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup

fun Activity.requestHighRefreshRate() {
    // Highest refresh rate the display supports, 120 Hz if unknown.
    val targetRate = display?.supportedModes
        ?.maxOfOrNull { it.refreshRate }
        ?: 120f

    // Assigning through the setter makes the window apply the new preferred rate.
    window.attributes = window.attributes.apply {
        preferredRefreshRate = targetRate
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        // This runs later on the UI thread, so only views attached by then get the category.
        window.decorView.post { requestHighFrameRateRecursively(window.decorView) }
    }
}

private fun requestHighFrameRateRecursively(view: View) {
    view.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH)
    if (view is ViewGroup) {
        repeat(view.childCount) { index ->
            requestHighFrameRateRecursively(view.getChildAt(index))
        }
    }
}
