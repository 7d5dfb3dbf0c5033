package de.zalrarix.aipbrowserde

// Emits the name of the table changed by the query so its listeners get notified.
private object UpdateAllPageGeoInfoEffectiveIsoDateTable :
    Function1<Function1<String, Unit>, Unit> {
  /**
   * This uses the same table name as the AIPPageGeoInfo insert notification.
   */
  override fun invoke(callback: Function1<String, Unit>) = callback("AIPPageGeoInfo")
}
