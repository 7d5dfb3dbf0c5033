/*
 * Declares the package-wide logger that MapServiceImpl uses to report failures.
 */
package de.zalrarix.system.internal

import org.lighthousegames.logging.logging

internal val log = logging()
