/*
 * Configures a kotlinx.serialization Json builder for indented output, ignoring unknown keys,
 * coercing invalid input values to defaults and omitting null properties.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import kotlinx.serialization.json.JsonBuilder

internal object JsonFormatBuilder : (JsonBuilder) -> Unit {
    override fun invoke(jsonBuilder: JsonBuilder) {
        jsonBuilder.prettyPrint = true
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.coerceInputValues = true
        jsonBuilder.explicitNulls = false
    }
}
