package ru.jalrabex.messages.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jalrabex.messages.R
import ru.jalrabex.messages.ui.SettingsToggleRow

internal class UpdateActivityOnCreateColumnContent(
    private val activity: UpdateActivity,
    private val status: String,
    private val checked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.update_title), style = MaterialTheme.typography.headlineMedium)
            Text(
                when (status) {
                    "checking" -> "Проверка обновлений…"
                    "downloading" -> "Загрузка обновления…"
                    "current" -> "Установлена последняя версия"
                    "ready" -> "Обновление загружено и готово к установке"
                    "error" -> "Не удалось проверить или загрузить обновление"
                    else -> "Обновления ещё не проверялись"
                }
            )
            if (status == "ready") Text("Версия ${AppUpdates.prefs(activity).getString("version", "")}")
            activity.status?.let { Text(it) }
            SettingsToggleRow(title = "Проверять автоматически", checked = checked.value) {
                checked.value = it
                AppUpdates.setAutomatic(activity, it)
            }
            Button(onClick = { AppUpdates.check(activity) }) { Text("Проверить обновления") }
            if (AppUpdates.ready(activity)) {
                Button(onClick = { activity.install() }, enabled = !activity.installing) { Text(stringResource(R.string.update_install)) }
            }
            TextButton(onClick = { activity.finish() }) { Text("Назад") }
        }
    }
}
