/*
 * Names the four image choices a page editor can switch between.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

enum class PageEditorImageSelection {
    CURRENT, DEPRECATED, OVERLAY, DIFFERENCE
}
