/*
 * Declares the GUI layer's Koin dependency module, which currently registers no definitions.
 */
package de.zalrarix.aipbrowserde.gui

import org.koin.dsl.module

val guiModule = module {

}
