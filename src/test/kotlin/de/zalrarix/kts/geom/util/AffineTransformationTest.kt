/*
 * Checks that compose applies the receiver first and then the argument, that rotation turns about
 * a given point, and that the inverse maps a transformed point back within 1e-9.
 */
package de.zalrarix.kts.geom.util

import org.locationtech.jts.geom.Coordinate
import kotlin.math.PI
import kotlin.test.Test
import kotlin.test.assertEquals

class AffineTransformationTest {
    private fun assertNear(x: Double, y: Double, c: Coordinate) {
        assertEquals(x, c.x, 1e-9); assertEquals(y, c.y, 1e-9)
    }

    @Test
    fun transformAppliesScaleThenTranslation() {
        val t = AffineTransformation.scaleInstance(2.0, 3.0).compose(AffineTransformation.translationInstance(5.0, -1.0))
        // Scaling (1,1) by (2,3) gives (2,3), and shifting that by (5,-1) gives (7,2).
        assertNear(7.0, 2.0, t.transform(Coordinate(1.0, 1.0), Coordinate()))
        // A quarter turn of (2,0) about (1,0) lands at (1,1).
        assertNear(1.0, 1.0, AffineTransformation.rotationInstance(PI / 2, 1.0, 0.0).transform(Coordinate(2.0, 0.0), Coordinate()))
    }

    @Test
    fun inverseUndoesTransform() {
        val t = AffineTransformation.rotationInstance(0.7, 3.0, 4.0).compose(AffineTransformation.scaleInstance(2.0, 2.0))
        val p = t.transform(Coordinate(-8.0, 9.5), Coordinate())
        assertNear(-8.0, 9.5, t.getInverse().transform(p, Coordinate()))
    }
}
