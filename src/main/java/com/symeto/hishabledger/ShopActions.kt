package com.symeto.hishabledger

// Click handlers for a deleted shop's row, like RestoreTxAction / PurgeTxAction: the toast is
// shown only after the view model call returns.
fun shopRestoreAction(vm: BakiViewModel, shop: Shop, toast: (String) -> Unit): () -> Unit = {
    vm.restoreShop(shop.id)
    toast("Restored")
}

fun shopPurgeAction(vm: BakiViewModel, shop: Shop, toast: (String) -> Unit): () -> Unit = {
    vm.purgeShopForever(shop.id)
    toast("Permanently deleted")
}
