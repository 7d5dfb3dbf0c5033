/*
 * Single-method callback receiving an id and its currentLink string; any lambda with that
 * signature implements it.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

fun interface InsertOrReplaceCurrentLink {
    operator fun invoke(id: String, currentLink: String)
}
