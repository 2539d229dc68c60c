/*
 * Fills a pending one-time code into an editable field of the foreground app. A PASTE_OTP
 * broadcast, or a pending code found when the service connects, calls schedulePaste, which closes
 * the notification shade and starts a chain of delayed attempts on the main-thread handler. Each
 * attempt rereads the pending code and retries while the window is missing or blocked. Otherwise
 * it looks for a row of per-digit boxes and falls back to a single focused or sole field. Success
 * or used-up retries both end in finishPaste, which clears the pending code and shows a toast.
 */
package ru.jalrabex.messages.otp

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

import androidx.core.content.ContextCompat

import kotlin.math.abs

import ru.jalrabex.messages.R

/**
 * Вставляє збережений OTP-код у поле активного вікна через ACTION_SET_TEXT.
 */
class OtpAccessibilityService : AccessibilityService() {
    /**
     * Every attempt is posted here, so removing its callbacks cancels any attempt chain in flight;
     * schedulePaste and onDestroy rely on that.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Stops a second registration if onServiceConnected runs again, and stops unregisterReceiver
     * on a receiver that was never registered, which throws IllegalArgumentException.
     */
    private var receiverRegistered = false

    /**
     * Registered as not exported, so it gets only broadcasts from this app, such as the one
     * PasteOtpReceiver sends after saving the code.
     */
    private val pasteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_PASTE_OTP) {
                schedulePaste()
            }
        }
    }

    /**
     * Events are not used; window content is read on demand through rootInActiveWindow when an
     * attempt runs.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onServiceConnected() {
        super.onServiceConnected()
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                this,
                pasteReceiver,
                IntentFilter(ACTION_PASTE_OTP),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true
        }
        // Покриває відкладену дію, яка могла стартувати до повного запуску сервісу.
        if (PendingOtpPaste.read(this) != null) schedulePaste()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (receiverRegistered) {
            unregisterReceiver(pasteReceiver)
            receiverRegistered = false
        }
        super.onDestroy()
    }

    private fun schedulePaste() {
        // Drops any earlier chain, so two chains never fill the same code at once.
        handler.removeCallbacksAndMessages(null)
        // Прибирає панель сповіщень.
        performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)
        // Attempt 0 runs after 420 ms, then up to six retries follow 220 ms apart, so the last one
        // runs at 420 + 6 × 220 = 1740 ms.
        attemptPaste(0)
    }

    private fun attemptPaste(attempt: Int) {
        handler.postDelayed({
            // If no code is pending, for example because it was already cleared, the chain stops
            // with no toast.
            val pending = PendingOtpPaste.read(this) ?: return@postDelayed
            val root = rootInActiveWindow
            val packageName = root?.packageName?.toString().orEmpty()
            // The launcher, system UI, settings, a keyboard or this app may still be in front
            // while the shade closes, so these windows are retried rather than filled.
            if (root == null || isBlockedPackage(packageName)) {
                if (attempt < MAX_ATTEMPTS) attemptPaste(attempt + 1) else finishPaste(false)
                return@postDelayed
            }

            val success = fillOtp(root, pending)
            // A failed fill is retried as well, because the target screen may not have laid out
            // its fields yet.
            val repeatAttempt = !success && attempt < MAX_ATTEMPTS
            if (repeatAttempt) attemptPaste(attempt + 1) else finishPaste(success)
        }, if (attempt == 0) WINDOW_TRANSITION_DELAY else RETRY_DELAY)
    }

    private fun finishPaste(success: Boolean) {
        // Clearing here keeps a later connect or broadcast from filling the same code again.
        PendingOtpPaste.clear(this)
        Toast.makeText(
            this,
            if (success) getString(R.string.otp_inserted) else getString(R.string.otp_field_not_found),
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Prefers a row of digit boxes and puts one character in each; that path returns true only if
     * every set succeeds, and all stops at the first failure. With no row, the whole code goes
     * into the focused field or the only editable field. With several unfocused fields it returns
     * false.
     */
    private fun fillOtp(root: AccessibilityNodeInfo, otp: String): Boolean {
        val editors = mutableListOf<AccessibilityNodeInfo>()
        collectEditableNodes(root, editors)
        if (editors.isEmpty()) return false

        // Input focus wins over accessibility focus; both may be absent, which leaves focused
        // null.
        val focused = editors.firstOrNull { it.isFocused }
            ?: editors.firstOrNull { it.isAccessibilityFocused }
        val otpGroup = findOtpGroup(editors, focused, otp.length)
        if (otpGroup != null) {
            return otpGroup.zip(otp.asIterable()).all { (field, digit) ->
                setNodeText(field, digit.toString())
            }
        }

        val target = focused ?: editors.singleOrNull() ?: return false
        return setNodeText(target, otp)
    }

    private fun collectEditableNodes(
        node: AccessibilityNodeInfo,
        destination: MutableList<AccessibilityNodeInfo>,
    ) {
        // Walks depth-first in tree order, so the list follows traversal order; a node that fails
        // the check is skipped, but its children are still visited.
        if (node.isVisibleToUser && node.isEnabled && node.isEditable) destination += node
        for (index in 0 until node.childCount) {
            node.getChild(index)?.let { collectEditableNodes(it, destination) }
        }
    }

    private fun findOtpGroup(
        nodes: List<AccessibilityNodeInfo>,
        focused: AccessibilityNodeInfo?,
        length: Int,
    ): List<AccessibilityNodeInfo>? {
        // Шукає рядок окремих вузьких полів, по одному на кожну цифру коду.
        if (length !in 4..8 || nodes.size < length) return null

        // Fields with zero width or height are dropped, since they have no usable position on
        // screen.
        val measured = nodes.map { node ->
            val bounds = Rect()
            node.getBoundsInScreen(bounds)
            MeasuredNode(node, bounds)
        }.filter { it.bounds.width() > 0 && it.bounds.height() > 0 }

        // If the focused field survived measuring, only it serves as anchor; otherwise each
        // measured field is tried in turn.
        val search = if (focused != null) {
            measured.filter { it.node == focused }.ifEmpty { measured }
        } else {
            measured
        }

        for (anchor in search) {
            // Row tolerance is half the anchor's height, at least 24 px; a 100 px box accepts
            // centers within 50 px, a 30 px box within 24 px.
            val tolerance = maxOf(anchor.bounds.height() / 2, 24)
            // A box counts as narrow when its width is at most twice its height: 120×60 qualifies,
            // 200×60 does not.
            val line = measured.filter { node ->
                abs(node.bounds.centerY() - anchor.bounds.centerY()) <= tolerance &&
                    node.bounds.width() <= node.bounds.height() * 2
            }.sortedBy { it.bounds.left }

            if (line.size < length) continue
            val focusedIndex = line.indexOfFirst { it.node == focused }
            val firstIndex = when {
                // The group starts at the focused box, pulled back so that length boxes fit: with
                // 8 boxes in the row, focus at index 6 and a 6-digit code, it starts at min(6, 2)
                // = 2.
                focusedIndex >= 0 -> focusedIndex.coerceAtMost(line.size - length)
                else -> 0
            }
            val group = line.subList(firstIndex, firstIndex + length)
            // The gap between neighbours may be up to 4 px of overlap or up to twice the wider
            // box; two 50 px boxes allow gaps from -4 to 100 px.
            val contiguous = group.zipWithNext().all { (left, right) ->
                val gap = right.bounds.left - left.bounds.right
                gap in -4..( maxOf(left.bounds.width(), right.bounds.width()) * 2 )
            }
            if (contiguous) return group.map { it.node }
        }
        return null
    }

    private fun setNodeText(node: AccessibilityNodeInfo, text: String): Boolean {
        val arguments = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        // Returns whether the node accepted ACTION_SET_TEXT; fillOtp uses this to decide between
        // success and retry.
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
    }

    /**
     * A blank name also covers a root whose package name is null, because orEmpty turns it into an
     * empty string.
     */
    private fun isBlockedPackage(packageName: String): Boolean =
        packageName.isBlank() ||
            packageName == this.packageName ||
            packageName == "com.android.systemui" ||
            packageName == "com.android.settings" ||
            packageName.contains("launcher", ignoreCase = true) ||
            packageName.contains("inputmethod", ignoreCase = true)

    private data class MeasuredNode(
        val node: AccessibilityNodeInfo,
        val bounds: Rect,
    )

    private companion object {
        // Delays in milliseconds: the first covers the window change after the shade closes, the
        // second spaces the retries.
        const val WINDOW_TRANSITION_DELAY = 420L
        const val RETRY_DELAY = 220L
        const val MAX_ATTEMPTS = 6
    }
}
