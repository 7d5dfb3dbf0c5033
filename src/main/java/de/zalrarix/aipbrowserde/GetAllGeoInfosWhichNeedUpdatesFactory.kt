/*
 * Wraps name, geoModifIsoDate and pageModifIsoDate into a GetAllGeoInfosWhichNeedUpdates in the
 * order received; its signature matches the mapper GetAllGeoInfosWhichNeedUpdatesCursorMapper
 * expects.
 */
package de.zalrarix.aipbrowserde

internal object GetAllGeoInfosWhichNeedUpdatesFactory : Function3<String, String, String, GetAllGeoInfosWhichNeedUpdates> {
    override fun invoke(
        name: String,
        geoModifIsoDate: String,
        pageModifIsoDate: String,
    ): GetAllGeoInfosWhichNeedUpdates = GetAllGeoInfosWhichNeedUpdates(
        name,
        geoModifIsoDate,
        pageModifIsoDate
    )
}
