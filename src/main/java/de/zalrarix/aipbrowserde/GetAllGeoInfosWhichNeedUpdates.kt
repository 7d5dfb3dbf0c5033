package de.zalrarix.aipbrowserde

/**
 * @property name Name of an AIP geo info item
 * @property geoModifIsoDate Modification date of the geo information data
 * @property pageModifIsoDate Modification date of the AIP page
 */
data class GetAllGeoInfosWhichNeedUpdates(
    val name:               String,
    val geoModifIsoDate:    String,
    val pageModifIsoDate:   String
)
