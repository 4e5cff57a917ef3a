/*
 * Subscribes to a Single with the error callback given first; the returned Disposable cancels the
 * subscription.
 */
package ir.dorravo.utils.rx

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

internal object RxHelper {
    fun <T : Any> subscribe(single: Single<T>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit): Disposable =
        single.subscribe(onSuccess, onError)
}
