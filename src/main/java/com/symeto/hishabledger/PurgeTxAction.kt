/*
 * Callable handler: passes the transaction's id to purgeTxForever, then shows a confirmation
 * toast.
 */
package com.symeto.hishabledger

class PurgeTxAction(
    private val vm: BakiViewModel,
    private val tx: Tx,
    private val toast: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.purgeTxForever(tx.id)
        toast("Permanently deleted")
    }
}
