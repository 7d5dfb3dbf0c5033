/*
 * Turns text with a fixed set of HTML-like tags into a Compose AnnotatedString. parseTaggedText
 * turns source newlines into spaces and <br> into real newlines, then passes the result to
 * recurse. recurse handles one tag or text run per call on a shared builder: opening tags push a
 * style, closing tags pop the latest one, and text is appended under the open styles.
 */
package de.zalrarix.compose.taggedtext

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.linkColor

/**
 * Keys and values are only tested for membership, so a closing tag pops the most recent push
 * whatever it was. Unknown tags stay in the text as is.
 */
private val tags = linkedMapOf(
    //Tag to closing tag:
    "<b>" to "</b>",
    "<i>" to "</i>",
    "<u>" to "</u>",
    "<small>" to "</small>",
    "<em>" to "</em>",
    "<strong>" to "</strong>",
    "<num>" to "</num>",
    "<h1>" to "</h1>",
    "<h2>" to "</h2>",
    "<h3>" to "</h3>",
    "<url>" to "</url>"
)

fun String.parseTaggedText(): AnnotatedString {
    // For example, "a\n<br>\nb" becomes "a <br> b" and then "a \nb".
    val newlineReplace = this
        .trimIndent()
        .replace("\n", " ")
        .replace("<br> ", "\n")
        .replace("<br>", "\n")


    val string = AnnotatedString.Builder()
    recurse(newlineReplace, string)

    return string.toAnnotatedString()
}

private fun recurse(string: String, to: AnnotatedString.Builder, isUrlTag: Boolean = false) {

    val startTag = tags.keys.find { string.startsWith(it) }
    val endTag = tags.values.find { string.startsWith(it) }

    when {
        // Closing tags are tested first. A string starting with a closing tag never starts with an
        // opening tag.
        tags.values.any { string.startsWith(it) } -> {
            //end tag
            to.pop()
            // Recursing without the flag ends link marking after the closing tag.
            recurse(string.removeRange(0, endTag!!.length), to)
        }
        tags.keys.any { string.startsWith(it) } -> {
            //entry tag
            to.pushStyle(startTag!!.tagToStyle())
            // The flag holds only for the next call, so only the text run directly after <url> is
            // annotated.
            recurse(string.removeRange(0, startTag.length), to, startTag == "<url>")
        }
        tags.entries.any { string.contains(it.key) or string.contains(it.value) } -> {
            // For "ab<i>c</i>", firststart is 2 and firstend is 6, so "ab" is appended and parsing
            // resumes at "<i>".
            val firststart = tags.keys.map { string.indexOf(it) }.filter { it != -1 }.minOrNull() ?: -1
            val firstend = tags.values.map { string.indexOf(it) }.filter { it != -1 }.minOrNull() ?: -1
            val first = when {
                firststart == -1 -> firstend
                firstend == -1 -> firststart
                else -> minOf(firststart, firstend)
            }
            val substring = string.substring(0, first)
            // when the tag is <url> add the string annotation
            if (isUrlTag) {
                // The link target is the visible text itself.
                to.pushStringAnnotation(
                    tag = TaggedTextAnnotationTag.Hyperlink.toString(),
                    annotation = substring
                )
            }
            to.append(substring)
            // close the annotation so the closing tag pops the url style
            if (isUrlTag) {
                to.pop()
            }
            recurse(string.removeRange(0, first), to)
        }
        else -> {
            //plain string
            to.append(string)
        }
    }
}

/**
 * Only keys of tags reach this function. <em> is styled the same as <b>.
 */
private fun String.tagToStyle() =  when (this) {
    "<b>" -> SpanStyle(fontWeight = FontWeight.Bold)
    "<i>" -> SpanStyle(fontStyle = FontStyle.Italic)
    "<u>" -> SpanStyle(textDecoration = TextDecoration.Underline)
    "<small>" -> SpanStyle(fontSize = 12.sp)
    "<em>" -> SpanStyle(fontWeight = FontWeight.Bold)
    "<strong>" -> SpanStyle(color = Color.Red, fontWeight = FontWeight.Bold)
    "<h1>" -> SpanStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
    "<h2>" -> SpanStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
    "<h3>" -> SpanStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold)
    "<url>" -> SpanStyle(color = linkColor , fontStyle = FontStyle.Italic, fontSize = 14.sp)
    "<num>" -> SpanStyle(fontFeatureSettings = "tnum")
    else -> throw IllegalArgumentException("Tag $this is not valid.")
}
