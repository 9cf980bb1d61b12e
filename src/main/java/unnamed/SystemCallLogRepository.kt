/*
 * Turns call-log change callbacks into a hot flow of Unit signals that carry no data, so
 * collectors must read the log again themselves.
 */
package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Carries call-log changes, told by CallLogObserver, to whoever collects callLogChanged.
 */
object SystemCallLogRepository {

    /** No replay: a change made while nobody collects is not kept. */
    private val _callLogChanged = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val callLogChanged: SharedFlow<Unit> = _callLogChanged.asSharedFlow()

    fun notifyCallLogChanged() {
        // tryEmit never suspends; when the single buffer slot is full, the extra signal is dropped
        // and the buffered one remains.
        _callLogChanged.tryEmit(Unit)
    }
}
