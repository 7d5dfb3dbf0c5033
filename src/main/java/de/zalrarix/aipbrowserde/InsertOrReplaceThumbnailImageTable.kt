package de.zalrarix.aipbrowserde

// Emits the name of the table changed by the query so its listeners get notified.
private object InsertOrReplaceThumbnailImageTable : Function1<Function1<String, Unit>, Unit> {
  /**
   * Only AIPThumbnailImage listeners are notified when this statement runs.
   */
  override fun invoke(callback: Function1<String, Unit>) = callback("AIPThumbnailImage")
}
