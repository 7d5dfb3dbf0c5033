package de.zalrarix.aipbrowserde

// Emits the name of the table changed by the query so its listeners get notified.
private object InsertOrReplaceGeoRefPointTupleTable : Function1<Function1<String, Unit>, Unit> {
  /**
   * The name must match the written table, or its listeners never refresh.
   */
  override fun invoke(callback: Function1<String, Unit>) = callback("AIPGeoRefPointTuple")
}
