package de.zalrarix.aipbrowserde.model.aip.internal

import org.lighthousegames.logging.logging

private val log = logging()

/** Special ICAO code for "Locktow" page. */
val artificialICAOCodeLocktow: String = "ED7J"
