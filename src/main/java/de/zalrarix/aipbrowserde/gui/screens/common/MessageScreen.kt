/*
 * Renders a list of tagged-text strings as a scrollable, selectable message page under a header
 * image, with a single centred button at the bottom that calls `onFinish`. Each string is parsed
 * into an `AnnotatedString`, and its "Hyperlink" annotations get a hover highlight and open
 * through the injected `MapService` when clicked. The `toStyledMessages` overloads build the
 * string lists that this screen takes from model messages, an update notice, the release config or
 * an activity progress value.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.common.LazyColumnScrollbar
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.model.Config
import de.zalrarix.aipbrowserde.model.UpdateMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.compose.taggedtext.parseTaggedText
import de.zalrarix.system.MapService
import kotlinx.collections.immutable.PersistentList
import androidx.compose.ui.res.painterResource
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun MessageScreen(
    styledMessages: List<String>,
    onFinish: () -> Unit,
    finishEnabled: Boolean = true,
    onFinishButtonText: String = "OK",
    textAlign: TextAlign = TextAlign.Left,
    paddingValues: PaddingValues = PaddingValues(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 0.dp)
) {
    // The anonymous `KoinComponent` makes `inject()` usable inside a composable. `inject()` is
    // lazy, so `mapService` is only resolved when a link is first clicked.
    with(object : KoinComponent {
        val mapService: MapService by inject()
    }) {
        val headerGraphicsPainter = painterResource("header_graphics.png")

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false
            ) {
                // Both calls get the same painter. A Box draws later children on top, so the
                // TopStart image is painted over the TopEnd one.
                TopImage(headerGraphicsPainter, Alignment.TopEnd)
                TopImage(headerGraphicsPainter, Alignment.TopStart)
            }

            // `weight(1f)` gives the message area all the height left between the header and the
            // button row, so the button stays on screen however long the messages are.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(paddingValues),
                contentAlignment = Alignment.TopStart
            ) {
                // The same state object goes to both the LazyColumn and the scrollbar, which keeps
                // the scrollbar position in step with the list.
                val listState = rememberLazyListState()

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Keying `remember` on the string means each message is parsed again only when
                    // its text changes, not on every recomposition.
                    items(styledMessages) { styledMessage ->
                        val style = remember(styledMessage) { styledMessage.parseTaggedText() }
                        // This is filled by `onTextLayout`, and `onHover` needs it to turn a
                        // link's character range into a drawable outline. Before the first layout
                        // it is null, so hovering draws nothing.
                        var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
                        // This is the outline of the link under the pointer. It becomes null when
                        // the pointer is off a link or leaves the text (offset null), which clears
                        // the highlight on the next draw.
                        var path: Path? by remember { mutableStateOf(null) }

                        SelectionContainer {
                            ClickableText(
                                text = style,
                                onHover = { offset: Int? ->
                                    val hyperlink: AnnotatedString.Range<String>? = if (offset != null) {
                                        // A zero-width query at `offset` returns only annotations
                                        // that cover that character. If several overlap, the first
                                        // one is used.
                                        style.getStringAnnotations("Hyperlink", offset, offset).firstOrNull()
                                    } else {
                                        null
                                    }

                                    path = hyperlink?.let { hyperlinkString ->
                                        textLayoutResult?.getPathForRange(hyperlinkString.start, hyperlinkString.end)
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .drawBehind {
                                        // `drawBehind` paints before the text, so the highlight
                                        // appears as a background behind the link glyphs.
                                        path?.let {
                                            drawPath(it, color = primaryUltraLightColor)
                                        }
                                    },
                                style = LocalTextStyle.current.copy(
                                    color = primaryDarkColor,
                                    fontSize = 14.sp,
                                    textAlign = textAlign
                                ),
                                onTextLayout = { textLayoutResult = it },
                                onClick = { offset: Int ->
                                    val hyperlink = style.getStringAnnotations(
                                        "Hyperlink", offset, offset
                                    ).firstOrNull()
                                    if (hyperlink != null) {
                                        // `item` is the string stored with the "Hyperlink" tag
                                        // when the text was parsed. A click outside any link does
                                        // nothing.
                                        mapService.showUrl(hyperlink.item)
                                    }
                                }
                            )
                        }
                    }
                }
                // Aligned to the end edge of the Box, the scrollbar overlays the right side of the
                // list rather than taking its own column.
                LazyColumnScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    scrollState = listState,
                    unhoverTransparent = false
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // When `finishEnabled` is false the button is shown but cannot be clicked.
                Button(
                    modifier = Modifier.padding(top = 10.dp, bottom = 20.dp),
                    onClick = onFinish,
                    enabled = finishEnabled
                ) {
                    Text(onFinishButtonText)
                }
            }
        }
    }
}

/**
 * Produces one entry per message: the title as a heading, two breaks, then the body. An empty list
 * gives an empty list.
 */
fun toStyledMessages(messages: PersistentList<AIPModelMessage>): List<String> {
    return messages.map {
        "<h2>${it.title}</h2><br><br>${it.text}<br>"
    }
}

/**
 * Returns a single entry. The raw string keeps its newlines and indentation as literal whitespace,
 * so line breaks come only from the `<br>` tags. The uri goes inside a `url` tag.
 */
fun toStyledMessages(updateMessage: UpdateMessage): List<String> {
    return mutableListOf(
        """
        <h2>${updateMessage.headline}</h2><br><br>
        ${updateMessage.message}<br><br>
        <url>${updateMessage.uri}</url>
        """
    )
}

/**
 * Returns a single entry holding the about text, with the app name, vendor and version filled in
 * from `config.release`.
 */
fun toStyledMessages(config: Config): List<String> {
    return listOf(
        """
        <em>${config.release.appname}</em> is a special browser for the public online version of the<br>
        AIP VFR of Germany. This software is provided free of charge by<br>
        <i>${config.release.vendor}</i> but any use is at your own risk.<br>
        Under no circumstances shall the <i>${config.release.vendor}</i> be held liable for any damage caused by the
        use of this software.<br><br>
        <strong>All provided data may not be correct or up-to-date!</strong><br><br>
        <small><b>${config.release.appname} - Version: ${config.release.version}</b></small><br><br>
        <em>Copyright © 2023-24 ${config.release.vendor}</em>
        """
    )
}

/**
 * A null `progress` gives an empty list. `finishEnabled` gives just "Done!". Otherwise the result
 * is the bolded counter followed by the truncated text.
 */
fun toStyledMessages(progress: ActivityProgress?, finishEnabled: Boolean): List<String> {
    val messages = mutableListOf<String>()

    if (progress != null) {
        if (finishEnabled) {
            messages.add("Done!")
        } else {
            // The `if` expression is the right-hand operand of `+`. Text longer than 45 characters
            // is cut to 42 plus "...". For example, 50 characters become 45, while exactly 45
            // characters are kept unchanged.
            messages.add(
                "<b><num>${progress.counter}</num></b> - " + if (progress.text.length > 45) {
                    "${progress.text.take(42)}..."
                } else {
                    progress.text
                }
            )
        }
    }
    // Returns a read-only copy of the built list.
    return messages.toList()
}
