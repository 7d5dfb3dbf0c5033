/*
 * Adapts an AIPDBManager action to an SQLDelight transaction body that ignores the transaction and
 * returns the action's result as Any?.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import app.cash.sqldelight.TransactionWithReturn

internal class RunInsideTransactionWithResult(
    private val run: (AIPDBManager) -> Any?,
    private val manager: AIPDBManager
) : (TransactionWithReturn<Any?>) -> Any? {

    override fun invoke(transaction: TransactionWithReturn<Any?>): Any? = run(manager)
}
