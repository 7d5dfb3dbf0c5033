package de.zalrarix.aipbrowserde

// Emits the name of the table changed by the query so its listeners get notified.
private object InsertOrReplaceReferenceTable : Function1<Function1<String, Unit>, Unit> {
  /**
   * Only AIPReference listeners are notified when this statement runs.
   */
  override fun invoke(callback: Function1<String, Unit>) = callback("AIPReference")
}
