/*
 * Relay that replays its latest Boolean to each new subscriber; it starts empty.
 */
package ir.dorravo.core

import com.jakewharton.rxrelay3.BehaviorRelay
import javax.inject.Inject

internal class MetrixLifecycle @Inject constructor() {
    val stateSubject: BehaviorRelay<Boolean> = BehaviorRelay.create()
}
