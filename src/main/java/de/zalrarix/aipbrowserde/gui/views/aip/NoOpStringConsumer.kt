/*
 * Shared String callback that ignores its argument and does nothing.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

internal object NoOpStringConsumer: (String) -> Unit {
    override fun invoke(text: String)  = Unit
}
