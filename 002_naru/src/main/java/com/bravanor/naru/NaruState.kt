package com.bravanor.naru

/**
 * Marker for the state classes that a store and its view models hold.
 */
interface NaruState
