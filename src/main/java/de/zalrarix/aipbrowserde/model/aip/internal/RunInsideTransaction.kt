/*
 * Adapts an AIPDBManager action to an SQLDelight transaction body that ignores the transaction and
 * passes the stored manager.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import app.cash.sqldelight.TransactionWithoutReturn

internal class RunInsideTransaction(
    private val run: (AIPDBManager) -> Unit,
    private val manager: AIPDBManager
) : (TransactionWithoutReturn) -> Unit {

    override fun invoke(transaction: TransactionWithoutReturn) {
        run(manager)
    }
}
