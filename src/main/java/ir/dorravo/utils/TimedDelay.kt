/*
 * Amount and TimeUnit pair, passed to MetrixUtils.schedule as one delay.
 */
package ir.dorravo.utils

import java.util.concurrent.TimeUnit

internal data class TimedDelay(val time: Long, val unit: TimeUnit)
