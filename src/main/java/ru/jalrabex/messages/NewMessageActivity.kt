/*
 * Opens a new-SMS compose screen and pre-fills it from the launching intent, which is parsed once
 * per onCreate into an address and body. The screen gets its SIM list and contact suggestions from
 * the MessagesViewModel state, and routes search, clear and send through that view model. The
 * intent is either one built by createIntent with its own extras, or an external sms, smsto, mms
 * or mmsto URI.
 */
package ru.jalrabex.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.jalrabex.messages.model.SmsComposeRequest
import ru.jalrabex.messages.ui.NewMessageScreen
import ru.jalrabex.messages.ui.theme.JalrabexMessagesTheme

class NewMessageActivity : JalrabexTransitionActivity() {
    private val viewModel: MessagesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation, including recreation, so the initial values always come
        // from the intent.
        val request = intent.toSmsComposeRequest()
        enableEdgeToEdge()
        setContent {
            JalrabexMessagesTheme {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                NewMessageScreen(
                    initialAddress = request.address,
                    initialBody = request.body,
                    sims = state.sims,
                    contactSuggestions = state.contactSuggestions,
                    isSearchingContacts = state.isSearchingContacts,
                    onSearchContacts = viewModel::searchContacts,
                    onClearContactSearch = viewModel::clearContactSearch,
                    onBack = ::finish,
                    onSend = viewModel::sendMessage,
                )
            }
        }
    }

    private fun Intent.toSmsComposeRequest(): SmsComposeRequest {
        val directAddress = getStringExtra(EXTRA_ADDRESS)
        val directBody = getStringExtra(EXTRA_BODY)
        // When either of this class's own extras is present, the URI is ignored. The body then
        // falls back to sms_body, then EXTRA_TEXT.
        if (directAddress != null || directBody != null) {
            return SmsComposeRequest(
                id = SystemClock.elapsedRealtimeNanos(),
                address = directAddress.orEmpty(),
                body = directBody ?: getStringExtra("sms_body") ?: getStringExtra(Intent.EXTRA_TEXT).orEmpty(),
            )
        }

        // Fall back to an sms:/smsto:/mms:/mmsto: URI with an optional "body" query parameter.
        val uri = data?.takeIf {
            it.scheme in setOf("sms", "smsto", "mms", "mmsto")
        }
        val encodedAddress = uri?.encodedSchemeSpecificPart.orEmpty()
        // Example: smsto:%2B1555?body=Hi%20there gives the address +1555 and the query
        // body=Hi%20there.
        val addressPart = encodedAddress.substringBefore('?')
        val address = Uri.decode(addressPart).trim()
        val queryPart = encodedAddress.substringAfter('?', missingDelimiterValue = "")
        val queryBody = queryPart
            .split('&')
            .firstNotNullOfOrNull { parameter ->
                val name = Uri.decode(parameter.substringBefore('='))
                if (name == "body") Uri.decode(parameter.substringAfter('=', missingDelimiterValue = "")) else null
            }
        // A body in the extras takes priority over the one in the URI query.
        val body = getStringExtra("sms_body")
            ?: getStringExtra(Intent.EXTRA_TEXT)
            ?: queryBody.orEmpty()

        return SmsComposeRequest(
            id = SystemClock.elapsedRealtimeNanos(),
            address = address,
            body = body,
        )
    }

    companion object {
        /**
         * Both extras are always put, even as empty strings, so these intents always take the
         * direct path.
         */
        fun createIntent(context: Context, address: String = "", body: String = ""): Intent =
            Intent(context, NewMessageActivity::class.java).apply {
                putExtra(EXTRA_ADDRESS, address)
                putExtra(EXTRA_BODY, body)
            }

        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_BODY = "body"
    }
}
