/*
 * Drives the page geo-reference editor, its Compose views and the document view against the model
 * StandIn shares across tests. The helpers select page VP00008, wait until no database update
 * runs, unlock geo-reference updates, and read the database file back through a fresh
 * AIPDBManager, so tests check both the shown state and what is stored. A test that switches the
 * served edition switches back and drops the page's images in its finally block.
 */
package de.zalrarix.aipbrowserde.editor

import StandIn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.moveTo
import de.zalrarix.aipbrowserde.gui.views.aip.AIPPageEditorView
import de.zalrarix.aipbrowserde.gui.views.aip.AIPPageImageView
import de.zalrarix.aipbrowserde.gui.views.aip.PageEditorImageSelection
import de.zalrarix.aipbrowserde.gui.views.aip.Shifter
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.GeoInfo
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.IntTextFieldValue
import de.zalrarix.aipbrowserde.model.aip.PageGeoReferenceEditor
import de.zalrarix.aipbrowserde.model.aip.internal.AIPDBManager
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPGeoRefEditorViewModelState
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.core.guisupport.TextFieldValue
import de.zalrarix.mpdocview.compose.DocView
import de.zalrarix.mpdocview.compose.PainterDocument
import de.zalrarix.mpdocview.core.viewport.VPF
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The page editor, and the pan and wheel zoom of the page view. */
@OptIn(ExperimentalTestApi::class)
class PageEditorTest {
    @get:Rule val rule = createComposeRule()
    private val model = StandIn.aipModel
    /**
     * Runs the view models' coroutines and is cancelled after each test, stopping their work.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val page = "VP00008" // EDFE Visual Approach Chart, changed in the second edition

    @After fun cancel() = scope.cancel()

    /**
     * Waits until no database update runs and p holds; the default waits only for the update to
     * end.
     */
    private fun idle(p: (AIPModelState) -> Boolean = { true }) = StandIn.awaitState { !it.isUpdatingDatabase && p(it) }
    private fun AIPPageViewModel.await(p: (AIPGeoRefEditorViewModelState) -> Boolean) =
        runBlocking { withTimeout(60_000) { viewModelState.first(p) } }
    /**
     * Waits for the reference tree before searching it for the reference whose child is the page.
     */
    private fun select() = idle { it.rootReference != null }.let { model.select(model.getAllReferences().first { it.childId == page }) }
    /**
     * Selects the page, waits until the view model holds it and its image, shows the editor and
     * unlocks updates, then waits until the unlock shows in the state.
     */
    private fun unlockedEditor() = AIPPageViewModel(scope).apply {
        select()
        await { it.selection.page?.id == page && it.selection.pageImage != null }
        setShowGeoRefEditor(true)
        setPageGeoReferenceUpdatesLocked(false)
        await { !it.selection.pageGeoReferenceUpdatesLocked }
    }
    /** Reads as the next start of the program does: from the database file. */
    private fun <T> stored(read: AIPDBManager.() -> T) =
        AIPDBManager((model as AIPModelImpl).rootStorageDir) { _, _, _ -> }.run { try { read() } finally { dispose() } }
    /**
     * Captures the composed root as ARGB ints in row order, for counting colours or comparing
     * frames.
     */
    private fun pixels() = rule.onRoot().captureToImage().toAwtImage().let { it.getRGB(0, 0, it.width, it.height, null, 0, it.width).toList() }
    /**
     * The page is selected and its image loaded first, so the switch turns that image into the
     * deprecated one; the model is then rebuilt from the served data, and the wait ends once the
     * tree is back with nothing selected.
     */
    private fun edition(e: Int) {
        select()
        idle { it.selection.page?.id == page && it.selection.pageImage != null } // becomes the deprecated image
        StandIn.edition(e)
        model.resetAIPCoreModelFromOrigin { _, _ -> }
        idle { it.rootReference != null && it.selection.reference == null }
    }

