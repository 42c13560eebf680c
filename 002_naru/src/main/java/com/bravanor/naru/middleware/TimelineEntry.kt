/*
 * One recorded event; in TimelineMiddleware only ACTION_COMPLETE entries set error and durationMs,
 * and either may still be null.
 */
package com.bravanor.naru.middleware

data class TimelineEntry(
    val timestamp: Long,
    val type: EntryType,
    val actionName: String? = null,
    val data: Any? = null,
    val error: Throwable? = null,
    val durationMs: Long? = null
)
