@file:JvmName("AbstractDocumentKt")

package de.zalrarix.mpdocview.compose

import org.lighthousegames.logging.logging
import kotlin.math.sqrt

internal val log = logging()

internal val SQRT_TWO = sqrt(2.0)
/**
 * One zoomIn followed by one zoomOut restores the scaling, unless a clamp applied.
 */
internal val ONE_OVER_SQRT_TWO = 1 / SQRT_TWO

/**
 * Installed as onBoundsChange. It refits silently, like the bounds update that triggers it.
 */
internal fun autoFitInView(document: Document) {
    document.fitInView(silent = true)
}
