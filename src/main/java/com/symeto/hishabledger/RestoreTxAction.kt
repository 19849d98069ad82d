/*
 * Callable handler: passes the transaction's id to restoreTx, then toasts "Restored".
 */
package com.symeto.hishabledger

class RestoreTxAction(
    private val vm: BakiViewModel,
    private val tx: Tx,
    private val toast: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.restoreTx(tx.id)
        toast("Restored")
    }
}
