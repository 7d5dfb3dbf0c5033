package de.zalrarix.aipbrowserde.model.aip

/**
 * Enumeration of primary device types.
 *
 *  - TOUCH: touch input.
 *  - POINTER: pointer input.
 */
enum class PrimaryDevice {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal values.
     */
    TOUCH,
    POINTER
}
