package de.zalrarix.aipbrowserde

/**
 * Pairs a longitude/latitude with an x/y point for one permPageId.
 */
public data class AIPGeoRefPointTuple(
  public val id: Long,
  public val permPageId: String,
  public val longitude: Double,
  public val latitude: Double,
  public val x: Double,
  public val y: Double,
)
