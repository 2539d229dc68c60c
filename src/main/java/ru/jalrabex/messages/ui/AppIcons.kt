/*
 * Switches the launcher icon by enabling exactly one alias component per AppIcon and disabling the
 * rest, and reads back which one is active. The PackageManager component state is the only record
 * of the choice; no preference is kept.
 */
package ru.jalrabex.messages.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import ru.jalrabex.messages.settings.MessageOptions

object AppIcons {
    /**
     * Scans the entries in declaration order and returns the first one whose component is
     * explicitly enabled. Default also counts while it is still in the DEFAULT state, which means
     * it was never changed. If nothing matches, the result is Default.
     */
    fun current(context: Context): AppIcon = AppIcon.entries.firstOrNull {
        context.packageManager.getComponentEnabledSetting(context.component(it)).let { state ->
            state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || (it == AppIcon.Default && state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
        }
    } ?: AppIcon.Default

    fun select(context: Context, icon: AppIcon) {
        // Throws IllegalStateException for any non-default icon unless icon selection is turned on
        // in MessageOptions. Returning to Default is always allowed.
        check(
            icon == AppIcon.Default || MessageOptions.iconsEnabled(context)
        ) { "Включите выбор иконок в настройках" }

        val packageManager = context.packageManager
        // On API 33 and above, every alias is updated in one batched call. DONT_KILL_APP keeps the
        // running process alive while the changes apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.setComponentEnabledSettings(AppIcon.entries.map {
                PackageManager.ComponentEnabledSetting(
                    context.component(it), icon.selectState(it), PackageManager.DONT_KILL_APP
                )
            })
        } else {
            // Below API 33, the chosen alias is enabled before the others are disabled. Because of
            // this order, all launcher aliases are never disabled at the same time.
            packageManager.setComponentEnabledSetting(
                context.component(icon), icon.selectState(icon), PackageManager.DONT_KILL_APP
            )
            AppIcon.entries.filter { it != icon }.forEach {
                packageManager.setComponentEnabledSetting(
                    context.component(it), icon.selectState(it), PackageManager.DONT_KILL_APP
                )
            }
        }
    }

    fun resetToDefault(context: Context) {
        // Skips the PackageManager writes when Default is already active.
        if (current(context) != AppIcon.Default) select(context, AppIcon.Default)
    }

    private fun Context.component(icon: AppIcon) = ComponentName(packageName, "$packageName.launcher.${icon.alias}")

    private fun AppIcon.selectState(candidate: AppIcon) =
        if (candidate == this) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
}
