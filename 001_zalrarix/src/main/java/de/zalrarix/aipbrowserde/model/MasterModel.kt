package de.zalrarix.aipbrowserde.model

import org.lighthousegames.logging.logging

/**
 * File-private logger, not visible to other files in this package.
 */
private val log = logging()
