package com.symeto.hishabledger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Whole Taka with thousands separators, e.g. ৳1,250.
fun money(amount: Long): String = "৳%,d".format(Locale.US, amount)

// "today", "1 day ago", "12 days ago", counted in whole days back from now.
fun relativeDate(time: Long): String = when (val days = (System.currentTimeMillis() - time) / 86_400_000L) {
    0L -> "today"
    1L -> "1 day ago"
    else -> "$days days ago"
}

fun dateTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(time))
