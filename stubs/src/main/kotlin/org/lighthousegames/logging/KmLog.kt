// Stand-in for the kmlogging library (org.lighthousegames.logging), which no registry here serves.
// Only the members the program calls; every call hands on to SLF4J, so that the simple logger's
// settings (level, date format, log file) made at start-up take effect.
package org.lighthousegames.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** A logger named after the class (or file) that created it. */
class KmLog(val tagName: String) {

    // Created on first use, after the start-up code has set the simple logger's properties.
    private val logger: Logger by lazy { LoggerFactory.getLogger(tagName) }

    fun d(msg: () -> Any?) = debug(msg)

    fun debug(msg: () -> Any?) {
        if (logger.isDebugEnabled) logger.debug(msg().toString())
    }

    fun info(msg: () -> Any?) {
        if (logger.isInfoEnabled) logger.info(msg().toString())
    }

    fun warn(msg: () -> Any?) {
        if (logger.isWarnEnabled) logger.warn(msg().toString())
    }

    fun e(err: Throwable? = null, msg: () -> Any?) = error(err, msg)

    fun error(err: Throwable? = null, msg: () -> Any?) {
        if (logger.isErrorEnabled) logger.error(msg().toString(), err)
    }
}

/** A logger whose tag is the calling class, its `Kt` file suffix and nesting dropped. */
fun logging(tag: String? = null): KmLog {
    if (tag != null) return KmLog(tag)
    // The first frame outside this file (logging's default-argument bridge is a frame of this file too).
    val caller = Throwable().stackTrace.firstOrNull { it.className != "org.lighthousegames.logging.KmLogKt" }?.className ?: "KmLog"
    return KmLog(caller.substringAfterLast('.').substringBefore('$').removeSuffix("Kt"))
}
