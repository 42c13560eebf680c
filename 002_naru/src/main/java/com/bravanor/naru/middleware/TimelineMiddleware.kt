/*
 * Records each middleware callback as a timestamped TimelineEntry in memory, and gives each action
 * completion a duration measured from its matching start. Entries and start queues sit behind
 * separate locks, which are never held together, and entries is read as a copy.
 */
package com.bravanor.naru.middleware

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState

class TimelineMiddleware<STATE : NaruState, EFFECT : NaruEffect>(
    private val clock: () -> Long = { System.currentTimeMillis() }
) : NaruMiddleware<STATE, EFFECT> {

    private val _entries = mutableListOf<TimelineEntry>()
    // Keyed by action name; concurrent actions sharing a name, or both null, queue their start
    // times, and each completion takes the oldest.
    private val actionStartTimes = mutableMapOf<String?, ArrayDeque<Long>>()

    // Returns a snapshot, so later appends don't show up in a list already handed out.
    val entries: List<TimelineEntry>
        get() = synchronized(_entries) { _entries.toList() }

    // A completion for an action started before clear finds no start time and records durationMs
    // as null.
    fun clear() {
        synchronized(_entries) { _entries.clear() }
        synchronized(actionStartTimes) { actionStartTimes.clear() }
    }

    override fun onActionStart(actionName: String?) {
        val now = clock()
        synchronized(actionStartTimes) { actionStartTimes.getOrPut(actionName) { ArrayDeque() }.addLast(now) }
        synchronized(_entries) {
            _entries.add(TimelineEntry(now, EntryType.ACTION_START, actionName))
        }
    }

    override fun onActionComplete(actionName: String?, error: Throwable?) {
        val now = clock()
        // Starts at 100 and 130, then completions at 150 and 190, give durations of 50 and 60; an
        // emptied queue is removed so the map drops finished names.
        val startTime = synchronized(actionStartTimes) {
            actionStartTimes[actionName]?.let { starts ->
                starts.removeFirstOrNull().also { if (starts.isEmpty()) actionStartTimes.remove(actionName) }
            }
        }
        val duration = startTime?.let { now - it }
        synchronized(_entries) {
            _entries.add(TimelineEntry(now, EntryType.ACTION_COMPLETE, actionName, error = error, durationMs = duration))
        }
    }

    override fun onStateChanged(oldState: STATE, newState: STATE) {
        synchronized(_entries) {
            _entries.add(TimelineEntry(clock(), EntryType.STATE_CHANGE, data = StateChange(oldState, newState)))
        }
    }

    override fun onEffect(effect: EFFECT) {
        synchronized(_entries) {
            _entries.add(TimelineEntry(clock(), EntryType.EFFECT, data = effect))
        }
    }
}
