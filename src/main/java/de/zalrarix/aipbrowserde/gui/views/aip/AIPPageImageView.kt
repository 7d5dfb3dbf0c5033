/*
 * Renders one page image inside a DocView and, on request, draws the page's crop rectangle and
 * numbered reference points over it. The composable reads the selection from the view model's
 * collected state and builds a bitmap. When a deprecated image exists, that bitmap is either the
 * current image or a combination of current and deprecated pixels made by createImage. The bitmap
 * is wrapped in a RotatePainter and handed to the shared PainterDocument before DocView shows it.
 * Symbol colour depends on whether geo-reference updates are locked.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.aipbrowserde.model.aip.internal.DiffOp
import de.zalrarix.aipbrowserde.model.aip.internal.diffOfRawArgbIntImageData
import de.zalrarix.compose.painter.RotatePainter
import de.zalrarix.mpdocview.compose.DocView
import de.zalrarix.mpdocview.compose.PainterDocument
import de.zalrarix.system.ImageFactoryService

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.lighthousegames.logging.logging

/**
 * Shows the page through the given document; imgSelection picks which image variant is built, and
 * showOverlay switches the geo-reference drawing on or off.
 */
@Composable
fun AIPPageImageView(viewModel: AIPPageViewModel,
                     document: PainterDocument,
                     imgSelection: PageEditorImageSelection,
                     showOverlay: Boolean) {
    // The anonymous KoinComponent groups the collected view model state with an injected
    // ImageFactoryService, so the code below reaches both through one object.
    val component = object: KoinComponent {
        val vms by viewModel.viewModelState.collectAsState()
        val imageFactoryService by inject<ImageFactoryService>()
        // Locked geo-reference updates draw in red at 30% alpha; unlocked ones draw in opaque red.
        val symbolColor = if(vms.selection.pageGeoReferenceUpdatesLocked) symbolColorLocked else symbolColorUnlocked
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Inside this block, names such as page, pageImage and pageGeoReference resolve to members
        // of the current selection.
        with(component.vms.selection) {
            // Without a page, rotation defaults to 0, which createImage accepts.
            val pageRotationOffset = page?.rotationOffset?.toInt() ?: 0
            // The bitmap is rebuilt only when one of these keys changes. document.setPainter is
            // called from inside this computation, so the document is updated only on a rebuild
            // with a non-null image. When pageImage is null the result is null and setPainter is
            // skipped.
            val pagePainter = remember(pageImage, deprecatedPageImage, deprecatedPageImageXOffset, deprecatedPageImageYOffset, imgSelection, pageRotationOffset) {
                (pageImage?.let { imageBytes ->
                    log.debug { "Prepare actual image for page '${reference?.title_en}'" }
                    // Each selection other than CURRENT mixes the two images through createImage,
                    // differing only in the DiffOp passed.
                    deprecatedPageImage?.let {
                        when(imgSelection) {
                            PageEditorImageSelection.CURRENT -> component.imageFactoryService.imageBitmapFromBytes(imageBytes)
                            PageEditorImageSelection.DEPRECATED -> createImage(
                                imageFactoryService = component.imageFactoryService,
                                pageRotationOffset = pageRotationOffset,
                                aipImage = imageBytes,
                                deprecatedPageImage = it,
                                deprecatedPageImageXOffset = deprecatedPageImageXOffset,
                                deprecatedPageImageYOffset = deprecatedPageImageYOffset,
                                diffOp = DiffOp.OVERWRITE
                            )
                            PageEditorImageSelection.OVERLAY -> createImage(
                                imageFactoryService = component.imageFactoryService,
                                pageRotationOffset = pageRotationOffset,
                                aipImage = imageBytes,
                                deprecatedPageImage = it,
                                deprecatedPageImageXOffset = deprecatedPageImageXOffset,
                                deprecatedPageImageYOffset = deprecatedPageImageYOffset,
                                diffOp = DiffOp.TRANSPARENT_WHITE
                            )
                            PageEditorImageSelection.DIFFERENCE -> createImage(
                                imageFactoryService = component.imageFactoryService,
                                pageRotationOffset = pageRotationOffset,
                                aipImage = imageBytes,
                                deprecatedPageImage = it,
                                deprecatedPageImageXOffset = deprecatedPageImageXOffset,
                                deprecatedPageImageYOffset = deprecatedPageImageYOffset,
                                diffOp = DiffOp.SQR_DIFF_RED
                            )
                        }
                    } ?: run {
                        // With no deprecated image, every selection falls back to the plain
                        // current image.
                        component.imageFactoryService.imageBitmapFromBytes(imageBytes)
                    }
                })?.let {
                    // Rotation is applied only here at paint time; createImage works on unrotated
                    // pixel buffers.
                    RotatePainter(BitmapPainter(it), pageRotationOffset)
                }?.also {
                    document.setPainter(it)
                }
            }

            // The same value serves as the text line height in sp and as the label box side in dp,
            // so a label box is one line tall.
            val lineHeight = 26
            // A cache of two measured layouts is kept for the point labels.
            val textMeasurer = rememberTextMeasurer(cacheSize = 2)
            // Remembered without keys, so the style is built once for as long as this composable
            // stays in composition.
            val drawTextStyle = remember {
                TextStyle(
                    color = Color.White,
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = lineHeight.sp,
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both
                    )
                )
            }

            // While no painter could be built, nothing is shown at all.
            pagePainter?.let {
                if(showOverlay) {
                    DocView(
                        document = document,
                        moveHandler = viewModel,
                        overlay = {
                            val cropRectLineWidth = 2.dp
                            val cropRectMarkerSize = 20.dp
                            val refPtsLineWidth = 1.dp
                            val refPtsMarkerSize = 20.dp
                            val textRectSize = lineHeight.dp
                            val textRectOffset = 20.dp

                            pageGeoReference?.let { g ->
                                try {
                                    // Draw actual crop rect
                                    drawRect(
                                        color = component.symbolColor,
                                        topLeft = Offset(g.info.cropMinX.toFloat(), g.info.cropMinY.toFloat()),
                                        size = Size((g.info.cropMaxX - g.info.cropMinX).toFloat(), (g.info.cropMaxY - g.info.cropMinY).toFloat()),
                                        style = Stroke(width = cropRectLineWidth.toPx())
                                    )

                                    // Draw crop rect "markers"
                                    val cropRectMarkerSizePx = Size(cropRectMarkerSize.toPx(), cropRectMarkerSize.toPx())
                                    // Half the marker size, used so each marker square is centred
                                    // on a crop-edge midpoint. For example, 20 dp at density 2
                                    // gives 40 px, so dw is 20 and the left marker's top-left sits
                                    // at cropMinX - 20.
                                    val dw = cropRectMarkerSizePx.width / 2
                                    val dh = cropRectMarkerSizePx.height / 2
                                    // Marker at the middle of the left edge.
                                    drawRect(
                                        color = component.symbolColor,
                                        topLeft = Offset(g.info.cropMinX - dw, (g.info.cropMaxY + g.info.cropMinY) / 2f - dh),
                                        size = cropRectMarkerSizePx,
                                        style = Fill
                                    )
                                    // Marker at the middle of the right edge.
                                    drawRect(
                                        color = component.symbolColor,
                                        topLeft = Offset(g.info.cropMaxX - dw, (g.info.cropMaxY + g.info.cropMinY) / 2f - dh),
                                        size = cropRectMarkerSizePx,
                                        style = Fill
                                    )
                                    // Marker at the middle of the top edge.
                                    drawRect(
                                        color = component.symbolColor,
                                        topLeft = Offset((g.info.cropMaxX + g.info.cropMinX) / 2f - dw, g.info.cropMinY - dh),
                                        size = cropRectMarkerSizePx,
                                        style = Fill
                                    )
                                    // Marker at the middle of the bottom edge.
                                    drawRect(
                                        color = component.symbolColor,
                                        topLeft = Offset((g.info.cropMaxX + g.info.cropMinX) / 2f - dw, g.info.cropMaxY - dh),
                                        size = cropRectMarkerSizePx,
                                        style = Fill
                                    )

                                    // Draw actual ref points
                                    g.refPoints.forEachIndexed { index, p ->
                                        drawLine(
                                            color = component.symbolColor,
                                            start = Offset(p.x.toFloat(), g.info.cropMinY.toFloat()),
                                            end = Offset(p.x.toFloat(), g.info.cropMaxY.toFloat()),
                                            strokeWidth = refPtsLineWidth.toPx()
                                        )
                                        // Together with the vertical line above, this crosses the
                                        // whole crop rectangle at the point's position, clipped to
                                        // the crop bounds rather than the view.
                                        drawLine(
                                            color = component.symbolColor,
                                            start = Offset(g.info.cropMinX.toFloat(), p.y.toFloat()),
                                            end = Offset(g.info.cropMaxX.toFloat(), p.y.toFloat()),
                                            strokeWidth = refPtsLineWidth.toPx()
                                        )
                                        // The filled dot's radius is half the marker size, so its
                                        // diameter is 20 dp.
                                        drawCircle(
                                            color = component.symbolColor,
                                            radius = refPtsMarkerSize.toPx() / 2,
                                            center = Offset(p.x.toFloat(), p.y.toFloat()),
                                            style = Fill
                                        )
                                        // The label box sits 20 dp right of and below the point,
                                        // clear of the dot's 10 dp radius.
                                        val textRectOffsetPx = Offset(p.x.toFloat() + textRectOffset.toPx(), p.y.toFloat() + textRectOffset.toPx())
                                        val textRectSizePx = Size(textRectSize.toPx(), textRectSize.toPx())
                                        drawRect(
                                            color = component.symbolColor,
                                            topLeft = textRectOffsetPx,
                                            size = textRectSizePx,
                                            style = Fill
                                        )
                                        // Labels are 1-based, so the first point in refPoints is
                                        // shown as "1".
                                        drawText(
                                            textMeasurer = textMeasurer,
                                            text = "${index + 1}",
                                            topLeft = textRectOffsetPx,
                                            style = drawTextStyle,
                                            maxLines = 1,
                                            size = textRectSizePx
                                        )
                                    }

                                } catch (e: Exception) {
                                    // A failure stops the remaining overlay drawing for this
                                    // frame. Shapes already drawn stay, and the page itself is
                                    // unaffected.
                                    log.error(e) { "Could not render geo-info." }
                                }
                            }
                        }
                    )
                } else {
                    // Without the overlay, no move handler is passed.
                    DocView(
                        document = document,
                    )
                }
            }
        }
    }
}

