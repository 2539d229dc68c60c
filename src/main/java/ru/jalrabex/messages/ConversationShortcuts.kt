/*
 * Publishes recent conversations as dynamic launcher shortcuts and reports their use. publish fits
 * the list to the system limit and replaces the whole dynamic set. reportUsed relies on the same
 * shortcutId format, so both must stay in step.
 */
package ru.jalrabex.messages

import android.content.Context
import android.content.pm.ShortcutManager
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import ru.jalrabex.messages.model.ConversationSummary

object ConversationShortcuts {
    private const val MAX_CONVERSATION_SHORTCUTS = 4
    private const val MAX_SHORT_LABEL_LENGTH = 32
    private const val STATIC_SHORTCUT_COUNT = 1

    fun publish(context: Context, conversations: List<ConversationSummary>) {
        // Example: a limit of 5 allows 4, while a limit of 1 allows 0, and the empty list then
        // clears all dynamic shortcuts.
        val systemMax = context.getSystemService(ShortcutManager::class.java)
            .maxShortcutCountPerActivity
        // Leave room for the static shortcuts declared in the manifest.
        val allowed = (systemMax - STATIC_SHORTCUT_COUNT)
            .coerceIn(0, MAX_CONVERSATION_SHORTCUTS)

        // Input order decides which conversations survive take and their rank, with index 0 shown
        // first.
        val shortcuts = conversations
            .take(allowed)
            .mapIndexed { index, conversation ->
                val shortLabel = conversation.displayName.take(MAX_SHORT_LABEL_LENGTH)
                ShortcutInfoCompat.Builder(context, shortcutId(conversation.threadId))
                    .setShortLabel(shortLabel)
                    .setLongLabel("Открыть переписку с ${conversation.displayName}")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_contact))
                    .setIntent(ConversationActivity.createMainRoutingIntent(context, conversation))
                    .setRank(index)
                    .build()
            }

        // This replaces the existing dynamic set, so threads no longer in the list lose their
        // shortcut.
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
    }

    fun reportUsed(context: Context, threadId: Long) {
        ShortcutManagerCompat.reportShortcutUsed(context, shortcutId(threadId))
    }

    /**
     * For example, thread 42 becomes "conversation_42".
     */
    private fun shortcutId(threadId: Long): String = "conversation_$threadId"
}
