// Stand-in for the kotlinx-datetime-ext library (com.raedghazal.kotlinx_datetime_ext), which no
// registry here serves: only LocalDate.now(), the one member the program calls.
package com.raedghazal.kotlinx_datetime_ext

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/** Today's date in the system's time zone. */
fun LocalDate.Companion.now(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
