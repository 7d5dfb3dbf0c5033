package de.zalrarix.aipbrowserde.model.aip.internal

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonBuilder

/**
 * For better readability the json is pretty printed.
 */
@OptIn(ExperimentalSerializationApi::class)
internal val AIPModelJsonFormatConfig: JsonBuilder.() -> Unit = {
  prettyPrint = true
  ignoreUnknownKeys = true
  coerceInputValues = true
  explicitNulls = false
}
