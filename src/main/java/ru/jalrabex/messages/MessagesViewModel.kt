/*
 * Keeps the messaging screen's state in one MutableStateFlow of MessagesUiState, exposed read-only
 * to the UI. Every update copies the current value and changes only some fields. Repository and
 * MMS work runs on Dispatchers.IO inside viewModelScope coroutines, and conversations load only
 * while the SMS role is held. The repository observer calls refresh whenever messages change.
 * Actions on threads report their Result through an onResult callback first and refresh
 * afterwards. Thread loads are dropped if another conversation has been selected in the meantime,
 * and contact lookups are debounced so each new query cancels the one before it.
 */
package ru.jalrabex.messages

import android.app.Application
import android.app.role.RoleManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalrabex.messages.data.MessagesRepository
import ru.jalrabex.messages.mms.MmsTransport
import ru.jalrabex.messages.model.ConversationMessage
import ru.jalrabex.messages.model.ConversationSummary

class MessagesViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MessagesRepository(application)
    private val roleManager = application.getSystemService(RoleManager::class.java)
    private val _uiState = MutableStateFlow(MessagesUiState())
    private var contactSearchJob: Job? = null
    val uiState: StateFlow<MessagesUiState> = _uiState.asStateFlow()
    /**
     * Declared after _uiState because property initializers run in order and refresh reads
     * _uiState. The returned handle is what onCleared passes to stopObserving.
     */
    private val observer = repository.observeMessages { refresh() }

    init {
        // Runs after all properties exist. If the role is already held, this also starts the first
        // refresh.
        refreshRoleState()
    }

    fun refreshRoleState() {
        // The role must be both available and held. Where the role is unavailable, isHeld stays
        // false and refresh does nothing.
        val isHeld = roleManager.isRoleAvailable(RoleManager.ROLE_SMS) &&
                roleManager.isRoleHeld(RoleManager.ROLE_SMS)
        _uiState.value = _uiState.value.copy(isSmsRoleHeld = isHeld)
        if (isHeld) refresh()
    }

    fun refresh() {
        // Observer callbacks also arrive here, so without the role every refresh is a no-op.
        if (!_uiState.value.isSmsRoleHeld) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            runCatching {
                withContext(Dispatchers.IO) {
                    val conversations = repository.loadConversations()
                    val sims = repository.activeSims()
                    conversations to sims
                }
            }.onSuccess { (conversations, sims) ->
                val selected = _uiState.value.selectedConversation?.let { current ->
                    conversations.firstOrNull { it.threadId == current.threadId } ?: current
                }
                // The selected summary is replaced by the fresh one with the same threadId. If
                // that thread is missing from the new list, the old summary is kept.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    conversations = conversations,
                    selectedConversation = selected,
                    sims = sims
                )
                // Reloads the open thread so its messages match the new list. markRead is false so
                // that a background refresh never marks messages as read.
                if (selected != null) loadSelectedThread(selected.threadId, markRead = false)
            }.onFailure { throwable ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Не удалось прочитать сообщения"
                )
            }
        }
    }

    fun openConversation(conversation: ConversationSummary) {
        _uiState.value = _uiState.value.copy(
            selectedConversation = conversation.copy(unreadCount = 0),
            isThreadLoading = true,
            error = null
        )
        // The summary above is copied with unreadCount 0 so the header shows it as read at once;
        // the provider is marked read in this call.
        loadSelectedThread(conversation.threadId, markRead = true)
    }

    fun closeConversation() {
        _uiState.value = _uiState.value.copy(selectedConversation = null, threadMessages = emptyList(), isThreadLoading = false)
    }

    /**
     * Marks the thread read before loading it, so the loaded rows already reflect that. Both run
     * in one IO block.
     */
    private fun loadSelectedThread(threadId: Long, markRead: Boolean) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    if (markRead) repository.markThreadRead(threadId)
                    repository.loadThread(threadId)
                }
            }.onSuccess { messages ->
                if (_uiState.value.selectedConversation?.threadId == threadId) {
                    // Applied only if this thread is still selected; a slow load for thread 5 is
                    // dropped once thread 7 is open. The list entry's unreadCount is zeroed to
                    // match.
                    _uiState.value = _uiState.value.copy(
                        conversations = _uiState.value.conversations.map {
                            if (it.threadId == threadId) it.copy(unreadCount = 0) else it
                        },
                        threadMessages = messages,
                        isThreadLoading = false
                    )
                }
            }.onFailure {
                // Errors from a thread that is no longer open are ignored.
                if (_uiState.value.selectedConversation?.threadId == threadId) {
                    _uiState.value = _uiState.value.copy(isThreadLoading = false, error = "Не удалось открыть переписку")
                }
            }
        }
    }

    fun sendMessage(
        address: String,
        body: String,
        subscriptionId: Int?,
        attachment: Uri?,
        onResult: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    if (attachment == null) {
                        repository.sendSms(address, body, subscriptionId)
                    } else {
                        // Any attachment switches to MMS; a null attachment sends plain SMS
                        // through the repository.
                        MmsTransport.send(getApplication<Application>(), address, body, attachment, subscriptionId)
                    }
                }
            }
            // onResult runs on the main dispatcher of viewModelScope before refresh starts, and
            // refresh runs only if sending succeeded.
            onResult(result)
            if (result.isSuccess) refresh()
        }
    }

    fun markConversationUnread(conversation: ConversationSummary, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            // also hands the caller the Result, success or failure, before any refresh; the pin
            // and delete actions below follow the same order.
            runCatching { withContext(Dispatchers.IO) { repository.markThreadUnread(conversation.threadId) } }
                .also(onResult)
                .onSuccess { refresh() }
        }
    }

    fun setConversationPinned(
        conversation: ConversationSummary,
        pinned: Boolean,
        onResult: (Result<Unit>) -> Unit = {}
    ) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repository.setThreadPinned(conversation.threadId, pinned) } }
                .also(onResult)
                .onSuccess { refresh() }
        }
    }

    fun deleteConversation(conversation: ConversationSummary, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repository.deleteThread(conversation.threadId) } }
                .also(onResult)
                .onSuccess {
                    // Closing first matters because refresh keeps the old summary when its thread
                    // disappears. Without this it would try to reload the deleted thread.
                    if (_uiState.value.selectedConversation?.threadId == conversation.threadId) closeConversation()
                    refresh()
                }
        }
    }

    fun deleteMessage(message: ConversationMessage, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repository.deleteMessage(message.id) } }
                .also(onResult)
                .onSuccess {
                    // Reloads the message's thread; the result is applied only if that thread is
                    // still open.
                    loadSelectedThread(message.threadId, markRead = false)
                    refresh()
                }
        }
    }

    fun searchContacts(query: String) {
        // Any pending search is cancelled first, so only the latest query can update suggestions.
        contactSearchJob?.cancel()
        val cleanQuery = query.trim()
        // Queries are trimmed first; " a " becomes "a", length 1, and clears the suggestions
        // instead of searching.
        if (cleanQuery.length < 2) {
            clearContactSearch()
            return
        }
        contactSearchJob = viewModelScope.launch {
            // Debounce typing before querying contacts
            delay(180)
            // Set only after the delay, so a search cancelled while waiting leaves the state
            // untouched.
            _uiState.value = _uiState.value.copy(
                isSearchingContacts = true
            )
            try {
                val suggestions = withContext(Dispatchers.IO) { repository.searchContacts(cleanQuery) }
                _uiState.value = _uiState.value.copy(
                    contactSuggestions = suggestions,
                    isSearchingContacts = false
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer query is not turned into an empty
                // result below.
                throw e
            } catch (e: Exception) {
                // Any other failure shows no suggestions rather than an error.
                _uiState.value = _uiState.value.copy(
                    contactSuggestions = emptyList(),
                    isSearchingContacts = false
                )
            }
        }
    }

    fun clearContactSearch() {
        contactSearchJob?.cancel()
        contactSearchJob = null
        _uiState.value = _uiState.value.copy(
            contactSuggestions = emptyList(),
            isSearchingContacts = false
        )
    }

    override fun onCleared() {
        // Stops any pending search and unregisters the repository observer so no refresh runs
        // after the view model is gone.
        contactSearchJob?.cancel()
        repository.stopObserving(observer)
        super.onCleared()
    }
}
