/*
 * Names three diff operations; no behaviour is attached to them here.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

enum class DiffOp {
    OVERWRITE, TRANSPARENT_WHITE, SQR_DIFF_RED
}
