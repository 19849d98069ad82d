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
        // Dues of shops marked deleted get no reminder back, and only reminders still in the future
        // are rescheduled; any whose time passed while the device was off are dropped, not fired late.
        ReminderScheduler.scheduleFuture(ctx, shops, txs)
    }
}
