@file:JvmName("PainterDocumentKt")

package de.zalrarix.mpdocview.compose

import org.lighthousegames.logging.logging

/**
 * Logger for PainterDocument.render, kept apart from log in AbstractDocumentKt.
 */
internal val painterLog = logging()
