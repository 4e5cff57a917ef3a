/*
 * The getter calls Schedulers.single() on every read, so an RxJavaPlugins hook replaces it; its
 * tasks run one at a time, in order.
 */
package ir.dorravo.core

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

internal object MetrixSchedulers {
    val cpuThread: Scheduler get() = Schedulers.single()
}
