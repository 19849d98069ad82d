package com.symeto.hishabledger

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Whole Taka with thousands separators, e.g. ৳1,250.
fun money(amount: Long): String = "৳%,d".format(Locale.US, amount)

// "5 minutes ago", "2 days ago", … relative to now.
fun relativeDate(time: Long): String = DateUtils.getRelativeTimeSpanString(time).toString()

fun dateTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(time))
