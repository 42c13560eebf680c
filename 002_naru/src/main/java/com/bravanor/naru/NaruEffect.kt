package com.bravanor.naru

/**
 * Base class of the one-shot effects that actions emit; [None] is the effect type of the Simple*
 * view models, which emit none.
 */
abstract class NaruEffect {
    object None : NaruEffect()
}
