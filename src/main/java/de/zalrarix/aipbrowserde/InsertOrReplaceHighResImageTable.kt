package de.zalrarix.aipbrowserde

// Emits the name of the table changed by the query so its listeners get notified.
private object InsertOrReplaceHighResImageTable : Function1<Function1<String, Unit>, Unit> {
  /**
   * Only AIPHighResImage listeners are notified. Other tables are not refreshed.
   */
  override fun invoke(callback: Function1<String, Unit>) = callback("AIPHighResImage")
}
