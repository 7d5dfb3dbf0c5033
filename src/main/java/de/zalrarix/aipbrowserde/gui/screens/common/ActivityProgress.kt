/*
 * Pairs a progress counter with the text displayed alongside it.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

data class ActivityProgress(
    val counter: Int,
    val text: String,
)
