package de.zalrarix.aipbrowserde.model.aip.internal

import org.lighthousegames.logging.logging

/**
 * File-private logger, created once when this file's class loads.
 */
private val log = logging()