/**
 * Decodes both images and combines their pixels with diffOp into a new bitmap the size of the
 * current image. The deprecated image is shifted by offsets adjusted for the page rotation.
 */
private fun createImage(imageFactoryService: ImageFactoryService,
                        pageRotationOffset: Int,
                        aipImage: ByteArray,
                        deprecatedPageImage: ByteArray,
                        deprecatedPageImageXOffset: Int,
                        deprecatedPageImageYOffset: Int,
                        diffOp: DiffOp): ImageBitmap {
    val aipImageBitmap = imageFactoryService.imageBitmapFromBytes(aipImage)
    val deprecatedImageBitmap = imageFactoryService.imageBitmapFromBytes(deprecatedPageImage)
    // One Int per pixel, read as ARGB, so each buffer holds width * height entries.
    val aipImageBuf = IntArray(aipImageBitmap.width * aipImageBitmap.height)
    val deprecatedImageBuf = IntArray(deprecatedImageBitmap.width * deprecatedImageBitmap.height)
    // The result shares the current image's dimensions regardless of the deprecated image's size.
    val resultImageBuf = IntArray(aipImageBitmap.width * aipImageBitmap.height)
    // readPixels fills each buffer from its bitmap; the result buffer starts zeroed.
    aipImageBitmap.readPixels(aipImageBuf)
    deprecatedImageBitmap.readPixels(deprecatedImageBuf)

    // The stored offsets are remapped by the page rotation because the pixel buffers are
    // unrotated. For offsets (10, 5), rotation 90 gives (5, -10), 180 gives (-10, -5) and 270
    // gives (-5, 10). Any rotation other than 0, 90, 180 or 270 throws, and that exception escapes
    // the remember block above.
    val xOffset = when(pageRotationOffset) {
        0 -> deprecatedPageImageXOffset
        90 -> deprecatedPageImageYOffset
        180 -> -deprecatedPageImageXOffset
        270 -> -deprecatedPageImageYOffset
        else -> throw IllegalArgumentException("Unsupported rotation offset: $pageRotationOffset")
    }
    // Paired with the x mapping above; each case swaps or negates the stored offsets to match the
    // same rotation.
    val yOffset = when(pageRotationOffset) {
        0 -> deprecatedPageImageYOffset
        90 -> -deprecatedPageImageXOffset
        180 -> -deprecatedPageImageYOffset
        270 -> deprecatedPageImageXOffset
        else -> throw IllegalArgumentException("Unsupported rotation offset: $pageRotationOffset")
    }

    // resultImageBuf is passed as bImageData and read back afterwards, so this call is expected to
    // write the combined pixels into it in place.
    diffOfRawArgbIntImageData(
        aImageData = aipImageBuf,
        aWidth = aipImageBitmap.width,
        aHeight = aipImageBitmap.height,
        bImageData = resultImageBuf,
        cImageData = deprecatedImageBuf,
        cWidth = deprecatedImageBitmap.width,
        cHeight = deprecatedImageBitmap.height,
        bToCOffsetX = xOffset,
        bToCOffsetY = yOffset,
        diffOp = diffOp
    )

    // The bitmap is built from the filled result buffer using the current image's width and
    // height.
    return imageFactoryService.imageBitmapFromArgb(resultImageBuf, aipImageBitmap.width, aipImageBitmap.height)
}

/**
 * Both overlay colours derive from this one, so changing it recolours locked and unlocked symbols
 * alike.
 */
private val symbolColorUnlocked = Color.Red
private val symbolColorLocked = symbolColorUnlocked.copy(alpha = 0.3f)

/**
 * One logger is shared by the composable and the overlay error handling.
 */
private val log = logging()
