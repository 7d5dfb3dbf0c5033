package de.zalrarix.aipbrowserde

/**
 * @property id Identification string
 * @property effectiveIsoDate Date from which onwards this version is effective as an ISO-8601
 * date string
 * @property modifIsoDate Last modification date as an ISO-8601 date string
 * @property headline Headline of this page
 * @property rotationOffset Rotation offset of this page
 */
data class AIPPage(
    val id:                 String,
    val effectiveIsoDate:   String,
    val modifIsoDate:       String,
    val headline:           String,
    val rotationOffset:     Long
)
