package de.zalrarix.aipbrowserde.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.zalrarix.aipbrowserde.gui.screens.common.MessageScreen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenDispatcher
import de.zalrarix.aipbrowserde.gui.screens.common.toStyledMessages
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The release text comes first and is acknowledged once, then the update message, then any
 * messages of the model; only when none is left does the dispatcher show the current screen.
 */
@Composable
fun App() {
    val koinComponent = object : KoinComponent {
        val masterModel: MasterModel by inject()
        val aipModel: AIPModel by inject()
    }
    val masterModelState by koinComponent.masterModel.masterModelState.collectAsState()
    val aip by koinComponent.aipModel.aipModelState.collectAsState()
    var releaseTextConfirmed by remember { mutableStateOf(false) }
    var updateMessageConfirmed by remember { mutableStateOf(false) }

    val config = masterModelState.config
    val updateMessage = masterModelState.updateMessage
    if (config != null && !releaseTextConfirmed) {
        MessageScreen(
            styledMessages = toStyledMessages(config),
            onFinish = { releaseTextConfirmed = true }
        )
    } else if (updateMessage != null && !updateMessageConfirmed) {
        MessageScreen(
            styledMessages = toStyledMessages(updateMessage),
            onFinish = { updateMessageConfirmed = true }
        )
    } else if (aip.messages.isNotEmpty()) {
        // OK clears the messages in the model, which brings back the screen.
        MessageScreen(
            styledMessages = toStyledMessages(aip.messages),
            onFinish = { koinComponent.aipModel.clearMessages() }
        )
    } else {
        ScreenDispatcher()
    }
}
