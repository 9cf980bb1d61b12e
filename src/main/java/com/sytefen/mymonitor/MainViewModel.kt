/*
 * Loads the latest missed WhatsApp call and the latest missed phone call in parallel when created,
 * then speaks one phrase describing both through text-to-speech and emits an exit request once
 * speech ends. The two StateFlows hold those results, and the spoken phrase is built from whatever
 * values they hold when the speech job starts. Later call-log change events refresh only the
 * phone-call state and do not speak again. Timestamps become relative labels (today, yesterday,
 * this week, last week, older) by comparing truncated calendar days and week starts in the default
 * time zone and locale.
 */
package com.sytefen.mymonitor

import android.app.Application
import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.resume
import unnamed.SystemCallLogRepository

class MainViewModel(app: Application) : AndroidViewModel(app) {

    // ── State Flows ────────────────────────────────────────────────────────────

    private val _lastMissedCall = MutableStateFlow<MissedCallData?>(null)
    val lastMissedCall: StateFlow<MissedCallData?> = _lastMissedCall.asStateFlow()

    private val _lastSystemMissedCall = MutableStateFlow<SystemMissedCall?>(null)
    val lastSystemMissedCall: StateFlow<SystemMissedCall?> = _lastSystemMissedCall.asStateFlow()

    private val _exitApp = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val exitApp: SharedFlow<Unit> = _exitApp.asSharedFlow()

    /**
     * With replay 0, a collector that subscribes after the emission never sees it. The one-slot
     * buffer lets the tryEmit call in the speech job succeed without suspending while a collector
     * is busy.
     */
    private val _requestAppExit = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val requestAppExit: SharedFlow<Unit> = _requestAppExit

    /**
     * Holds the speech job so startTtsChain can refuse to start a second one while the first is
     * still active.
     */
    private var ttsJob: Job? = null

    init {

        // Combine initial loads, but run in parallel
        viewModelScope.launch {
            // Launch per-method IO fetcher concurrently
            val systemJob = launch(Dispatchers.IO) {
                refreshLastSystemMissedCallInternal()
            }
            val waJob = launch(Dispatchers.IO) {
                refreshLastWhatsAppMissedCallInternal()
            }

            // Wait for both
            systemJob.join()
            // Both joins must finish before startTtsChain reads the StateFlows. Otherwise the
            // phrase could say there are no new calls for a source that is still loading.
            waJob.join()

            // Then start TTS chain
            startTtsChain()
        }

        // This collector starts right after the load coroutine is launched and runs alongside it.
        observeSystemCallLogChanges()
    }

    private fun startTtsChain() {
        // Avoid duplicate TTS launches if already running
        if (ttsJob?.isActive == true) return

        // Runs on Default. speakPhrase switches to Main by itself, so only phrase building happens
        // here.
        ttsJob = viewModelScope.launch(Dispatchers.Default) {
            // These values are read once. A refresh that lands after this point does not change
            // what is spoken.
            val waMissed = _lastMissedCall.value
            val sysMissed = _lastSystemMissedCall.value

            val phrase = buildSpokenPhrase(waMissed, sysMissed)
            Log.d("WhatsUpMonitor", "MissedCallTTSViewModel phrase: $phrase")
            DownloadsLogger.log("MissedCallTTSViewModel - phrase: $phrase")

            // Speak phrase
            speakPhrase(phrase)

            // After speech completes, request app exit
            _requestAppExit.tryEmit(Unit)
        }
    }

    /**
     * Each call launches a separate coroutine. Overlapping calls all write the same StateFlow, and
     * the last one to finish wins.
     */
    fun refreshLastSystemMissedCall() {
        viewModelScope.launch(Dispatchers.IO) {
            refreshLastSystemMissedCallInternal()
        }
    }

    private suspend fun refreshLastSystemMissedCallInternal() {
        val context = getApplication<Application>()
        val systemMissedCall = withContext(Dispatchers.IO) {
            SystemMissedCallFetcher.getLastMissedCall(context)
        }
        // A null result replaces any earlier call, so the phrase then reports no new phone calls.
        _lastSystemMissedCall.value = systemMissedCall
        Log.d("WhatsUpMonitor", "MainViewModel - lastSystemMissedCall: $systemMissedCall")
        DownloadsLogger.log("MainViewModel - lastSystemMissedCall: $systemMissedCall")
    }

