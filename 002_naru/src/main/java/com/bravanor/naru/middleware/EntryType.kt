/*
 * Names the four kinds of event a TimelineEntry can record.
 */
package com.bravanor.naru.middleware

enum class EntryType {
    ACTION_START,
    ACTION_COMPLETE,
    STATE_CHANGE,
    EFFECT
}
