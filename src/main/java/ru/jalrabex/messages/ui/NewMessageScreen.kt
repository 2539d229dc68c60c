package ru.jalrabex.messages.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import ru.jalrabex.messages.model.ContactSuggestion
import ru.jalrabex.messages.model.SimOption

@Composable
fun NewMessageScreen(
    initialAddress: String,
    initialBody: String,
    sims: List<SimOption>,
    contactSuggestions: List<ContactSuggestion>,
    isSearchingContacts: Boolean,
    onSearchContacts: (String) -> Unit,
    onClearContactSearch: () -> Unit,
    onBack: () -> Unit,
    onSend: (String, String, Int?, Uri?, (Result<Unit>) -> Unit) -> Unit,
): Unit = TODO()