    private suspend fun refreshLastWhatsAppMissedCallInternal() {
        val context = getApplication<Application>()
        // Runs on the caller's dispatcher, which is IO when called from init, and always before
        // the store is read.
        MissedCallStore.ensureInitialized(context)
        val last = withContext(Dispatchers.IO) {
            MissedCallStore.getLastMissedCall(context)
        }
        Log.d(
            "WhatsUpMonitor",
            "MissedCallTTSViewModel WhatsApp lastMissedCall: $last"
        )
        DownloadsLogger.log(
            "MissedCallTTSViewModel - WhatsApp lastMissedCall: $last"
        )
        _lastMissedCall.value = last
    }

    private fun observeSystemCallLogChanges() {
        viewModelScope.launch {
            // Every emission starts a new IO refresh. The observer keeps collecting until
            // viewModelScope is cancelled.
            SystemCallLogRepository.callLogChanged.collect {
                refreshLastSystemMissedCall()
            }
        }
    }

    private fun buildSpokenPhrase(
        waMissed: MissedCallData?,
        sysMissed: SystemMissedCall?
    ): String {
        val ctx = getApplication<Application>()
        val tz = TimeZone.getDefault()

        val waTime = waMissed?.timestamp
        val sysTime = sysMissed?.timestamp

        val waPart = if (waMissed == null) {
            ctx.getString(R.string.no_new_missed_whatsapp_calls)
        } else {
            // A blank display name is passed on as an empty name.
            val waWho = waMissed.display.takeIf { it.isNotBlank() }.orEmpty()
            val waRel = dateTxt(ctx, waMissed.timestamp, tz)
            ctx.getString(R.string.last_missed_call_whatsapp_tts, waWho, waRel)
        }

        val sysPart = if (sysMissed == null) {
            ctx.getString(R.string.no_new_missed_phone_calls)
        } else {
            val sysRel = dateTxt(ctx, sysMissed.timestamp, tz)
            ctx.getString(R.string.last_missed_call_phone_tts, sysMissed.displayNameOrNumber, sysRel)
        }

        // Order: calls with a timestamp first, most recent first
        val parts = listOf(
            waTime to waPart,
            sysTime to sysPart
        )
        // sortedWith is stable. For example, a WhatsApp call at 1000 and a phone call at 2000 are
        // spoken phone first. If only one call exists, it precedes the "no new calls" sentence. If
        // both are null, the WhatsApp sentence stays first.
        return parts
            .sortedWith(compareByDescending<Pair<Long?, String>> { it.first != null }
                .thenByDescending { it.first ?: Long.MIN_VALUE })
            .joinToString(" ") { it.second }
    }

    /**
     * Works on a clone, so the caller's calendar is left unchanged. The result is midnight in that
     * calendar's own time zone.
     */
    private fun truncateToDate(calendar: Calendar): Calendar {
        val result = calendar.clone() as Calendar
        result.set(Calendar.HOUR_OF_DAY, 0)
        result.set(Calendar.MINUTE, 0)
        result.set(Calendar.SECOND, 0)
        result.set(Calendar.MILLISECOND, 0)
        return result
    }

