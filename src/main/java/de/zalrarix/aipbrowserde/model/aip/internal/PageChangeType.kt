/*
 * Kinds of change a page can go through between two states.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

enum class PageChangeType {
    CREATED, UPDATED, DELETED
}
