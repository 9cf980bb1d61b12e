/*
 * Forwards every change on the URI it is registered for to SystemCallLogRepository, delivered
 * through a handler on the main looper.
 */
package unnamed

import android.content.Context
import android.database.ContentObserver
import android.os.Handler

/**
 * Registered by MainActivity on the call log; each change is handed on to
 * SystemCallLogRepository on the main thread.
 */
class CallLogObserver(context: Context) : ContentObserver(Handler(context.mainLooper)) {

    override fun onChange(selfChange: Boolean) {
        SystemCallLogRepository.notifyCallLogChanged()
    }
}
