/*
 * Tests the mapping between document and display coordinates. It covers fitting a 400x400 document
 * into an 800x600 display, zooming and rotating about a display pivot, panning through
 * displayRefPoint, and round trips in both directions.
 */
package de.zalrarix.mpdocview.core.viewport

import kotlin.test.Test
import kotlin.test.assertEquals

class ViewportTest {
    private val vp = VPF.createViewport(VPF.createDisplayBounds(0.0, 800.0, 0.0, 600.0),
        VPF.createDocumentBounds(0.0, 400.0, 0.0, 400.0)).withFitCenteredInsideDisplayBounds()

    private fun near(x: Double, y: Double, ax: Double, ay: Double) {
        assertEquals(x, ax, 1e-9); assertEquals(y, ay, 1e-9)
    }

    private fun display(d: DocumentCoordinate, v: Viewport = vp) = v.toDisplayCoordinate(d)

    @Test
    fun fitCentersDocumentAtFitScale() {
        // The fit scale is min(800/400, 600/400) = 1.5, so the 600x600 result is centred with 100
        // px left and right: (0,0) lands at (100,0) and (200,200) at (400,300).
        assertEquals(1.5, vp.fitScale)
        near(400.0, 300.0, display(VPF.createDocumentCoordinate(200.0, 200.0)).x, display(VPF.createDocumentCoordinate(200.0, 200.0)).y)
        val corner = display(VPF.createDocumentCoordinate(0.0, 0.0))
        near(100.0, 0.0, corner.x, corner.y)
    }

    @Test
    fun zoomKeepsPivotFixed() {
        val pivot = VPF.createDisplayCoordinate(500.0, 200.0)
        val zoomed = vp.withDocumentScaling(3.0, pivot)
        val before = vp.toDocumentCoordinate(pivot)
        val after = zoomed.toDocumentCoordinate(pivot)
        near(before.x, before.y, after.x, after.y)
        val p = display(VPF.createDocumentCoordinate(before.x + 10.0, before.y), zoomed)
        // The scale is absolute, not a factor applied to 1.5: 10 document units to the right of
        // the pivot land 30 px to its right, at 530.
        near(530.0, 200.0, p.x, p.y)
    }

    @Test
    fun panMovesDocumentWithDisplayRefPoint() {
        val ref = vp.displayRefPoint
        val panned = vp.withTransforms(displayRefPoint = VPF.createDisplayCoordinate(ref.x + 10.0, ref.y + 20.0))
        val p = display(VPF.createDocumentCoordinate(0.0, 0.0), panned)
        // Moving the reference point by (10,20) moves the document origin from (100,0) to
        // (110,20).
        near(110.0, 20.0, p.x, p.y)
    }

    @Test
    fun displayDocumentRoundTrip() {
        val v = vp.withDocumentRotation(30.0, VPF.createDisplayCoordinate(123.0, 45.0))
        val d = v.toDocumentCoordinate(v.toDisplayCoordinate(VPF.createDocumentCoordinate(17.0, 333.0)))
        near(17.0, 333.0, d.x, d.y)
        val back = v.toDisplayCoordinate(v.toDocumentCoordinate(VPF.createDisplayCoordinate(700.0, 10.0)))
        near(700.0, 10.0, back.x, back.y)
    }
}
