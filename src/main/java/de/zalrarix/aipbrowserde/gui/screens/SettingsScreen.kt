/*
 * Builds the settings screen as a scrolling list of boxed items over the AIP model. SettingsScreen
 * collects the model state and wraps it, together with the model and the shared styling, into a
 * SettingsScreenContext that the list content and its items receive. Items read settings from that
 * state and write them through the model's setters; the changed value only appears once a new
 * state is collected and a new context is built on recomposition. Long-running actions first set a
 * progress value and pass a callback that keeps updating it. While any progress value is set, a
 * message view replaces the list until its finish button clears it.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.common.LazyColumnScrollbar
import de.zalrarix.aipbrowserde.gui.screens.common.ActivityProgress
import de.zalrarix.aipbrowserde.gui.screens.common.MessageScreen
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.TopImage
import de.zalrarix.aipbrowserde.gui.screens.common.onBackSelection
import de.zalrarix.aipbrowserde.gui.screens.common.toStyledMessages
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.compose.taggedtext.parseTaggedText
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * What the settings items share: the model, its current state, the progress of a running action
 * and the styling of the boxes and buttons.
 */
internal class SettingsScreenContext(
    val aipModel: AIPModel,
    private val aipModelState: AIPModelState,
    val progress: MutableState<ActivityProgress?>,
    val shape: Shape,
    val buttonPadding: Dp,
    val buttonSpacer: Dp,
) {
    /** The model's settings: each is read from the state and written through the model. */
    val aip = Settings()

    /**
     * Inner, so the getters read the state snapshot this context was built with: after a set, the
     * getter still returns the old value until the model emits a new state and the screen builds a
     * new context.
     */
    inner class Settings {
        // Read-only here, since only the model changes this flag; it disables the action buttons
        // and the finish button of the progress view.
        val isUpdatingDatabase: Boolean
            get() = aipModelState.isUpdatingDatabase
        // Its ordinal selects the radio button in the language item, so the option list there
        // follows the order of AIPLang.
        var language: AIPLang
            get() = aipModelState.language
            set(value) = aipModel.setLanguage(value)
        // Besides its own radio buttons, this value chooses the touch or pointer styling hints of
        // the whole screen.
        var primaryDevice: PrimaryDevice
            get() = aipModelState.primaryDevice
            set(value) = aipModel.setPrimaryDevice(value)
        var geoRefVfrNav: Boolean
            get() = aipModelState.geoRefVfrNav
            set(value) = aipModel.setGeoRefVfrNav(value)
        var geoRefSimpleVfr: Boolean
            get() = aipModelState.geoRefSimpleVfr
            set(value) = aipModel.setGeoRefSimpleVfr(value)
        var geoRefEsri: Boolean
            get() = aipModelState.geoRefEsri
            set(value) = aipModel.setGeoRefEsri(value)
        var geoRefTiff: Boolean
            get() = aipModelState.geoRefTiff
            set(value) = aipModel.setGeoRefTiff(value)
        var geoRefPdf: Boolean
            get() = aipModelState.geoRefPdf
            set(value) = aipModel.setGeoRefPdf(value)
        var geoRefMpCoPilot: Boolean
            get() = aipModelState.geoRefMpCoPilot
            set(value) = aipModel.setGeoRefMpCoPilot(value)
        var geoRefOverwriteOnImport: Boolean
            get() = aipModelState.geoRefOverwriteOnImport
            set(value) = aipModel.setGeoRefOverwriteOnImport(value)
        var geoRefAutomaticImport: Boolean
            get() = aipModelState.geoRefAutomaticImport
            set(value) = aipModel.setGeoRefAutomaticImport(value)
        var developerMode: Boolean
            get() = aipModelState.developerMode
            set(value) = aipModel.setDeveloperMode(value)
    }
}

/**
 * Kept outside the composition, so the progress of a running action outlives the message screens
 * shown in place of this screen and a change of screens.
 */
private val settingsScreenProgressState = mutableStateOf<ActivityProgress?>(null)

/**
 * While an action reports progress, the screen shows the counter and text instead of the list; once
 * the model is no longer busy it shows "Done!" and the finish button brings the list back.
 */
