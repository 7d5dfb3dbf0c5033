package de.zalrarix.aipbrowserde

// Emits the name of the table changed by the query so its listeners get notified.
private object InsertOrReplacePageGeoInfoTable : Function1<Function1<String, Unit>, Unit> {
  /**
   * Only AIPPageGeoInfo listeners are notified when a row is written.
   */
  override fun invoke(callback: Function1<String, Unit>) = callback("AIPPageGeoInfo")
}
