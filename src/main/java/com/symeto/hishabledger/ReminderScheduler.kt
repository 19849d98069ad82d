package com.symeto.hishabledger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

// Sets and cancels the alarm that makes DueReminderReceiver post a due reminder. The request code
// is txId.hashCode(), so one transaction has at most one pending alarm.
object ReminderScheduler {
    private fun pending(ctx: Context, txId: String, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, txId.hashCode(), intent.setClass(ctx, DueReminderReceiver::class.java).putExtra("txId", txId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    fun schedule(ctx: Context, txId: String, shopName: String, amount: Long, at: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.set(AlarmManager.RTC_WAKEUP, at, pending(ctx, txId, Intent().putExtra("shopName", shopName).putExtra("amount", amount)))
    }

    // Schedules every active DUE with a future reminder whose shop is active (after a reboot or a
    // restore).
    fun scheduleFuture(ctx: Context, shops: List<Shop>, txs: List<Tx>) {
        val shopNames = shops.filter { it.deletedAt == 0L }.associate { it.id to it.name }
        val now = System.currentTimeMillis()
        txs.filter { it.deletedAt == 0L && it.type == TxType.DUE && it.reminderAt > now }
            .forEach { tx -> shopNames[tx.shopId]?.let { schedule(ctx, tx.id, it, tx.amount, tx.reminderAt) } }
    }

    fun cancel(ctx: Context, txId: String) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(ctx, txId, Intent()))
    }
}