@Composable
fun SettingsScreen(onNavSelection: (ScreenSelector) -> Unit) {
    // Same pattern as the other screens: a fresh KoinComponent per recomposition, whose inject
    // resolves the model lazily.
    val koinComponent = object : KoinComponent {
        val aipModel: AIPModel by inject()
    }
    val aip by koinComponent.aipModel.aipModelState.collectAsState()
    // The same top-level state is read on each call, so a progress value set before the screen was
    // left is still shown when it comes back.
    val progress = settingsScreenProgressState
    // Touch devices get their own corner size and button padding from the styling hints.
    val stylingHints = stylingHints(aip.primaryDevice == PrimaryDevice.TOUCH)
    // Rebuilt on every recomposition, so the items always see the latest collected state and
    // styling.
    val settings = SettingsScreenContext(
        aipModel = koinComponent.aipModel,
        aipModelState = aip,
        progress = progress,
        shape = RoundedCornerShape(stylingHints.cornerSize.dp),
        buttonPadding = stylingHints.defaultButtonPadding,
        buttonSpacer = 20.dp,
    )

    ScreenFrame(Screen.SETTINGS_SCREEN, onNavSelection, onBackSelection) {
        // Reading progress.value during composition subscribes the screen to it, so each step a
        // callback reports redraws the counter and text.
        if (progress.value != null) {
            // Finish stays disabled as long as the model reports a database update; the same flag
            // is passed to toStyledMessages.
            val finishEnabled = !aip.isUpdatingDatabase
            // Setting progress back to null from onFinish is the only way shown here to return
            // from the progress view to the list.
            MessageScreen(
                styledMessages = toStyledMessages(progress.value, finishEnabled),
                onFinish = { progress.value = null },
                finishEnabled = finishEnabled,
                onFinishButtonText = "Finish",
                textAlign = TextAlign.Center
            )
        } else {
            Box(modifier = Modifier.fillMaxSize()) {
                // Remembered inside this branch, so the scroll position is reset whenever the
                // progress view has replaced the list.
                val listState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = SettingsScreenLazyColumnContent(settings)
                )
                // The scrollbar shares listState with the list, so dragging it scrolls the list
                // and scrolling the list moves it.
                LazyColumnScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    scrollState = listState,
                    unhoverTransparent = false
                )
            }
        }
    }
}

/** Shows the step counter and text of a running action. */
internal fun settingsScreenProgress(settings: SettingsScreenContext, step: Int, text: String) {
    // A non-null value is what switches the screen to the progress view. The action buttons call
    // this with step 0 before starting, and the callback calls it for each later step.
    settings.progress.value = ActivityProgress(step, text)
}

/**
 * One label and radio button per option; only the option at selectedIndex is selected, and a click
 * reports the index of its option.
 */
@Composable
internal fun Selection(
    options: List<String>,
    selectedIndex: Int,
    buttonPadding: Dp,
    onSelectionChanged: (Int) -> Unit
) {
    // The index of each option is what the click reports. For example, with "DE" and "EN",
    // clicking "EN" reports 1.
    options.forEachIndexed { index, option ->
        if (index > 0) {
            // A gap goes only before the second and later options, so three options get two 20 dp
            // gaps.
            Spacer(modifier = Modifier.width(20.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = option,
                color = primaryDarkColor,
                fontSize = 14.sp
            )
            // Selection follows selectedIndex, not the click. The dot moves only once the caller's
            // change comes back as a new selectedIndex.
            RadioButton(
                selected = index == selectedIndex,
                onClick = { onSelectionChanged(index) },
                modifier = Modifier.padding(buttonPadding)
            )
        }
    }
}

/** Index 0 ("Touch") selects a touch device, any other index a pointer device. */
internal fun onSelectionChanged(settings: SettingsScreenContext): (Int) -> Unit = { index ->
    settings.aip.primaryDevice = if (index == 0) PrimaryDevice.TOUCH else PrimaryDevice.POINTER
}

/** The header graphics on top of the list. */
@Composable
internal fun LazyItemScope.settingsHeaderImage() {
    // The image is aligned to the top start of its area.
    TopImage(painterResource("header_graphics.png"), Alignment.TopStart)
}

/** The heading above the actions on the AIP data. */
@Composable
internal fun LazyItemScope.settingsAipDataHeading() {
    Text(
        text = "AIP data",
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        color = primaryDarkColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * A white full-width box with a 1 dp border in the primary colour and the context's shape. The
 * content is stacked in a column with 20 dp padding.
 */
@Composable
private fun SettingsBox(settings: SettingsScreenContext, content: @Composable () -> Unit) {
    // Only the border uses settings.shape; the white background is drawn as a plain rectangle
    // beneath it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, primaryColor, settings.shape),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            content()
        }
    }
}

@Composable
private fun SettingsText(text: String) {
    // Keyed on the text, so the tagged text is parsed again only when a different string is
    // passed.
    Text(
        remember(text) { text.parseTaggedText() },
        Modifier.fillMaxWidth(),
        color = primaryDarkColor,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Like the geo-reference formats, the radio button flips the flag, so it acts like a checkbox.
 */
@Composable
private fun SettingsFlag(settings: SettingsScreenContext, label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = primaryDarkColor,
            fontSize = 14.sp
        )
        // The click passes the negation of the current value; the shown state changes only after
        // the model's new state arrives.
        RadioButton(
            selected = value,
            onClick = { onChange(!value) },
            modifier = Modifier.padding(settings.buttonPadding)
        )
    }
}

/**
 * Every action button of the screen goes through here, so they all share one padding and one busy
 * check.
 */
@Composable
private fun SettingsButton(settings: SettingsScreenContext, text: String, onClick: () -> Unit) {
    // No action starts while the model is busy with another.
    Button(
        onClick = onClick,
        modifier = Modifier.padding(settings.buttonPadding),
        enabled = !settings.aip.isUpdatingDatabase
    ) {
        Text(text)
    }
}

/** Language of the AIP titles and the developer mode. */
@Composable
internal fun LazyItemScope.settingsLanguageAndDeveloperModeItem(settings: SettingsScreenContext) {
    // Groups the language choice and the developer mode in one box.
    SettingsBox(settings) {
        SettingsText("Select the language of the AIP chapter and page titles.")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Index 0 is "DE" and 1 is "EN", in the order of AIPLang.
            Selection(listOf("DE", "EN"), settings.aip.language.ordinal, settings.buttonPadding) {
                // Maps the clicked index back to the enum. An index past the end of
                // AIPLang.entries would throw, so the option list must not outgrow the enum.
                settings.aip.language = AIPLang.entries[it]
            }
        }
        SettingsText("The developer mode offers additional functions for the maintenance of the geo-references.")
        // Uses the flag row, whose click writes the flipped value through the model.
        SettingsFlag(settings, "Developer mode", settings.aip.developerMode) {
            settings.aip.developerMode = it
        }
    }
}

