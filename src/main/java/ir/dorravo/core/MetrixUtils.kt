package ir.dorravo.core

import android.os.Handler
import android.os.Looper
import ir.dorravo.utils.TimedDelay

internal object MetrixUtils {
    fun postOnMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun schedule(delay: TimedDelay, block: () -> Unit) {
        MetrixSchedulers.cpuThread.scheduleDirect(block, delay.time, delay.unit)
    }

    /** Maps any value, negative too, to an index in 0 until [size]. */
    fun indexFor(value: Long, size: Int): Int = Math.floorMod(value, size.toLong()).toInt()
}
