package ru.jalrabex.messages

import android.app.role.RoleManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.jalrabex.messages.model.ConversationSummary
import ru.jalrabex.messages.ui.MessagesListScreen
import ru.jalrabex.messages.ui.NavigationAnimationSettings
import ru.jalrabex.messages.ui.SettingsScreen
import ru.jalrabex.messages.ui.theme.JalrabexMessagesTheme
import ru.jalrabex.messages.updates.AppUpdates
import ru.jalrabex.messages.updates.UpdateNotice

class MainActivity : JalrabexTransitionActivity() {

    private val viewModel: MessagesViewModel by viewModels()

    // The role dialog's result code says nothing reliable, so the role is read again either way.
    private val roleRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.refreshRoleState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only on a fresh start: a recreated activity already scheduled its work and already
        // opened the shortcut's conversation, which now lies above it.
        if (savedInstanceState == null) {
            AppUpdates.schedule(this)
            openFromShortcut(intent)
        }
        // Loading states are skipped, so a reload does not drop the shortcuts for a moment.
        lifecycleScope.launch {
            viewModel.uiState.filterNot { it.isLoading }.map { it.conversations }.distinctUntilChanged()
                .collect { ConversationShortcuts.publish(this@MainActivity, it) }
        }

        setContent {
            JalrabexMessagesTheme {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                var showSettings by rememberSaveable { mutableStateOf(false) }
                // Keeps the list's scroll, search and filter while settings are open.
                val screens = rememberSaveableStateHolder()
                BackHandler(enabled = showSettings) { showSettings = false }
                Surface(color = MaterialTheme.colorScheme.background) {
                    AnimatedContent(
                        targetState = showSettings,
                        transitionSpec = {
                            // Read at every switch, so a preset chosen in settings times the very
                            // next transition.
                            val duration = NavigationAnimationSettings.getPreset(this@MainActivity).durationMillis
                            val spec = tween<IntOffset>(duration)
                            when {
                                duration == 0 -> EnterTransition.None togetherWith ExitTransition.None
                                // Settings slide in over the list and, going back, slide off it.
                                targetState -> slideInHorizontally(spec) { it } togetherWith
                                    slideOutHorizontally(spec) { -it / 3 }
                                else -> (slideInHorizontally(spec) { -it / 3 } togetherWith
                                    slideOutHorizontally(spec) { it }).apply { targetContentZIndex = -1f }
                            }
                        },
                        label = "settings",
                    ) { settings ->
                        screens.SaveableStateProvider(settings) {
                            if (settings) {
                                SettingsScreen(onBack = { showSettings = false })
                            } else {
                                MessagesListScreen(
                                    state = state,
                                    onRequestSmsRole = {
                                        roleRequest.launch(
                                            getSystemService(RoleManager::class.java)
                                                .createRequestRoleIntent(RoleManager.ROLE_SMS),
                                        )
                                    },
                                    onOpenConversation = ::openConversation,
                                    onOpenSettings = { showSettings = true },
                                    onNewMessage = {
                                        startActivity(
                                            NewMessageActivity.createIntent(this@MainActivity),
                                            jalrabexActivityOptions(this@MainActivity),
                                        )
                                    },
                                    onMarkUnread = viewModel::markConversationUnread,
                                    onSetPinned = viewModel::setConversationPinned,
                                    onDelete = viewModel::deleteConversation,
                                )
                            }
                        }
                    }
                }
                UpdateNotice()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The user may have changed the default SMS app in system settings meanwhile.
        viewModel.refreshRoleState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFromShortcut(intent)
    }

    private fun openFromShortcut(intent: Intent) {
        if (intent.action != ConversationActivity.ACTION_OPEN_CONVERSATION) return
        ConversationActivity.conversationFromIntent(intent)?.let(::openConversation)
    }

    private fun openConversation(conversation: ConversationSummary) {
        ConversationShortcuts.reportUsed(this, conversation.threadId)
        startActivity(ConversationActivity.createIntent(this, conversation), jalrabexActivityOptions(this))
    }
}
