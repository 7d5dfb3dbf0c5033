package de.zalrarix.aipbrowserde

// Emits the name of the table changed by the query so its listeners get notified.
private object InsertOrReplacePropertyTable : Function1<Function1<String, Unit>, Unit> {
  /**
   * The name must match the Property table for listeners to refresh.
   */
  override fun invoke(callback: Function1<String, Unit>) = callback("Property")
}
