package de.zalrarix.mpdocview.core.viewport.internal

import de.zalrarix.kts.geom.util.AffineTransformation

/**
 * State derived from what is specified in [DefiningViewportState].
 *
 * @param documentToDisplayTransform the affine transformation between document space and display space.
 * @param displayToDocumentTransform the affine transformation between display space and document space,
 *                                   by default the inverse of [documentToDisplayTransform].
 */
@Suppress("unused")
internal data class DerivedViewportState(
    val documentToDisplayTransform: AffineTransformation,
    val displayToDocumentTransform: AffineTransformation = documentToDisplayTransform.getInverse()
)
