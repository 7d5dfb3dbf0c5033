package de.zalrarix.aipbrowserde.model.aip

import org.lighthousegames.logging.KmLog
import org.lighthousegames.logging.logging

/**
 * Logger private to this file.
 */
private val log: KmLog = logging()
