/*
 * Renders the reference tree of an AIP as a flat, scrollable list of rows in which only folders on
 * the current selection path are opened. Whenever the state's language, root reference or
 * selection changes, a launched effect rebuilds the row list by a depth-first walk from the root,
 * stores it in Compose state, scrolls to the selected row and copies its quoted title to the
 * clipboard. Each row draws an icon chosen by folder-or-page and by whether it lies on the
 * selection path, and a click passes its reference to the model's select call.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Task
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.gui.common.LazyColumnScrollbar
import de.zalrarix.aipbrowserde.gui.common.ThumbTooltipArea
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.title

import kotlin.jvm.internal.Ref

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.datetime.Clock

import org.lighthousegames.logging.logging

/**
 * Module logger for the timestamped debug output of the build and scroll steps.
 */
private val log = logging()

/* One visible row of the reference tree; index is its position in the flattened list. */
internal class TreeItem(
    val reference: AIPReference,
    val level: Int,
    val isSelected: Boolean,
    val index: Int,
    val key: String,
    val image: ByteArray?
)

/**
 * Owns the list state and the flattened rows; the rows are replaced only by the launched effect,
 * never during composition itself.
 */
@Composable
fun AIPTreeContent(
    aipModel: AIPModel,
    aip: AIPModelState
) {
    /* State */
    val lazyListState = rememberLazyListState()
    // Read during composition because the clipboard manager is a composition local; the suspend
    // effect below only receives it as a parameter.
    val localClipboard = LocalClipboardManager.current

    /* Painter */
    val collapsedFolderPainter = rememberVectorPainter(image = Icons.Outlined.Folder)
    val expandedFolderPainter = rememberVectorPainter(image = Icons.Outlined.FolderOpen)
    val collapsedPagePainter = rememberVectorPainter(image = Icons.Outlined.InsertDriveFile)
    val expandedPagePainter = rememberVectorPainter(image = Icons.Outlined.Task)

    /* Tree Items */
    val treeItemsState = remember { mutableStateOf(persistentListOf<TreeItem>()) }
    // Counts rows during a build so each TreeItem gets its preorder position; buildTreeItemList
    // resets it to zero before each walk, so a fresh instance per recomposition does not change
    // the result.
    val treeItemCounter = Ref.IntRef()

    // Keyed on the three inputs that decide which rows exist, their titles and where the selection
    // is; a change cancels a running effect and restarts it, building the list before scrolling so
    // the scroll looks up indices in the new list.
    LaunchedEffect(aip.language, aip.rootReference, aip.selection) {
        buildTreeItemList(treeItemCounter, aip, treeItemsState, aipModel)
        scrollToSelection(treeItemsState, aip, lazyListState, localClipboard)
    }

    /* Content */
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        val padding = 10.dp

        LazyColumn(
            state = lazyListState,
            contentPadding = PaddingValues(horizontal = padding, vertical = padding)
        ) {
            // Read from state inside the list scope, so a new list assigned by buildTreeItemList
            // recomposes the rows.
            val items = treeItemsState.value
            // Keys are reference refIds, so rows keep their identity across rebuilds; LazyColumn
            // requires unique keys, so the same refId twice among visible rows would fail.
            itemsIndexed(
                items = items,
                key = { _, item -> item.key }
            ) { itemIndex, item ->
                treeItemContent(
                    items,
                    itemIndex,
                    item,
                    aipModel,
                    aip,
                    expandedFolderPainter,
                    collapsedFolderPainter,
                    expandedPagePainter,
                    collapsedPagePainter
                )
            }
        }

        // Drawn over the list's right edge and driven by the same LazyListState, so it follows
        // both user scrolling and scrollToSelection.
        LazyColumnScrollbar(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
            scrollState = lazyListState,
            unhoverTransparent = true
        )
    }
}

/**
 * Compares by refId only, so two reference objects with the same refId both count as selected.
 */
private fun isSelectedReference(aip: AIPModelState, reference: AIPReference) =
    reference.refId == aip.selection.reference?.refId

/**
 * A reference is expanded when it sits at the same depth in the selection path: with path [root,
 * A, B], A is expanded only at level 1; the size check keeps deeper levels from indexing past the
 * path's end.
 */
private fun isExpandedReference(aip: AIPModelState, reference: AIPReference, level: Int) =
    level < aip.selection.referencePath.size && reference.refId == aip.selection.referencePath[level].refId

internal fun painterForReference(
    expandedFolderPainter: VectorPainter,
    collapsedFolderPainter: VectorPainter,
    expandedPagePainter: VectorPainter,
    collapsedPagePainter: VectorPainter,
    aip: AIPModelState,
    reference: AIPReference,
    level: Int
): Painter =
    if (reference.isFolder)
        /**
         * The open-folder icon appears exactly when addReferenceItems also lists the folder's
         * children, since both use isExpandedReference with the same level.
         */
        if (isExpandedReference(aip, reference, level))
            expandedFolderPainter
        else
            collapsedFolderPainter
    else
        if (isExpandedReference(aip, reference, level))
            /**
             * Pages use the same path test, so a page on the selection path shows the Task icon
             * instead of the plain page icon.
             */
            expandedPagePainter
        else
            collapsedPagePainter