/** The six output formats of the geo-referencing information. */
@Composable
internal fun LazyItemScope.settingsGeoRefFormatsItem(settings: SettingsScreenContext) {
    // The item's content comes from SettingsGeoRefItem, built anew on each composition with the
    // current context.
    with(SettingsGeoRefItem(settings)) {
        Content()
    }
}

/**
 * The import options of the geo-references and the actions on the AIP data. Reloading the AIP and
 * exporting the trip kit report their progress to this screen.
 */
@Composable
internal fun LazyItemScope.settingsGeoRefImportAndAipDataItem(settings: SettingsScreenContext) {
    // Groups the import flags with the AIP data actions in one box.
    SettingsBox(settings) {
        SettingsText("Options for the import of the auxiliary model metadata (the geo-references).")
        SettingsFlag(settings, "Overwrite on import", settings.aip.geoRefOverwriteOnImport) {
            settings.aip.geoRefOverwriteOnImport = it
        }
        SettingsFlag(settings, "Automatic import", settings.aip.geoRefAutomaticImport) {
            settings.aip.geoRefAutomaticImport = it
        }
        SettingsText("Reload the whole AIP from its origin. This may take a while.")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // Progress is set before the model call, so the progress view appears at once, before
            // the model's first report.
            SettingsButton(settings, "Reload AIP") {
                settingsScreenProgress(settings, 0, "Reload AIP from origin.")
                // The callback is bound to this context and keeps writing later steps into the
                // shared progress state.
                settings.aipModel.resetAIPCoreModelFromOrigin(SettingsScreenProgressCallback(settings))
            }
            SettingsButton(settings, "Export Trip-Kit") {
                settingsScreenProgress(settings, 0, "Export Trip-Kit.")
                settings.aipModel.exportTripKit(SettingsScreenProgressCallback(settings))
            }
        }
        SettingsText("Export, import or delete the metadata of the AIP pages and their geo-references.")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // These four actions report no progress to this screen, so the list stays visible.
            // Like the others, they are blocked while a database update runs.
            SettingsButton(settings, "Export page metadata") {
                settings.aipModel.exportAllPageRelatedMetadata()
            }
            SettingsButton(settings, "Import aux. metadata") {
                settings.aipModel.importAuxModelMetadata()
            }
            SettingsButton(settings, "Export aux. metadata") {
                settings.aipModel.exportAuxModelMetadata()
            }
            SettingsButton(settings, "Delete all geo-infos") {
                // Runs with a single click: no confirmation step is shown here.
                settings.aipModel.deleteAllGeoInfos()
            }
        }
    }
}
