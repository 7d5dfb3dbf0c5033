package de.zalrarix.aipbrowserde

// Emits the name of the table changed by the query so its listeners get notified.
private object ResetAllFolderIsResolvedTable : Function1<Function1<String, Unit>, Unit> {
  /**
   * Only AIPFolder listeners are notified by this reset.
   */
  override fun invoke(callback: Function1<String, Unit>) = callback("AIPFolder")
}