/**
 * One row of the tree: indented by its level, the folder or page icon, and the title in the
 * state's language with the page thumbnail as tooltip. A click selects the reference.
 */
@Composable
private fun treeItemContent(
    items: PersistentList<TreeItem>,
    itemIndex: Int,
    item: TreeItem,
    aipModel: AIPModel,
    aip: AIPModelState,
    expandedFolderPainter: VectorPainter,
    collapsedFolderPainter: VectorPainter,
    expandedPagePainter: VectorPainter,
    collapsedPagePainter: VectorPainter
) {
    // Indent is 16 dp per level, so a level 2 row starts 32 dp in; the background and click area
    // span the full width because the padding is applied after them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (item.isSelected) primaryExtraLightColor else Color.Transparent)
            .clickable { aipModel.select(item.reference) }
            .padding(start = (item.level * 16).dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterForReference(
                expandedFolderPainter,
                collapsedFolderPainter,
                expandedPagePainter,
                collapsedPagePainter,
                aip,
                item.reference,
                item.level
            ),
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp).size(20.dp),
            tint = primaryDarkColor
        )
        // Folders carry a null image from addReferenceItems, so only pages pass a thumbnail to the
        // tooltip area.
        ThumbTooltipArea(item.image) {
            Text(
                text = item.reference.title(aip.language),
                color = primaryDarkColor,
                fontSize = 14.sp,
                fontWeight = if (item.isSelected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * Appends the reference and, if it is an open folder, its children recursively into treeItems in
 * depth-first preorder; closed folders and pages add one row each, so only the selection path is
 * walked below the root.
 */
private fun addReferenceItems(
    treeItemCounter: Ref.IntRef,
    aipModel: AIPModel,
    aip: AIPModelState,
    reference: AIPReference,
    level: Int,
    treeItems: MutableList<TreeItem>
) {
    fun addTreeItem(
        reference: AIPReference,
        selected: Boolean,
        counter: Int
    ) {
        // Thumbnails are fetched for pages only, by childId, during the build rather than during
        // composition.
        val image = if (!reference.isFolder) aipModel.getThumbnailImage(reference.childId) else null
        treeItems += TreeItem(reference, level, selected, counter, reference.refId, image)
    }

    val selected = isSelectedReference(aip, reference)
    addTreeItem(reference, selected, treeItemCounter.element)
    // The counter is advanced before each child, so every added row gets the previous count plus
    // one: root 0, children A and B at 1 and 2, unless A is open, in which case A's children take
    // 2, 3 and so on and B follows them.
    if (reference.isFolder && isExpandedReference(aip, reference, level)) {
        val levelInner = level + 1

        aipModel.getChildReferencesOfFolder(reference.childId)
            .forEach { referenceChild ->
                treeItemCounter.element++
                addReferenceItems(
                    treeItemCounter,
                    aipModel,
                    aip,
                    referenceChild,
                    levelInner,
                    treeItems
                )
            }
    }
}

/**
 * Rebuilds the complete row list from scratch on each call; with no root reference it publishes an
 * empty list.
 */
private fun buildTreeItemList(
    treeItemCounter: Ref.IntRef,
    aip: AIPModelState,
    treeItemsState: MutableState<PersistentList<TreeItem>>,
    aipModel: AIPModel
) {
    // Reset so indices restart at zero and match positions in treeItems.
    treeItemCounter.element = 0
    val treeItems = mutableListOf<TreeItem>()
    val reference = aip.rootReference
    if (reference != null)
        addReferenceItems(
            treeItemCounter,
            aipModel,
            aip,
            reference,
            0,
            treeItems
        )

    // Published in one assignment, so the composition sees either the old or the complete new
    // list.
    treeItemsState.value = treeItems.toPersistentList()

    log.debug { """${Clock.System.now()} Built tree item list: ${treeItems.size}""" }
}

/**
 * Runs after buildTreeItemList in the same effect, so it reads the freshly built list from the
 * state.
 */
private suspend fun scrollToSelection(
    treeItemsState: MutableState<PersistentList<TreeItem>>,
    aip: AIPModelState,
    lazyListState: LazyListState,
    localClipboard: ClipboardManager
) {
    // Scroll to selected index
    val selectedIndex =
        treeItemsState.value.filter { it.key == aip.selection.reference?.refId }
            .firstOrNull()?.index
    // No scroll happens when no row has the selected refId; otherwise the stored index equals the
    // row's position and is used directly as the LazyColumn item index.
    if (selectedIndex != null) {
        lazyListState.scrollToItem(selectedIndex)
    }
    // Put quoted title of the selection to the clipboard
    aip.selection.reference?.run {
        // Every run of the effect, including one caused only by a language change, overwrites the
        // clipboard with the selected title in the current language, wrapped in straight double
        // quotes.
        localClipboard.setText(
            AnnotatedString("\"${title(aip.language)}\"")
        )
    }
    // Logs the chosen index with the visible and total item counts as the list state reports them
    // at this point.
    log.debug {
        "${Clock.System.now()} " +
                """Scroll to selected index: s=$selectedIndex v=${lazyListState.layoutInfo.visibleItemsInfo.size} t=${lazyListState.layoutInfo.totalItemsCount}"""
    }
}