    @Test
    fun editorRules() {
        // Image 800 x 1100 px, crop box (80, 160) to (720, 1000), inverse scale 25000; the second
        // point has a negative longitude.
        val g = AIPPageGeoReference("p", GeoInfo("VP1", "2026-10-29", "2025-05-15", "SHA-256", null, 25000, 0, 800, 1100, 80, 160, 720, 1000),
            persistentListOf(GeoRefPoint(8 + 37 / 60.0, 49 + 59 / 60.0, 121.0, 206.0), GeoRefPoint(-(8 + 40 / 60.0), 49 + 57 / 60.0, 655.0, 759.0)))
        val e = PageGeoReferenceEditor(pageGeoReference = g)
        assertEquals(g, e.currentPageGeoReference) // degrees and minutes give the stored angles back
        // Sets the text, then reads whether the field accepted it; currentPageGeoReference follows
        // every set.
        fun valid(f: IntTextFieldValue, s: String) = f.set(s).let { f.stateFlow.value.isValid }
        // A single invalid field is enough to make currentPageGeoReference null.
        assertFalse(valid(e.refPt1LatMin, "75"))
        assertNull(e.currentPageGeoReference)
        assertFalse(valid(e.refPt1LatMin, "5x"))
        assertFalse(valid(e.refPt1LatDeg, "91"))
        assertFalse(valid(e.invScale, "0"))
        assertFalse(valid(e.cropMaxX, "801")) // outside the image
        assertFalse(valid(e.cropMinX, "720")) // not below the stored maximum
        assertFalse(valid(e.refPt2X, "721")) // outside the stored crop box
        // cropMaxX 800 equals the image width and is accepted, which lets refPt2X 720 pass on the
        // next line.
        assertTrue(valid(e.refPt1LatMin, "0") && valid(e.refPt1LatDeg, "49") && valid(e.invScale, "50000") && valid(e.cropMaxX, "800"))
        assertTrue(valid(e.cropMinX, "0") && valid(e.refPt2X, "720"))
        // Every field ends on a valid text, so a result exists again with the new values.
        assertEquals(g.copy(info = g.info.copy(invScale = 50000, cropMinX = 0, cropMaxX = 800),
            refPoints = persistentListOf(g.refPoints[0].copy(latitude = 49.0), g.refPoints[1].copy(x = 720.0))), e.currentPageGeoReference)
        // Without a page every value is invalid.
        PageGeoReferenceEditor().run { assertFalse(valid(invScale, "25000")); assertNull(currentPageGeoReference) }
        // The default check compares with the undefined value set last.
        TextFieldValue<Int>(stringToValue = { it.toInt() }, valueToString = { it.toString() }, initialValue = 5).run { setUndefinedValue(5); assertFalse(stateFlow.value.isValid) }
    }

    @Test
    fun geoReferencesAPageByTypingAndDragging() {
        val vm = unlockedEditor()
        val e = vm.viewModelState.value.editor
        assertNull(e.currentPageGeoReference) // a page without geo-reference: no scale and no points yet
        // With no stored geo-reference the crop fields already hold the full box (0, 0) to (800,
        // 1100), while scale and points are empty.
        assertEquals(listOf(0, 0, 800, 1100), listOf(e.cropMinX, e.cropMinY, e.cropMaxX, e.cropMaxY).map { it.stateFlow.value.value })
        listOf(e.invScale to "25000", e.cropMinX to "80", e.cropMinY to "160", e.cropMaxX to "720", e.cropMaxY to "1000",
            e.refPt1LonDeg to "8", e.refPt1LonMin to "37", e.refPt1LatDeg to "49", e.refPt1LatMin to "75", e.refPt1X to "121",
            e.refPt1Y to "206", e.refPt2LonDeg to "8", e.refPt2LonMin to "40", e.refPt2LatDeg to "49", e.refPt2LatMin to "57",
            e.refPt2X to "655", e.refPt2Y to "759").forEach { (field, text) -> field.set(text) }
        vm.setCurrentGeoReference() // the minute of 75 stores nothing
        e.refPt1LatMin.set("59")
        vm.setCurrentGeoReference()
        // The save is asynchronous, so the test waits until the selection carries the
        // geo-reference.
        val saved = idle { it.selection.pageGeoReference != null }.selection.pageGeoReference!!
        assertEquals(GeoRefPoint(8 + 37 / 60.0, 49 + 59 / 60.0, 121.0, 206.0), saved.refPoints[0])
        assertEquals(listOf(25000, 80, 160, 720, 1000), saved.info.run { listOf(invScale, cropMinX, cropMinY, cropMaxX, cropMaxY) })
        // A fresh AIPDBManager on the same directory reads the same value back from the file.
        assertEquals(saved, stored { pageGeoReference(page) })

        // Drags marker 1 by (10, 5), then shifts everything by (2, 1).
        vm.move(0f, 0f, 123f, 204f, 1)
        // The first move at (123, 204), two pixels from marker 1 at (121, 206), picks it up; this
        // one to (133, 209) moves it by (10, 5), so the marker ends at (131, 211).
        vm.move(0f, 0f, 133f, 209f, 1)
        vm.await { it.editor.refPt1X.stateFlow.value.value == 131 }
        // Shifts points and crop box by (2, 1) and stores them: (131, 211) becomes (133, 212),
        // (655, 759) becomes (657, 760), and (80, 160, 720, 1000) becomes (82, 161, 722, 1001).
        vm.setCurrentGeoReference(2, 1)
        val shifted = idle { it.selection.pageGeoReference?.info?.cropMinX == 82 }.selection.pageGeoReference!!
        assertEquals(listOf(133.0, 212.0, 657.0, 760.0), shifted.refPoints.flatMap { listOf(it.x, it.y) })
        assertEquals(listOf(82, 161, 722, 1001), shifted.info.run { listOf(cropMinX, cropMinY, cropMaxX, cropMaxY) })

        // Clearing removes the geo-reference from the selection and from the database file.
        vm.clearCurrentGeoReference()
        idle { it.selection.pageGeoReference == null }
        assertNull(stored { pageGeoReference(page) })
    }

