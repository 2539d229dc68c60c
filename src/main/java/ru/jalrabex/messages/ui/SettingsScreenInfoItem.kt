/*
 * Builds one lazy-list item for the settings screen: a labelled, rounded card with two switches,
 * one for phone-number detection and one for link detection. Each switch reads a MutableState that
 * the caller supplies. When flipped, a switch updates that state and passes the new value to
 * OtpActionSettings along with the held context. invoke needs a LazyItemScope, so it is meant to
 * run inside a lazy list's item block.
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
 * The caller owns both states; this class only reads and writes their values.
 */
internal class SettingsScreenInfoItem(
    private val context: Context,
    private val phoneDetectionEnabled: MutableState<Boolean>,
    private val linkDetectionEnabled: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            Column {
                SectionLabel("ВАЖНАЯ ИНФОРМАЦИЯ")
                // The 7 dp gap separates the section label from the card below it.
                Spacer(Modifier.height(7.dp))
                Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
                    Column {
                        // For the phone toggle, the local state write drives the switch shown
                        // here, and the OtpActionSettings call receives the same value with the
                        // context.
                        SettingsToggleRow(
                            title = "Определять номера телефонов",
                            subtitle = "Показывать кнопку звонка в сообщениях и уведомлениях",
                            checked = phoneDetectionEnabled.value,
                            onCheckedChange = { enabled ->
                                phoneDetectionEnabled.value = enabled
                                OtpActionSettings.setPhoneDetectionEnabled(context, enabled)
                            }
                        )
                        // The divider sits only between the two rows, not above or below them.
                        SettingsDivider()
                        SettingsToggleRow(
                            title = "Определять ссылки",
                            subtitle = "Показывать кнопку открытия ссылки",
                            checked = linkDetectionEnabled.value,
                            onCheckedChange = { enabled ->
                                linkDetectionEnabled.value = enabled
                                OtpActionSettings.setLinkDetectionEnabled(context, enabled)
                            }
                        )
                    }
                }
            }
        }
    }
}
