/*
 * Pairs a longitude/latitude with x/y coordinates under a numeric id and a permPageId.
 */
package de.zalrarix.aipbrowserde

data class AIPGeoRefPointTuple(
  val id: Long,
  val permPageId: String,
  val longitude: Double,
  val latitude: Double,
  val x: Double,
  val y: Double,
)
