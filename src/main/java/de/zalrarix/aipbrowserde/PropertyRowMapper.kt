/*
 * Wraps a key and a nullable string value into a Property.
 */
package de.zalrarix.aipbrowserde

internal object PropertyRowMapper : Function2<String, String?, Property> {
  override fun invoke(key: String, stringValue: String?): Property = Property(
    key,
    stringValue
  )
}
