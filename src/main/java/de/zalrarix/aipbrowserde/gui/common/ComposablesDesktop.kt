/*
 * Desktop Compose helpers: tooltip wrappers that show a text label or a thumbnail near the cursor,
 * cursor modifiers for resizing and waiting, a vertical scrollbar for lazy lists, and an AWT file
 * picker. The public openFileDialog reads the shared mainWindow, which has to be assigned before
 * the call, or no paths come back. Thumbnails are decoded by an ImageFactoryService looked up
 * through Koin while the tooltip composes.
 */
package de.zalrarix.aipbrowserde.gui.common

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.system.ImageFactoryService

import java.awt.Cursor
import java.awt.FileDialog
import java.io.FilenameFilter

import okio.Path
import okio.Path.Companion.toOkioPath

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Parent window for file dialogs; while it is null, openFileDialog returns an empty set.
 */
var mainWindow: ComposeWindow? = null

@Composable
fun ToolbarTooltipArea(
    contentDescription: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {

    // The label shows after the pointer rests for 500 ms, 15 dp right of and below the cursor, on
    // a shadowed surface with rounded corners.
    TooltipArea(
        tooltip = {
            Surface(
                modifier = Modifier
                    .shadow(elevation = 4.dp),
                shape = RoundedCornerShape(4.dp),
                color = primaryUltraLightColor
            ) {
                Text(text = contentDescription, modifier = Modifier.padding(4.dp))
            }
        },
        modifier = modifier,
        delayMillis = 500,
        tooltipPlacement = TooltipPlacement.CursorPoint(
            offset = DpOffset(x = 15.dp, y = 15.dp),
            alignment = Alignment.BottomEnd
        )
    ) {
        content()
    }
}

@Composable
fun ThumbTooltipArea(
    thumbBytes: ByteArray?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {

    // Uses the same cursor placement as the toolbar tooltip, but appears at once with no delay.
    TooltipArea(
        tooltip = {
            if (thumbBytes != null) {
                val shape = RoundedCornerShape(5.dp)
                // An anonymous KoinComponent resolves the service, and the bytes are decoded again
                // on each composition of the tooltip, since nothing here remembers the bitmap.
                val bitmap: ImageBitmap =
                    object : KoinComponent { val imageFactoryService: ImageFactoryService by inject() }.imageFactoryService.imageBitmapFromBytes(thumbBytes)
                // Unspecified tint keeps the bitmap's own colours; the 5 dp padding sits inside
                // the 128 dp size, so clip, border and white background apply to the inner 118 dp.
                Icon(
                    bitmap = bitmap,
                    contentDescription = "",
                    modifier = Modifier
                        .size(128.dp)
                        .padding(5.dp)
                        .clip(shape)
                        .border(3.dp, primaryDarkColor, shape)
                        .background(Color.White),
                    tint = Color.Unspecified
                )
            }
        },
        modifier = modifier,
        delayMillis = 0,
        tooltipPlacement = TooltipPlacement.CursorPoint(
            offset = DpOffset(x = 15.dp, y = 15.dp),
            alignment = Alignment.BottomEnd
        )
    ) {
        content()
    }
}

/**
 * True picks the east-west resize arrow and false the north-south one.
 */
fun Modifier.cursorForResize(isHorizontal: Boolean): Modifier = this.pointerHoverIcon(
    PointerIcon(Cursor(if (isHorizontal) Cursor.E_RESIZE_CURSOR else Cursor.N_RESIZE_CURSOR))
)

/**
 * False sets the default arrow, so the modifier can stay applied and just switch between the two
 * cursors.
 */
fun Modifier.cursorForWait(isWaiting: Boolean): Modifier = this.pointerHoverIcon(
    PointerIcon(Cursor(if (isWaiting) Cursor.WAIT_CURSOR else Cursor.DEFAULT_CURSOR))
)

@Composable
fun LazyColumnScrollbar(
    modifier: Modifier,
    scrollState: LazyListState,
    unhoverTransparent: Boolean
) {
    // A transparent unhover colour keeps the scrollbar hidden until the pointer is over it.
    if (unhoverTransparent) {
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scrollState = scrollState),
            modifier = modifier,
            style = defaultScrollbarStyle().copy(unhoverColor = Color.Transparent)
        )
    } else {
        VerticalScrollbar(adapter = rememberScrollbarAdapter(scrollState = scrollState), modifier = modifier)
    }
}

private fun openFileDialog(
    window: ComposeWindow,
    title: String,
    allowedExtensions: List<String>,
    allowMultiSelection: Boolean
): Set<Path> {
    val dialog = FileDialog(window, title, FileDialog.LOAD)
    dialog.isMultipleMode = allowMultiSelection
    // Extensions are expected with their dot: ".png" and ".jpg" give the preset name
    // "*.png;*.jpg".
    dialog.file = allowedExtensions.joinToString(";") { "*$it" }
    // endsWith is case-sensitive here, so "A.PNG" fails the ".png" filter.
    dialog.filenameFilter = FilenameFilter { _, name -> allowedExtensions.any { name.endsWith(it) } }
    // The AWT file dialog is modal, so this call blocks until the user closes it.
    dialog.isVisible = true
    // A cancelled dialog has no files, which gives an empty set.
    return dialog.files.map { it.toOkioPath() }.toSet()
}

fun openFileDialog(
    title: String,
    allowedExtensions: List<String>,
    allowMultiSelection: Boolean = true
): Set<Path> {
    // Returns the picked paths early when a window is set.
    mainWindow?.let { window ->
        return openFileDialog(window, title, allowedExtensions, allowMultiSelection)
    }
    return emptySet()
}
