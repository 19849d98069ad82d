package com.symeto.hishabledger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Re-creates every pending due reminder after a reboot (alarms do not survive reboot). No
// network; reads the offline store and reschedules each active DUE with a future reminderAt.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val ctx = context.applicationContext
        val (shops, txs) = LocalStore(ctx).read()
        // Shops marked deleted are left out of the lookup, so dues belonging to a deleted shop get
        // no reminder back.
        val shopNames = shops.filter { it.deletedAt == 0L }.associate { it.id to it.name }
        val now = System.currentTimeMillis()
        // Only reminders still in the future are rescheduled; any whose time passed while the
        // device was off are dropped, not fired late.
        txs.filter { it.deletedAt == 0L && it.type == TxType.DUE && it.reminderAt > now }
            .forEach { tx ->
                val shopName = shopNames[tx.shopId] ?: return@forEach
                ReminderScheduler.schedule(ctx, tx.id, shopName, tx.amount, tx.reminderAt)
            }
    }
}
