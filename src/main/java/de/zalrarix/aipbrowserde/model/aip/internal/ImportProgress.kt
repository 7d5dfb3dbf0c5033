/*
 * Single-method callback taking a counter plus title_de and title_en; callers can pass a plain
 * lambda.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

fun interface ImportProgress {
    operator fun invoke(counter: Int, title_de: String, title_en: String)
}
