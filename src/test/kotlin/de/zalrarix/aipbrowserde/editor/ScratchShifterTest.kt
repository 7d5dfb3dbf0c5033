package de.zalrarix.aipbrowserde.editor

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodes
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import de.zalrarix.aipbrowserde.gui.views.aip.Shifter
import org.junit.Rule
import kotlin.test.Test

class ScratchShifterTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun shifter() {
        val shifts = mutableListOf<Pair<Int, Int>>()
        rule.setContent { Shifter(true, { x, y -> shifts += x to y }, Modifier.testTag("s")) }
        println(rule.onRoot().printToString())
        val nodes = rule.onAllNodes(hasClickAction())
        for (i in 0 until 4) nodes[i].performClick()
        rule.waitForIdle()
        println("SHIFTS $shifts")
    }
}
