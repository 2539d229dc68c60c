/*
 * Renders the confirmation-code section of a settings list as a labelled, rounded card with two
 * toggle rows. Each toggle first writes the new value into its MutableState, so the row redraws
 * with it, then stores it through OtpActionSettings using the given context. Turning on paste also
 * opens the accessibility settings when the caller's accessibilityEnabled state is false.
 */
package ru.jalrabex.messages.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalrabex.messages.otp.OtpActionSettings

/**
 * Callers own all three states and must seed them from the stored settings, because this function
 * reads and writes them but never loads them.
 */
@Composable
internal fun LazyItemScope.SettingsCodesItem(
    context: Context,
    copyEnabled: MutableState<Boolean>,
    pasteEnabled: MutableState<Boolean>,
    accessibilityEnabled: MutableState<Boolean>,
) {
    Column {
        SectionLabel("КОДЫ ПОДТВЕРЖДЕНИЯ")
        Spacer(Modifier.height(7.dp))
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column {
                SettingsToggleRow(
                    title = "Кнопка «Скопировать код»",
                    subtitle = "Показывать действие копирования в уведомлении с кодом",
                    checked = copyEnabled.value,
                ) { enabled ->
                    copyEnabled.value = enabled
                    OtpActionSettings.setCopyActionEnabled(context, enabled)
                }
                SettingsDivider()
                SettingsToggleRow(
                    title = "Кнопка «Вставить код»",
                    subtitle = "Заполнять одно поле или несколько отдельных ячеек",
                    checked = pasteEnabled.value,
                ) { enabled ->
                    pasteEnabled.value = enabled
                    // Turning paste off never opens settings, and this function never changes
                    // accessibilityEnabled itself.
                    OtpActionSettings.setPasteActionEnabled(context, enabled)
                    // Pasting relies on the accessibility service, so ask the user to turn it on.
                    if (enabled && !accessibilityEnabled.value) OtpActionSettings.openAccessibilitySettings(context)
                }
            }
        }
    }
}
