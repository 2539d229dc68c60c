/*
 * Builds an ActivityOptions bundle that carries the app's custom open enter and exit animations
 * for starting an activity.
 */
package ru.jalrabex.messages

import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle

fun jalrabexActivityOptions(context: Context): Bundle {
    return ActivityOptions.makeCustomAnimation(
        context,
        R.anim.jalrabex_activity_open_enter,
        R.anim.jalrabex_activity_open_exit
    ).toBundle()
}
