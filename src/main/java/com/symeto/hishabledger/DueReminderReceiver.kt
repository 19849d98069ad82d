/*
 * Turns a reminder alarm's intent extras into a notification that opens MainActivity. The
 * transaction id keys both the notification and its tap intent, so a second reminder for the same
 * transaction replaces the first instead of adding another.
 */
package com.symeto.hishabledger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

// Fires when a reminder alarm goes off and posts a local notification (no network).
// The shop name and amount are carried on the intent, so storage is not re-read here.
class DueReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a txId there is nothing to key the notification on, so the broadcast is ignored.
        val txId = intent.getStringExtra("txId") ?: return
        val shop = intent.getStringExtra("shopName")?.takeIf { it.isNotBlank() } ?: "your shop"
        val amount = intent.getLongExtra("amount", 0L)

        val channelId = "baki_due_reminders"
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel with an existing id changes nothing the user set, so doing it on
        // every alarm only makes sure the channel exists before posting.
        nm.createNotificationChannel(
            NotificationChannel(channelId, "Due Reminders", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Reminders for dues you set a repayment date for" },
        )

        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using txId.hashCode() as the request code gives each transaction its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes one that already exists.
        val pending = PendingIntent.getActivity(
            context, txId.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val n = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Due reminder: $shop")
            .setContentText("Reminder for ${money(amount)} due")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any failure while posting is swallowed, so the receiver does not crash and that reminder
        // is simply not shown.
        runCatching { NotificationManagerCompat.from(context).notify(txId.hashCode(), n) }
    }
}
