/*
 * Tests parseTaggedText: tags vanish from the text, <b> becomes one bold span style over its
 * content, and <url> content stays as text and also becomes a Hyperlink annotation.
 */
package de.zalrarix.compose.taggedtext

import androidx.compose.ui.text.font.FontWeight
import kotlin.test.Test
import kotlin.test.assertEquals

class TaggedTextTest {
    @Test
    fun tagsBecomeStylesAndBreaksNewlines() {
        val s = "a <b>bold</b> c<br>\nd".parseTaggedText()
        // The <br> and the literal newline after it give just one newline.
        assertEquals("a bold c\nd", s.text)
        val bold = s.spanStyles.single()
        assertEquals(FontWeight.Bold, bold.item.fontWeight)
        assertEquals("bold", s.text.substring(bold.start, bold.end))
    }

    @Test
    fun urlTextIsHyperlinkAnnotation() {
        val s = "see <url>https://example.org/x</url>.".parseTaggedText()
        assertEquals("see https://example.org/x.", s.text)
        val link = s.getStringAnnotations("Hyperlink", 0, s.length).single()
        assertEquals("https://example.org/x", link.item)
        assertEquals(4, link.start)
    }
}
