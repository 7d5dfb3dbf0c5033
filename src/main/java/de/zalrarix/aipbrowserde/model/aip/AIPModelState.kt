/*
 * Holds an immutable snapshot of the AIP browser's settings and status, with every field defaulted
 * so a bare constructor call gives a usable start state.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPReference
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * lastStateUpdate defaults to the system clock when an instance is constructed, but copy() carries
 * the old timestamp over unless a new one is passed explicitly.
 */
data class AIPModelState(
    val lastStateUpdate: Instant = Clock.System.now(),
    val isUpdatingDatabase: Boolean = false,
    val rootReference: AIPReference? = null,
    val geoRefVfrNav: Boolean = true,
    val geoRefSimpleVfr: Boolean = true,
    val geoRefEsri: Boolean = false,
    val geoRefTiff: Boolean = false,
    val geoRefPdf: Boolean = false,
    val geoRefMpCoPilot: Boolean = false,
    val geoRefOverwriteOnImport: Boolean = true,
    val geoRefAutomaticImport: Boolean = true,
    val primaryDevice: PrimaryDevice = PrimaryDevice.POINTER,
    val language: AIPLang = AIPLang.EN,
    val selectOnlyAerodromePages: Boolean = false,
    val selection: AIPModelSelection = AIPModelSelection(),
    val messages: PersistentList<AIPModelMessage> = persistentListOf(),
    val developerMode: Boolean = false
)
