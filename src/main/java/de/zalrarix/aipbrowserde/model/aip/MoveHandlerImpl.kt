/*
 * Turns drag gestures on a page into edits of its geo reference, where the four crop edge
 * midpoints and each reference point act as draggable markers. Each move call rebuilds the markers
 * from the current reference. A new gesture id picks the marker under the pointer, and later calls
 * move it by the pointer plus the grab offset. Each edit passes a changed copy to the setter
 * callback, which the getter then returns.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.mpdocview.core.MoveHandler
import org.koin.core.component.KoinComponent

class MoveHandlerImpl(
    private val pageGeoReference: () -> AIPPageGeoReference?,
    private val setGeoReferenceOfSelectedPage: (AIPPageGeoReference) -> Unit,
    private val markerSize: Float
) : KoinComponent, MoveHandler {

    /**
     * A differing gesture id marks a new drag; since this starts at 0, an initial gesture with id
     * 0 counts as a continuation and selects nothing.
     */
    private var prevGestureId: Int = 0
    /**
     * Index into points, or -1 for none: 0 to 3 are crop edges and the rest are reference points
     * shifted by 4.
     */
    private var activePointIndex = -1
    private var painterOffsetX = 0.0f
    private var painterOffsetY = 0.0f

    private data class Offset(val x: Float, val y: Float)

    private val points = mutableListOf<Offset>()

    override fun move(deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int): Boolean {
        val first = prevGestureId != gestureId
        prevGestureId = gestureId
        pageGeoReference()?.let { geoRef ->
            createPoints(geoRef)
            if (first) {
                activePointIndex = -1
                // The first marker in list order that contains the pointer wins, so crop edges
                // take precedence over reference points.
                points.forEachIndexed { index, point ->
                    if (activePointIndex < 0) {
                        if (isInside(point.x, point.y, painterX, painterY, markerSize)) {
                            activePointIndex = index
                            // Keeping the grab offset stops the marker jumping to the pointer; a
                            // marker at (100, 50) grabbed at (97, 52) gives an offset of (3, -2).
                            painterOffsetX = point.x - painterX
                            painterOffsetY = point.y - painterY
                            points[activePointIndex] = Offset(painterX + painterOffsetX, painterY + painterOffsetY)
                            writePoint(geoRef, activePointIndex)
                            return true
                        }
                    }
                }
            } else {
                if (activePointIndex >= 0) {
                    points[activePointIndex] = Offset(painterX + painterOffsetX, painterY + painterOffsetY)
                    writePoint(geoRef, activePointIndex)
                    return true
                }
            }
        }
        /**
         * False when there is no reference, no marker was hit, or the gesture did not start on a
         * marker.
         */
        return false
    }

    private fun createPoints(geoRef: AIPPageGeoReference) {
        points.clear()
        // The four crop edge midpoints (top, right, bottom, left) come first, followed by the reference points.
        geoRef.info.run {
            points.add(Offset((cropMinX.toFloat() + cropMaxX)/2, cropMinY.toFloat()))
            points.add(Offset(cropMaxX.toFloat(), (cropMinY.toFloat() + cropMaxY)/2))
            points.add(Offset((cropMinX.toFloat() + cropMaxX)/2, cropMaxY.toFloat()))
            points.add(Offset(cropMinX.toFloat(), (cropMinY.toFloat() + cropMaxY)/2))
        }
        geoRef.refPoints.forEach { refPoint ->
            points.add(Offset(refPoint.x.toFloat(), refPoint.y.toFloat()))
        }
    }

    private fun writePoint(geoRef: AIPPageGeoReference, index: Int) {
        if (index in 0..3) moveCrop(geoRef, index, points[index].x, points[index].y)
        else moveRefPoint(geoRef, index - 4, points[index].x, points[index].y)
    }

    private fun moveRefPoint(geoRef: AIPPageGeoReference, refPointIndex: Int, painterX: Float, painterY: Float) {
        geoRef.refPoints[refPointIndex].let {
            setNewGeoReference(geoRef.copy(refPoints = geoRef.refPoints.set(refPointIndex, it.copy(x = painterX.toDouble(), y = painterY.toDouble()))))
        }
    }

    private fun moveCrop(geoRef: AIPPageGeoReference, cropIndex: Int, painterX: Float, painterY: Float) {
        val info = when (cropIndex) {
            // Each midpoint changes only its own crop bound along one axis, with the float
            // truncated to Int.
            0 -> geoRef.info.copy(cropMinY = painterY.toInt())
            1 -> geoRef.info.copy(cropMaxX = painterX.toInt())
            2 -> geoRef.info.copy(cropMaxY = painterY.toInt())
            3 -> geoRef.info.copy(cropMinX = painterX.toInt())
            else -> throw IllegalArgumentException("Crop index must be in [0, 3] but was $cropIndex")
        }
        setNewGeoReference(geoRef.copy(info = info))
    }

    private fun setNewGeoReference(geoRef: AIPPageGeoReference) {
        setGeoReferenceOfSelectedPage(geoRef)
    }

    /**
     * Compares squared distances, so no square root is needed; an offset of (3, 4) with markerSize
     * 6 gives 25 < 36, which is inside.
     */
    private fun isInside(markerX: Float, markerY: Float, painterX: Float, painterY: Float, markerSize: Float): Boolean =
        (painterX - markerX).let { px -> (painterY - markerY).let { py -> px * px + py * py } } < markerSize * markerSize
}