    @Test
    fun editorPanelMarksAnInvalidMinute() {
        val vm = unlockedEditor()
        rule.setContent { AIPPageEditorView(vm, mutableStateOf(PageEditorImageSelection.CURRENT)) }
        fun red() = pixels().count { it == 0xFFFF0000.toInt() }
        val latMin1 = rule.onAllNodes(hasSetTextAction())[8] // scale, 4 crop values, then lon, lon', lat, lat'
        // A valid minute first gives the count of red pixels shown anyway.
        latMin1.performTextReplacement("30")
        val marked = red()
        latMin1.performTextReplacement("75")
        assertEquals("75", vm.viewModelState.value.editor.refPt1LatMin.stateFlow.value.stringValue)
        // More than 20 extra red pixels count as the mark on the field.
        assertTrue(red() > marked + 20)
    }

    @Test
    fun shifterButtonsTakeMouseClicksBesideTheirSymbol() {
        val shifts = mutableListOf<Pair<Int, Int>>()
        rule.setContent { Shifter(true, { x, y -> shifts += x to y }) }
        // The first four clickable nodes are the shifter's buttons; each is clicked 10 px right of
        // and 4 px below its centre.
        val buttons = rule.onAllNodes(hasClickAction())
        (0 until 4).forEach { buttons[it].performMouseInput { click(center + Offset(10f, 4f)) } }
        assertEquals(listOf(0 to -1, -1 to 0, 1 to 0, 0 to 1), shifts)
    }

    @Test
    fun showsDeprecatedOverlayDifferenceAndShiftsTheOffset() {
        // The finally block switches back only when this test did the switching.
        val first = StandIn.edition == 1
        // The second edition changes this page, so its earlier image becomes the deprecated one to
        // overlay.
        if (first) edition(2)
        try {
            val vm = unlockedEditor()
            vm.await { it.selection.deprecatedPageImage != null }
            val shown = mutableStateOf(PageEditorImageSelection.CURRENT)
            val document = PainterDocument().apply { enableAutoFit() }
            rule.setContent { AIPPageImageView(vm, document, shown.value, false) }
            // Shows each image selection in turn and waits for its frame before capturing.
            val images = PageEditorImageSelection.entries.map { shown.value = it; rule.waitForIdle(); pixels() }
            assertEquals(4, images.toSet().size)
            assertTrue(images[3].count { it == -1 } > images[3].size / 2) // the difference is white where nothing changed

            // Offsets add to the current ones: (3, 0) then (0, -1) gives (3, -1), and (-3, 1)
            // below returns to (0, 0).
            vm.setCurrentDeprecatedHighResImageOffset(3, 0)
            vm.await { it.selection.deprecatedPageImageXOffset == 3 }
            vm.setCurrentDeprecatedHighResImageOffset(0, -1)
            vm.await { it.selection.deprecatedPageImageYOffset == -1 }
            assertEquals(3L to -1L, stored { deprecatedHighResImage(page)!!.run { xOffset to yOffset } })
            rule.waitForIdle()
            // shown still holds the last selection, the difference, whose frame must change after
            // the shift.
            assertFalse(pixels() == images[3])
            vm.setCurrentDeprecatedHighResImageOffset(-3, 1)
            vm.await { it.selection.deprecatedPageImageXOffset == 0 && it.selection.deprecatedPageImageYOffset == 0 }
        } finally {
            // Back to the first edition as the other tests find it; the images of the page are fetched anew.
            if (first) edition(1).also { stored { deleteHighResImage(page); deleteAllDeprecatedHighResImages() }; model.clearMessages() }
        }
    }

    @Test
    fun pansAndZoomsWithTheMouse() {
        val document = PainterDocument(BitmapPainter(ImageBitmap(200, 400))).apply { enableAutoFit() }
        rule.setContent { DocView(document) }
        rule.waitForIdle()
        val fit = document.viewport.documentScaling
        // One wheel step of -1 zooms in by a factor of sqrt(2).
        rule.onRoot().performMouseInput { scroll(-1f) }
        assertEquals(fit * sqrt(2.0), document.viewport.documentScaling, 1e-9)
        fun under(x: Double, y: Double) = document.viewport.toDocumentCoordinate(VPF.createDisplayCoordinate(x, y))
        val grabbed = under(100.0, 100.0)
        // Drags from (100, 100) to (150, 130); the grabbed document point must lie under (150,
        // 130) afterwards.
        rule.onRoot().performMouseInput { moveTo(Offset(100f, 100f)); press(); moveTo(Offset(150f, 130f)); release() }
        assertEquals(grabbed.x, under(150.0, 130.0).x, 1e-6)
        assertEquals(grabbed.y, under(150.0, 130.0).y, 1e-6)
        // The opposite step divides by the same factor, back to the fitted scaling.
        rule.onRoot().performMouseInput { scroll(1f) }
        assertEquals(fit, document.viewport.documentScaling, 1e-9)
    }
}
