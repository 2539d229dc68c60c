/*
 * Builds the body of a dialog that lets the user select text from one message. A padded column
 * stacks a title, an instruction line, the message inside a rounded surface, and a close button.
 * The close button only invokes onDismiss, so hiding the dialog depends on what the caller passes.
 */
package ru.jalrabex.messages.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.jalrabex.messages.model.ConversationMessage

/**
 * Holds no state of its own: the message and the dismiss callback both come from the caller.
 */
@Composable
internal fun SelectableMessageDialogContent(
    onDismiss: () -> Unit,
    message: ConversationMessage
) {
    // Start alignment keeps the texts left-aligned; only the close button overrides it with
    // align(End).
    Column(
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            "Выбор текста",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Удерживайте слово, выделите нужный фрагмент и нажмите «Копировать».",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        // The rounded, higher-tone container sets the message apart from the instructions, and
        // SelectableMessageSurfaceContent draws the message inside it.
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            content = {
                SelectableMessageSurfaceContent(message)
            }
        )
        Spacer(Modifier.height(12.dp))
        // Aligned to the end, this puts the close action on the right in left-to-right layouts.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
            content = {
                Text("Закрыть")
            }
        )
    }
}
