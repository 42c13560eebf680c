/*
 * Checks that `SavedStateNaruViewModel` writes each new state into the `SavedStateHandle`. It also
 * checks that a view model built on the same handle starts from the saved value rather than its
 * initial state. The default key "naru_saved_state" and a custom `savedStateKey` are each covered,
 * and the two keys do not interfere.
 */
package com.bravanor.naru.savedstate

import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SavedStateNaruViewModelTest {
    /**
     * The state is stored in the handle, so it implements `Parcelable`. `writeToParcel` writes
     * only `text`.
     */
    data class Form(val text: String = "") : NaruState, Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(text)
    }

    class FormViewModel(handle: SavedStateHandle) : SavedStateNaruViewModel<Form, NaruEffect.None>(Form(), handle) {
        fun type(text: String) = action { updateState { copy(text = text) } }
    }

    class KeyedFormViewModel(handle: SavedStateHandle) :
        SavedStateNaruViewModel<Form, NaruEffect.None>(Form(), handle, savedStateKey = "form") {
        fun type(text: String) = action { updateState { copy(text = text) } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun savesEveryStateAndRestoresItUnderItsKey() {
        val handle = SavedStateHandle()
        val first = FormViewModel(handle)
        assertEquals(Form(), first.stateFlow.value)

        first.type("a")
        first.type("ab")
        idle()
        // After "a" then "ab", only the latest state remains under the key.
        assertEquals(Form("ab"), handle.get<Form>("naru_saved_state"))
        assertEquals(Form("ab"), FormViewModel(handle).stateFlow.value)

        val keyed = KeyedFormViewModel(handle)
        // The keyed view model reads "form", not "naru_saved_state". Nothing is stored there yet,
        // so it starts from `Form()` even though the handle already holds `Form("ab")`.
        assertEquals(Form(), keyed.stateFlow.value)
        keyed.type("k")
        idle()
        assertEquals(Form("k"), handle.get<Form>("form"))
        assertEquals(Form("k"), KeyedFormViewModel(handle).stateFlow.value)
    }
}
