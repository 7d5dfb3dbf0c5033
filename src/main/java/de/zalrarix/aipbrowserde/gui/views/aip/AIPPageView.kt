/*
 * Renders the AIP page screen as a toolbar above a page image area, with an optional page editor
 * on the right. The screen state comes from a view model built through buildViewModel and is read
 * as a Compose State, so any change in selection, database update flag, device type or editor
 * visibility recomposes the view. The toolbar buttons hand either the view model or a locally
 * remembered PainterDocument to action objects, and zoom calls go straight to the document. The
 * same document and the image selection state are shared with AIPPageImageView and
 * AIPPageEditorView below the toolbar.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.IconToggleButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.common.cursorForWait
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.compose.viewmodel.buildViewModel
import de.zalrarix.mpdocview.compose.PainterDocument

@Composable
fun AIPPageView() {
    // The disposer disposes of the view model when buildViewModel releases it.
    val viewModel = buildViewModel(
        AIPPageViewModelFactory,
        AIPPageViewModelDisposer
    )
    // The State object vms is kept next to its delegated value. The value drives this composition,
    // while vms itself is passed to the rotate actions.
    val vms = viewModel.viewModelState.collectAsState()
    val viewModelState by vms

    // Recomputed only when the selected reference or the update flag changes. A null reference
    // gives false through the elvis, and a folder gives false. A non-folder gives true only while
    // no database update is running.
    val pageButtonEnabled = remember(
        viewModelState.selection.reference, viewModelState.isUpdatingDatabase
    ) {
        viewModelState.selection.reference
            ?.let {
                !it.isFolder && !viewModelState.isUpdatingDatabase
            }
            ?: false
    }
    // True only for a folder reference, with no update running, for which the view model's
    // isAerodromeReference returns true. Because && short-circuits, isAerodromeReference is called
    // only for folders outside an update.
    val aerodromeButtonEnabled = remember(
        viewModelState.selection.reference, viewModelState.isUpdatingDatabase
    ) {
        viewModelState.selection.reference
            ?.let {
                it.isFolder && !viewModelState.isUpdatingDatabase && viewModel.isAerodromeReference(it)
            }
            ?: false
    }

    // Remembered without keys, so the same document instance serves every page shown here and is
    // shared by the reset button, the zoom buttons and the image view. enableAutoFit runs only
    // when the document is created.
    val document = remember {
        PainterDocument().apply {
            enableAutoFit()
        }
    }
    // Keyed on the page image, so selecting another page image creates a fresh state set to
    // CURRENT. The editor's choice of image never carries over to a different page.
    val imgSelection = remember(viewModelState.selection.pageImage) {
        mutableStateOf(PageEditorImageSelection.CURRENT)
    }
    // Page buttons are drawn ultra light when usable and extra light when disabled.
    val buttonTint = if (pageButtonEnabled) {
        primaryUltraLightColor
    } else {
        primaryExtraLightColor
    }
    // The save button gets its own tint because it also works for aerodrome folders. With an
    // aerodrome folder selected, the page buttons look disabled while the save button looks
    // enabled.
    val pageOrAerodromeButtonTint = if (pageButtonEnabled || aerodromeButtonEnabled) {
        primaryUltraLightColor
    } else {
        primaryExtraLightColor
    }
    // The touch flag selects the styling hints, which here set the toolbar height through
    // navBarSize.
    val stylingHints = stylingHints(viewModelState.primaryDevice == PrimaryDevice.TOUCH)
    // cursorForWait is given isUpdatingDatabase and applies to the whole column, toolbar and image
    // area alike.
    Column(modifier = Modifier.cursorForWait(viewModelState.isUpdatingDatabase)) {
        // Control panel
        Row(
            modifier = Modifier
                .height(stylingHints.navBarSize.dp)
                .fillMaxWidth()
                .background(primaryColor),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // spacedBy adds 10dp only between children, so this zero-width spacer gives the first
            // button a 10dp gap from the left edge.
            Spacer(Modifier.width(0.dp))

            // Previous page button
            val goToPreviousPageDescription = "Go to previous page."
            ToolbarTooltipArea(goToPreviousPageDescription) {
                // Like every page button, this one is disabled when no non-folder reference is
                // selected or while the database is updating.
                IconButton(
                    onClick = PreviousPageAction(viewModel),
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.NavigateBefore,
                        contentDescription = goToPreviousPageDescription,
                        tint = buttonTint
                    )
                }
            }

            // Next page button
            val goToNextPageDescription = "Go to next page."
            ToolbarTooltipArea(goToNextPageDescription) {
                IconButton(
                    onClick = NextPageAction(viewModel),
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.NavigateNext,
                        contentDescription = goToNextPageDescription,
                        tint = buttonTint
                    )
                }
            }

            // Two spacers of equal weight split the free width evenly, so the effective date sits
            // centred between the navigation buttons and the zoom buttons.
            Spacer(Modifier.weight(0.5f))

            // The date text appears only when the selection has a page with an effective date.
            // Without one, the two weighted spacers simply meet.
            viewModelState.selection.page?.effectiveIsoDate?.let {
                Text(
                    text = "Effective: $it",
                    color = primaryUltraLightColor
                )
                // The deprecation marker is nested inside the date block, so it shows only when
                // both an effective date and a deprecated page image exist.
                viewModelState.selection.deprecatedPageImage?.let {
                    Spacer(Modifier.width(5.dp))
                    Icon(
                        imageVector = Icons.Default.NewReleases,
                        contentDescription = "Deprecated page available.",
                        modifier = Modifier.size(14.dp),
                        tint = primaryUltraLightColor
                    )
                }
            }

            Spacer(Modifier.weight(0.5f))

            // Reset button
            val resetDescription = "Reset."
            ToolbarTooltipArea(resetDescription) {
                // Reset hands the remembered document to EnableAutoFitAction instead of going
                // through the view model.
                IconButton(
                    onClick = EnableAutoFitAction(document),
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.ZoomOutMap,
                        contentDescription = resetDescription,
                        tint = buttonTint
                    )
                }
            }

            // Zoom in button
            val zoomInDescription = "Zoom in."
            ToolbarTooltipArea(zoomInDescription) {
                // Zoom calls act on the local document, and no view model call is made here.
                IconButton(
                    onClick = { document.zoomIn() },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.ZoomIn,
                        contentDescription = zoomInDescription,
                        tint = buttonTint
                    )
                }
            }

            // Zoom out button
            val zoomOutDescription = "Zoom out."
            ToolbarTooltipArea(zoomOutDescription) {
                IconButton(
                    onClick = { document.zoomOut() },
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.ZoomOut,
                        contentDescription = zoomOutDescription,
                        tint = buttonTint
                    )
                }
            }

            // Rotate CCW button
            val rotate90DegreesCcwDescription = "Rotate page 90˚ counterclockwise."
            ToolbarTooltipArea(rotate90DegreesCcwDescription) {
                // Reads the page rotation from the state when the click happens.
                IconButton(
                    onClick = RotateLeftAction(viewModel, vms),
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.RotateLeft,
                        contentDescription = rotate90DegreesCcwDescription,
                        tint = buttonTint
                    )
                }
            }

            // Rotate CW button
            val rotate90DegreesCwDescription = "Rotate page 90˚ clockwise."
            ToolbarTooltipArea(rotate90DegreesCwDescription) {
                IconButton(
                    onClick = RotateRightAction(viewModel, vms),
                    enabled = pageButtonEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.RotateRight,
                        contentDescription = rotate90DegreesCwDescription,
                        tint = buttonTint
                    )
                }
            }

            // Store page or aerodrome button
            val savePageDescription = "Store selected page(s) in the export directory."
            ToolbarTooltipArea(savePageDescription) {
                // Enabled for a page or an aerodrome folder, matching the tint chosen above.
                IconButton(
                    onClick = ExportSelectedPagesAction(viewModel),
                    enabled = pageButtonEnabled || aerodromeButtonEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.Save,
                        contentDescription = savePageDescription,
                        tint = pageOrAerodromeButtonTint
                    )
                }
            }

            // Because of spacedBy, this empty spacer doubles the gap before the editor toggle to
            // 20dp, setting it apart from the save button.
            Spacer(Modifier.width(0.dp))

            // Geo-reference editor button
            val geoReferenceEditorDescription = "Open page editor..."
            ToolbarTooltipArea(geoReferenceEditorDescription) {
                // There is no enabled argument, so the editor can be opened or closed even with no
                // page selected or during a database update. The icon is ultra light while checked
                // and otherwise follows buttonTint.
                IconToggleButton(
                    checked = viewModelState.showGeoRefEditor,
                    onCheckedChange = GeoRefEditorToggle(viewModel)
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = geoReferenceEditorDescription,
                        tint = if (viewModelState.showGeoRefEditor) primaryUltraLightColor else buttonTint
                    )
                }
            }

            // This trailing spacer leaves a 10dp gap at the right edge.
            Spacer(Modifier.width(0.dp))
        }

        // Page image area plus optional page editor
        Row(
            modifier = Modifier.fillMaxSize()
        ) {
            // Weight 1f gives the image column all the width the editor leaves.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // With the editor closed, the image always shows CURRENT, whatever imgSelection
                // holds. For example, after choosing another image and closing the editor, the
                // current image returns. Reopening the editor on the same page image restores the
                // choice.
                val actualImageSelection = if (viewModelState.showGeoRefEditor)
                    imgSelection.value else PageEditorImageSelection.CURRENT
                // The overlay is drawn only in editing mode and only on the current image, never
                // on another selection.
                val showOverlay =
                    viewModelState.showGeoRefEditor &&
                            actualImageSelection == PageEditorImageSelection.CURRENT
                AIPPageImageView(
                    viewModel = viewModel,
                    document = document,
                    imgSelection = actualImageSelection,
                    showOverlay = showOverlay
                )
            }
            if (viewModelState.showGeoRefEditor) {
                // The editor receives the MutableState itself, so a choice made there changes
                // imgSelection and recomposes the image column.
                AIPPageEditorView(viewModel, imgSelection)
            }
        }
    }
}
