package ru.jalrabex.messages.updates

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class UpdateActivityOnCreateColumnContent(
    private val activity: UpdateActivity,
    private val status: String,
    private val checked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(): Unit = TODO()
}
