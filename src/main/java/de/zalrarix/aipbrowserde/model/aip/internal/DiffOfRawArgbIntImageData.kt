package de.zalrarix.aipbrowserde.model.aip.internal

private const val WHITE = 0xFFFFFFFF.toInt()

/**
 * Combines image a with image c into b, which has a's width and height. A point of c at (xc, yc)
 * lies in a and b at (xc + bToCOffsetX, yc + bToCOffsetY); outside c counts as white.
 * OVERWRITE: b shows c. TRANSPARENT_WHITE: b shows c over a, with c's white left transparent.
 * SQR_DIFF_RED: b is white where a and c match and turns red with the mean squared difference of
 * their colour channels.
 */
fun diffOfRawArgbIntImageData(
    aImageData: IntArray,
    aWidth: Int,
    aHeight: Int,
    bImageData: IntArray,
    cImageData: IntArray,
    cWidth: Int,
    cHeight: Int,
    bToCOffsetX: Int,
    bToCOffsetY: Int,
    diffOp: DiffOp
): IntArray {
    for (y in 0 until aHeight) {
        val yc = y - bToCOffsetY
        for (x in 0 until aWidth) {
            val xc = x - bToCOffsetX
            val a = aImageData[y * aWidth + x]
            val c = if (xc in 0 until cWidth && yc in 0 until cHeight) cImageData[yc * cWidth + xc] else WHITE
            bImageData[y * aWidth + x] = when (diffOp) {
                DiffOp.OVERWRITE -> c
                DiffOp.TRANSPARENT_WHITE -> if (c or 0xFF000000.toInt() == WHITE) a else c
                DiffOp.SQR_DIFF_RED -> {
                    val dr = ((a shr 16) and 0xFF) - ((c shr 16) and 0xFF)
                    val dg = ((a shr 8) and 0xFF) - ((c shr 8) and 0xFF)
                    val db = (a and 0xFF) - (c and 0xFF)
                    val d = 255 - ((dr * dr + dg * dg + db * db) / (3 * 255)).coerceAtMost(255)
                    0xFFFF0000.toInt() or (d shl 8) or d
                }
            }
        }
    }
    return bImageData
}
