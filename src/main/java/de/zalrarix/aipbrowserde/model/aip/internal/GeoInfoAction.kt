/*
 * Names four actions on geo info, from none through delete.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

enum class GeoInfoAction {
    NONE, CHECK, UPDATE, DELETE
}
