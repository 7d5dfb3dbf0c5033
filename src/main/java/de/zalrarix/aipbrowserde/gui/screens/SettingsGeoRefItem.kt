/*
 * Draws one settings card that lets the user choose which georeferencing output formats to
 * produce, for use as an item in a lazy list. A single composable builds a bordered white box
 * holding a centred caption and two centred rows of labelled radio buttons, three per row. Each
 * button reads and writes its own boolean flag on screen.aip. A click negates only that flag, so
 * any mix of the six formats can be on at once, unlike a usual radio group where one choice
 * excludes the others. The screen context supplies the shape, padding and spacing, so this card
 * matches its sibling items.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor

/**
 * Holds no state of its own; all flags and layout sizes come from the shared screen context passed
 * in.
 */
internal class SettingsGeoRefItem(screenState: SettingsScreenContext) {
    private val screen = screenState

    @Composable
    fun LazyItemScope.Content() {
        // The border is drawn with the context's shape, so the card's outline follows whatever
        // corner shape the screen defines.
        Box(
            modifier            = Modifier.fillMaxWidth()
                .background(color = Color.White)
                .border(width = 1.dp, color = primaryColor, shape = screen.shape),
            contentAlignment    = Alignment.TopStart
        ) {
            // The 20 dp inner padding keeps the caption and buttons clear of the border on all
            // sides.
            Column(
                modifier            = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text        = "Select the output formats of the georeferencing information.",
                    modifier    = Modifier.fillMaxWidth(),
                    color       = primaryDarkColor,
                    fontSize    = 12.sp,
                    textAlign   = TextAlign.Center
                )
                // First row: VFRNav, SimpleVFR and ESRI WF, each label placed to the left of its
                // button, with a spacer of buttonSpacer width between pairs and none after the
                // last.
                Row(
                    modifier            = Modifier.fillMaxWidth(),
                    horizontalArrangement= Arrangement.Center,
                    verticalAlignment   = Alignment.CenterVertically
                ) {
                    Text(
                        text        = "VFRNav",
                        color       = primaryDarkColor,
                        fontSize    = 14.sp
                    )
                    // Selected state mirrors the flag. The click handler toggles it, so a second
                    // tap turns the format off again, for example true becomes false and false
                    // becomes true.
                    RadioButton(
                        selected        = screen.aip.geoRefVfrNav,
                        onClick         = { screen.aip.geoRefVfrNav = !screen.aip.geoRefVfrNav },
                        modifier        = Modifier.padding(screen.buttonPadding)
                    )
                    Spacer(
                        modifier        = Modifier.width(screen.buttonSpacer)
                    )
                    Text(
                        text        = "SimpleVFR",
                        color       = primaryDarkColor,
                        fontSize    = 14.sp
                    )
                    RadioButton(
                        selected        = screen.aip.geoRefSimpleVfr,
                        onClick         = { screen.aip.geoRefSimpleVfr = !screen.aip.geoRefSimpleVfr },
                        modifier        = Modifier.padding(screen.buttonPadding)
                    )
                    Spacer(
                        modifier        = Modifier.width(screen.buttonSpacer)
                    )
                    Text(
                        text        = "ESRI WF",
                        color       = primaryDarkColor,
                        fontSize    = 14.sp
                    )
                    RadioButton(
                        selected        = screen.aip.geoRefEsri,
                        onClick         = { screen.aip.geoRefEsri = !screen.aip.geoRefEsri },
                        modifier        = Modifier.padding(screen.buttonPadding)
                    )
                }
                // Second row: Geo-TIFF, Geo-PDF and mpCoPilot, built the same way as the first row
                // so the two rows line up in spacing and padding.
                Row(
                    modifier            = Modifier.fillMaxWidth(),
                    horizontalArrangement= Arrangement.Center,
                    verticalAlignment   = Alignment.CenterVertically
                ) {
                    Text(
                        text        = "Geo-TIFF",
                        color       = primaryDarkColor,
                        fontSize    = 14.sp
                    )
                    // Each button is bound to its own distinct aip property, so adding a format
                    // means adding a new label, button and spacer trio wired to a new flag.
                    RadioButton(
                        selected        = screen.aip.geoRefTiff,
                        onClick         = { screen.aip.geoRefTiff = !screen.aip.geoRefTiff },
                        modifier        = Modifier.padding(screen.buttonPadding)
                    )
                    Spacer(
                        modifier        = Modifier.width(screen.buttonSpacer)
                    )
                    Text(
                        text        = "Geo-PDF",
                        color       = primaryDarkColor,
                        fontSize    = 14.sp
                    )
                    RadioButton(
                        selected        = screen.aip.geoRefPdf,
                        onClick         = { screen.aip.geoRefPdf = !screen.aip.geoRefPdf },
                        modifier        = Modifier.padding(screen.buttonPadding)
                    )
                    Spacer(
                        modifier        = Modifier.width(screen.buttonSpacer)
                    )
                    Text(
                        text        = "mpCoPilot",
                        color       = primaryDarkColor,
                        fontSize    = 14.sp
                    )
                    // Last button in the card. No spacer follows it, which keeps the row centred
                    // without trailing space on the right.
                    RadioButton(
                        selected        = screen.aip.geoRefMpCoPilot,
                        onClick         = { screen.aip.geoRefMpCoPilot = !screen.aip.geoRefMpCoPilot },
                        modifier        = Modifier.padding(screen.buttonPadding)
                    )
                }
            }
        }
    }
}
