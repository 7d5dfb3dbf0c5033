package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPGeoRefEditorViewModelState
import de.zalrarix.core.guisupport.TextFieldState

// Readers for the delegated editor states and the text field value.

private fun vmsOf(vms: State<AIPGeoRefEditorViewModelState>) = vms.value

/**
 * Reading a State's value inside a composable subscribes that scope, so any later change to the
 * field recomposes whatever called this; the other readers below behave the same.
 */
private fun invScaleOf(invScale: State<TextFieldState<Int>>) = invScale.value

private fun pageMinXOf(pageMinX: State<TextFieldState<Int>>) = pageMinX.value

private fun pageMinYOf(pageMinY: State<TextFieldState<Int>>) = pageMinY.value

private fun pageMaxXOf(pageMaxX: State<TextFieldState<Int>>) = pageMaxX.value

private fun pageMaxYOf(pageMaxY: State<TextFieldState<Int>>) = pageMaxY.value

private fun cropMinXOf(cropMinX: State<TextFieldState<Int>>) = cropMinX.value

private fun cropMinYOf(cropMinY: State<TextFieldState<Int>>) = cropMinY.value

private fun cropMaxXOf(cropMaxX: State<TextFieldState<Int>>) = cropMaxX.value

private fun cropMaxYOf(cropMaxY: State<TextFieldState<Int>>) = cropMaxY.value

private fun refPt1LonDegOf(refPt1LonDeg: State<TextFieldState<Int>>) = refPt1LonDeg.value

private fun refPt1LonMinOf(refPt1LonMin: State<TextFieldState<Int>>) = refPt1LonMin.value

private fun refPt1LatDegOf(refPt1LatDeg: State<TextFieldState<Int>>) = refPt1LatDeg.value

private fun refPt1LatMinOf(refPt1LatMin: State<TextFieldState<Int>>) = refPt1LatMin.value

private fun refPt1XOf(refPt1X: State<TextFieldState<Int>>) = refPt1X.value

private fun refPt1YOf(refPt1Y: State<TextFieldState<Int>>) = refPt1Y.value

private fun refPt2LonDegOf(refPt2LonDeg: State<TextFieldState<Int>>) = refPt2LonDeg.value

private fun refPt2LonMinOf(refPt2LonMin: State<TextFieldState<Int>>) = refPt2LonMin.value

private fun refPt2LatDegOf(refPt2LatDeg: State<TextFieldState<Int>>) = refPt2LatDeg.value

private fun refPt2LatMinOf(refPt2LatMin: State<TextFieldState<Int>>) = refPt2LatMin.value

private fun refPt2XOf(refPt2X: State<TextFieldState<Int>>) = refPt2X.value

private fun refPt2YOf(refPt2Y: State<TextFieldState<Int>>) = refPt2Y.value

/**
 * A TextFieldValue carries the selection and composition range along with the text, so callers get
 * the cursor position too.
 */
private fun textFieldValueOf(textFieldValue: MutableState<TextFieldValue>): TextFieldValue = textFieldValue.value

/**
 * Assigning replaces the whole value, selection included, and every scope that read it through
 * textFieldValueOf is recomposed.
 */
private fun textFieldValueSetState(textFieldValue: MutableState<TextFieldValue>, value: TextFieldValue) {
  textFieldValue.value = value
}
