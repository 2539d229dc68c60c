// Stand-in for the phone's system UI: starts the app's activities as Android would, keeps their
// stack, answers outside screens (role dialog, pickers, system settings) and reads the screen.
package ru.jalrabex.messages.stubs

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

class Screen(private val app: Application) {
    private class Entry(val controller: ActivityController<out Activity>, val caller: Activity?, val request: Intent?)

    private val stack = ArrayList<Entry>()
    private var toastsShown = 0

    val current: Activity? get() = stack.lastOrNull()?.controller?.get()

    /** Starts an intent as the launcher, a notification or another app would (a new task). */
    fun start(intent: Intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
    }

    /** Lets the app run for a moment of phone time, starting and finishing activities as it asks. */
    fun settle() {
        repeat(12) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            // Compose measures (and composes list rows) when it draws, which Robolectric never does.
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(25)
            while (true) {
                val next = shadowOf(app).nextStartedActivityForResult ?: break
                open(next.intent, if (next.requestCode >= 0) current else null)
            }
            val top = stack.lastOrNull()
            if (top != null && top.controller.get().isFinishing) close(top)
        }
    }

    private fun open(intent: Intent, caller: Activity?) {
        val info = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            answerOutside(intent, caller)
            return
        }
        val className = info.targetActivity ?: info.name
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val index = stack.indexOfLast { it.controller.get().javaClass.name == className }
            if (index >= 0) {
                while (stack.size > index + 1) stack.removeAt(stack.size - 1).controller.pause().stop().destroy()
                stack[index].controller.newIntent(intent)
                return
            }
        }
        stack.lastOrNull()?.controller?.pause()?.stop()
        val type = Class.forName(className).asSubclass(Activity::class.java)
        stack += Entry(Robolectric.buildActivity(type, intent).setup(), caller, intent.takeIf { caller != null })
    }

    private fun close(entry: Entry) {
        stack.remove(entry)
        val finished = shadowOf(entry.controller.get())
        entry.controller.pause().stop().destroy()
        stack.lastOrNull()?.controller?.restart()?.resume()
        if (entry.caller != null && entry.request != null) {
            shadowOf(entry.caller).receiveResult(entry.request, finished.resultCode, finished.resultIntent)
        }
    }

    /** Screens of other apps are shown as their intent; those asked for a result answer as a user would. */
    private fun answerOutside(intent: Intent, caller: Activity?) {
        println("  [система] ${intent.action ?: ""} ${intent.dataString ?: ""}".trimEnd())
        if (caller == null) return
        var result = Activity.RESULT_CANCELED
        var data: Intent? = null
        when (intent.action) {
            "android.app.role.action.REQUEST_ROLE" -> {
                shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
                result = Activity.RESULT_OK
            }
            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                result = Activity.RESULT_OK
            }
            Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT -> PickedFiles.take()?.let {
                data = Intent().setData(it)
                result = Activity.RESULT_OK
            }
        }
        shadowOf(caller).receiveResult(intent, result, data)
    }

    fun back() {
        (current as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
        settle()
    }

    /** Every window's Compose root on top of the current activity, the topmost last. */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        val shown = views.filterIsInstance<View>().filter { view ->
            var context = view.context
            while (context is ContextWrapper && context !is Activity) context = context.baseContext
            (view === current?.window?.decorView || context === current) && view.isAttachedToWindow
        }
        val found = ArrayList<ViewRootForTest>()
        fun collect(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is android.view.ViewGroup) repeat(view.childCount) { collect(view.getChildAt(it)) }
        }
        shown.forEach(::collect)
        return found
    }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * The topmost node whose text or description is [label] (else contains it) and that has
     * [hasAction]; a list is scrolled down, as a person would, while the node is not on screen.
     */
    private fun find(label: String, hasAction: (SemanticsNode) -> Boolean): SemanticsNode {
        repeat(20) {
            val all = nodes().reversed()
            val candidates = all.filter(hasAction)
            val found = candidates.firstOrNull { node -> node.labels().any { it == label } }
                ?: candidates.firstOrNull { node -> node.labels().any { it.contains(label) } }
            if (found != null) return found
            val list = all.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return@repeat
            val scrolled = list.config[SemanticsActions.ScrollBy].action!!(0f, list.size.height / 2f)
            settle()
            if (!scrolled) return@repeat
        }
        error("На экране нет «$label»")
    }

    fun tap(label: String) {
        find(label) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Taps [label] and prints the screen after only [millis] of phone time (in the midst of a transition). */
    fun glance(millis: Long, label: String) {
        // Unpaused, every frame moves the clock on by itself, so a transition ends at once;
        // paused, a frame comes as the clock passes the next one.
        ShadowChoreographer.setPaused(true)
        find(label) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        val frame = ShadowChoreographer.getFrameDelay()
        repeat((millis / frame.toMillis()).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(frame) }
        print()
        ShadowChoreographer.setPaused(false)
    }

    fun longPress(label: String) {
        find(label) { SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!()
        settle()
    }

    fun type(label: String, text: String) {
        find(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    /** The current activity, then its windows' visible texts ([descriptions], «field contents»), then new toasts. */
    fun print() {
        println("  == ${current?.javaClass?.simpleName ?: "(нет окна приложения)"}")
        nodes().forEach { node ->
            val parts = config(node)
            if (parts.isNotEmpty()) println("  " + parts.joinToString(" "))
        }
        while (toastsShown < ShadowToast.shownToastCount()) {
            toastsShown++
            println("  [всплывающее] ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun config(node: SemanticsNode): List<String> {
        val parts = ArrayList<String>()
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { parts += "[$it]" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { parts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { parts += "«${it.text}»" }
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += "($it)" }
        return parts
    }

    /** Takes the picture as the phone's compositor would, through the hardware renderer (haze's blur needs it). */
    fun screenshot(path: String) {
        val window = current!!.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy: $result" }
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  снимок экрана: $path")
    }
}
