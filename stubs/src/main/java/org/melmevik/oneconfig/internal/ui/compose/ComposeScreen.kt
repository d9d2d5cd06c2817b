/*
 * Stand-in for the config library's Compose screen (the library is not fetched): a game screen
 * whose compose() content is shown. Here it is composed headless in an ImageComposeScene; the
 * host feeds it pointer and key events and renders it to PNG.
 */
package org.melmevik.oneconfig.internal.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import net.minecraft.client.gui.screen.Screen
import org.jetbrains.skia.EncodedImageFormat

abstract class ComposeScreen : Screen() {
    private var scene: ImageComposeScene? = null

    @Composable
    abstract fun compose()

    /** Builds the Compose scene once; later inits (resizes) keep it. */
    override fun m_41805697() {
        if (scene == null) scene = ImageComposeScene(width, height, Density(1f)) { Host { compose() } }
    }

    /** The scene is closed after the event that replaced this screen has finished. */
    override fun removed() {
        retired += this
    }

    private fun scene() = scene ?: error("screen not shown")

    /** A pointer event: [kind] is press, release, move or scroll; [button] 0 none, 1 left, 2 right. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun pointer(kind: String, x: Float, y: Float, button: Int, shift: Boolean, scroll: Float = 0f) {
        val type = when (kind) {
            "press" -> PointerEventType.Press
            "release" -> PointerEventType.Release
            "scroll" -> PointerEventType.Scroll
            else -> PointerEventType.Move
        }
        if (type == PointerEventType.Press) held = button
        val down = if (type == PointerEventType.Release) 0 else held
        scene().sendPointerEvent(
            type, Offset(x, y), scrollDelta = Offset(0f, scroll), timeMillis = tick(),
            buttons = PointerButtons(isPrimaryPressed = down == 1, isSecondaryPressed = down == 2),
            keyboardModifiers = PointerKeyboardModifiers(isShiftPressed = shift),
            button = when (button) { 1 -> PointerButton.Primary; 2 -> PointerButton.Secondary; else -> null },
        )
        if (type == PointerEventType.Release) held = 0
        settle()
    }

    private var held = 0

    /** A key press and release (with its typed character when [char] is printable). */
    @OptIn(InternalComposeUiApi::class)
    fun key(awtCode: Int, char: Char, shift: Boolean, ctrl: Boolean) {
        val mods = (if (shift) InputEvent.SHIFT_DOWN_MASK else 0) or (if (ctrl) InputEvent.CTRL_DOWN_MASK else 0)
        val typed = char != KeyEvent.CHAR_UNDEFINED && !ctrl
        val s = scene()
        fun send(id: Int, type: KeyEventType, code: Int, location: Int) {
            val awt = KeyEvent(awtSource, id, tick(), mods, code, char, location)
            s.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(
                Key(code), type, codePoint = if (typed) char.code else 0,
                isCtrlPressed = ctrl, isShiftPressed = shift, nativeEvent = awt,
            ))
        }
        send(KeyEvent.KEY_PRESSED, KeyEventType.KeyDown, awtCode, KeyEvent.KEY_LOCATION_STANDARD)
        if (typed) send(KeyEvent.KEY_TYPED, KeyEventType.Unknown, KeyEvent.VK_UNDEFINED, KeyEvent.KEY_LOCATION_UNKNOWN)
        send(KeyEvent.KEY_RELEASED, KeyEventType.KeyUp, awtCode, KeyEvent.KEY_LOCATION_STANDARD)
        settle()
    }

    /** Renders the screen to a PNG file. */
    fun shot(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        file.writeBytes(scene().render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /** Centres of the texts (and text fields) on screen that contain [text], with their whole text. */
    fun find(text: String): List<String> {
        scene().render(clock * 1_000_000)
        val found = ArrayList<String>()
        fun visit(node: SemanticsNode) {
            val words = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            for (w in words) if (w.contains(text)) {
                val c = node.boundsInRoot.center
                found += "${c.x.toInt()} ${c.y.toInt()} $w"
            }
            node.children.forEach(::visit)
        }
        scene().semanticsOwners.forEach { visit(it.unmergedRootSemanticsNode) }
        return found
    }

    private fun tick(): Long {
        clock += 16
        return clock
    }

    /** Renders a few frames, far enough apart for animations to end and layout to follow events. */
    private fun settle() {
        repeat(3) {
            clock += 400
            scene().render(clock * 1_000_000)
        }
    }

    companion object {
        private var clock = 0L
        private val retired = ArrayList<ComposeScreen>()
        private val awtSource = object : java.awt.Component() {}

        /** Closes the scenes of screens that were replaced. */
        @JvmStatic
        fun disposeRetired() {
            for (s in retired) {
                s.scene?.close()
                s.scene = null
            }
            retired.clear()
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Host(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalClipboardManager provides HostClipboard, LocalClipboard provides HostClipboard) {
        // The game dims the world behind a screen.
        Box(Modifier.fillMaxSize().background(Color(0xFF1A1C20))) { content() }
    }
}

/** The game's clipboard, for Compose. */
@OptIn(ExperimentalComposeUiApi::class)
private object HostClipboard : ClipboardManager, Clipboard {
    override fun setText(annotatedString: AnnotatedString) = Screen.setClipboard(annotatedString.text)

    override fun getText(): AnnotatedString? = Screen.getClipboard().takeIf { it.isNotEmpty() }?.let(::AnnotatedString)

    override suspend fun getClipEntry(): ClipEntry? = Screen.getClipboard().takeIf { it.isNotEmpty() }?.let { ClipEntry(StringSelection(it)) }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        val data = clipEntry?.nativeClipEntry as? java.awt.datatransfer.Transferable
        Screen.setClipboard(data?.takeIf { it.isDataFlavorSupported(DataFlavor.stringFlavor) }?.getTransferData(DataFlavor.stringFlavor) as? String)
    }

    override val nativeClipboard: Any get() = this
}
