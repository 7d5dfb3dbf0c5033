package de.zalrarix.mpdocview.core

/**
 * An object that reacts to pointer input gestures.
 * The pointer input detection dispatches notifications about ongoing gestures to such handlers.
 */
interface MoveHandler {
    /**
     * Reacts to the gesture identified by [gestureId] being performed at the device coordinates
     * [deviceX]/[deviceY] and the painter coordinates [painterX]/[painterY].
     * Returns `true` if the event has been processed, otherwise `false`.
     */
    fun move(deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int): Boolean
}
