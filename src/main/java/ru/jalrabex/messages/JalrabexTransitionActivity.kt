/*
 * Base activity that applies the app's open and close animations. On Android 14 and later it
 * registers both through overrideActivityTransition in onCreate. On older versions it swaps in the
 * close animation after each finish. It also calls requestHighRefreshRate once super.onCreate has
 * run.
 */
package ru.jalrabex.messages

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity

abstract class JalrabexTransitionActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        installJalrabexWindowTransitions()
        super.onCreate(savedInstanceState)
        requestHighRefreshRate()
    }

    override fun finish() {
        super.finish()
        // Below Android 14 the close animation is set here, because overridePendingTransition must
        // follow finish.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.jalrabex_activity_close_enter, R.anim.jalrabex_activity_close_exit)
        }
    }

    private fun installJalrabexWindowTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.jalrabex_activity_open_enter,
                R.anim.jalrabex_activity_open_exit
            )
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                R.anim.jalrabex_activity_close_enter,
                R.anim.jalrabex_activity_close_exit
            )
        }
    }
}
