/*
 * Binds a TextFieldValue to Int?: text parses via toInt, which throws on non-numeric input; null
 * renders as "".
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.core.guisupport.TextFieldValue

class IntTextFieldValue(initialValue: Int?, isValid: (Int?) -> Boolean)
    : TextFieldValue<Int>(
        "",
        { s: String -> s.toInt() },
        { v: Int? -> v?.toString() ?: "" },
        initialValue,
        null,
        isValid
    )