    /**
     * Comparing era, year and day of year matches calendar days even when the two instants differ
     * by hours.
     */
    private fun isSameDay(c1: Calendar, c2: Calendar): Boolean =
        c1.get(Calendar.ERA) == c2.get(Calendar.ERA) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)

    private fun dateTxt(
        context: Context,
        timestampMillis: Long,
        timeZone: TimeZone = TimeZone.getDefault(),
        locale: Locale = Locale.getDefault()
    ): String {
        // The locale decides this value, for example SUNDAY (1) in some locales and MONDAY (2) in
        // others. It must match for both week starts.
        val firstDayOfWeek = Calendar.getInstance(timeZone, locale).firstDayOfWeek

        val todayC = truncateToDate(Calendar.getInstance(timeZone, locale))
        val postedC = truncateToDate(Calendar.getInstance(timeZone, locale).apply {
            timeInMillis = timestampMillis
        })

        // The checks run from narrowest to widest, so yesterday reports "yesterday" even when it
        // falls in the previous week. A future time later today also reports "today".
        if (isSameDay(postedC, todayC)) {
            return context.getString(R.string.date_today)
        }

        // Calendar.add carries into the year, so a today of January 1 gives December 31 of the
        // previous year.
        val yesterdayC = (todayC.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, -1)
        }
        if (isSameDay(postedC, yesterdayC)) {
            return context.getString(R.string.date_yesterday)
        }

        val todayWeekStart = startOfWeek(firstDayOfWeek, todayC)
        val postedWeekStart = startOfWeek(firstDayOfWeek, postedC)

        // Any earlier day in the current week, and any future day in it, lands here.
        if (isSameDay(postedWeekStart, todayWeekStart)) {
            return context.getString(R.string.date_this_week)
        }

        // For example, week starts 14 days apart give 2, which maps to "more than a week". A
        // future timestamp makes this negative and falls through to "this week". Rounding absorbs
        // a daylight-saving hour between the two week starts.
        val millisBetween = todayWeekStart.timeInMillis - postedWeekStart.timeInMillis
        val weeksBetween = Math.round(millisBetween / TimeUnit.DAYS.toMillis(7).toDouble())

        return when {
            // Any day of the previous calendar week that is not yesterday reaches this branch.
            weeksBetween == 1L -> context.getString(R.string.date_last_week)
            weeksBetween >= 2L -> context.getString(R.string.date_more_than_a_week)
            else -> context.getString(R.string.date_this_week)
        }
    }

    /**
     * Moves back to the locale's first day of the week. For example, Wednesday (4) with a Monday
     * (2) start gives diff 2, and Sunday (1) gives (1 - 2 + 7) % 7 = 6 days back.
     */
    private fun startOfWeek(firstDayOfWeek: Int, calendar: Calendar): Calendar {
        val c = truncateToDate(calendar)
        val dow = c.get(Calendar.DAY_OF_WEEK)
        val diff = (dow - firstDayOfWeek + 7) % 7
        c.add(Calendar.DAY_OF_YEAR, -diff)
        return truncateToDate(c)
    }

    /** Speaks the given phrase via TTS and suspends until utterance completes. */
    private suspend fun speakPhrase(phrase: String) {
        withContext(Dispatchers.Main) { // Ensure TTS engine runs on main thread
            // The coroutine suspends until one of the callbacks below resumes it, or until it is
            // cancelled.
            suspendCancellableCoroutine<Unit> { cont ->
                var tts: TextToSpeech? = null
                // tts is assigned only after the constructor returns, so this listener reads it
                // through the captured var. A constructor that finds no engine reports the error
                // before returning; that still resumes.
                tts = TextToSpeech(getApplication()) { status ->
                    if (tts == null && status == TextToSpeech.SUCCESS) return@TextToSpeech

                    if (status == TextToSpeech.SUCCESS) {
                        // Sets the engine to the device's default locale. The result of the
                        // assignment is not checked.
                        tts?.language = Locale.getDefault()
                        // A fresh id is generated for each utterance. The listener callbacks below
                        // ignore the id they receive.
                        val utteranceId = UUID.randomUUID().toString()

                        // The listener is registered before speak is called, so a quick completion
                        // is not missed.
                        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {}

                            override fun onDone(utteranceId: String?) {
                                tts?.shutdown()
                                // The isCompleted guard keeps a second callback, or one arriving
                                // after cancellation, from resuming twice, which would throw.
                                if (!cont.isCompleted) cont.resume(Unit)
                            }

                            @Deprecated("Deprecated in Java")
                            override fun onError(utteranceId: String?) {
                                tts?.shutdown()
                                if (!cont.isCompleted) cont.resume(Unit)
                            }

                            // This newer overload, which carries an error code, is handled the
                            // same way as the deprecated one.
                            override fun onError(utteranceId: String?, errorCode: Int) {
                                tts?.shutdown()
                                if (!cont.isCompleted) cont.resume(Unit)
                            }
                        })

                        // QUEUE_FLUSH drops anything already queued on this engine instance before
                        // speaking.
                        tts?.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
                    } else {
                        // A failed initialisation still resumes, so the caller goes on to request
                        // app exit.
                        tts?.shutdown()
                        if (!cont.isCompleted) cont.resume(Unit)
                    }
                }

                // When the coroutine is cancelled, for example when viewModelScope is cleared, the
                // engine is shut down, and a completion callback arriving afterwards is ignored.
                cont.invokeOnCancellation {
                    tts?.shutdown()
                }
            }
        }
    }

}
