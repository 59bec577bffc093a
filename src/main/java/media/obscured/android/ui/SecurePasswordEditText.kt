/*
 * A masked text field and a press-to-reveal rule for passwords. The init block sets it up as a
 * single-line masked field that is kept out of autofill and out of saved view state. wipe() clears
 * the text, setRevealed() swaps the masking while keeping the caret in place, and applyTheme()
 * paints the colours and the border. PasswordRevealState, PasswordRevealAction and
 * revealWhilePressed link a Compose press to the reveal: PRESS shows the text, and every other
 * action hides it.
 */
package media.obscured.android.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** A password box that autofill never saves, that keeps no saved state, and that can be wiped. */
class SecurePasswordEditText(context: Context) : EditText(context) {
    init {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        isSingleLine = true
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // Scales 12 dp to pixels. At density 3 this gives 36 px, and the end side gets four times
        // that, 144 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad * 4, pad)
    }

    fun wipe() {
        text?.clear()
        setText("")
    }

    fun setRevealed(revealed: Boolean) {
        val method = if (revealed) null else PasswordTransformationMethod.getInstance()
        // The identity check returns early when the masking already matches. This avoids resetting
        // the transformation and moving the caret for no change.
        if (transformationMethod === method) return
        // Changing transformationMethod can move the selection, so the caret is saved first.
        // selectionEnd is negative when there is no selection, and then nothing is restored.
        val caret = selectionEnd
        transformationMethod = method
        if (caret >= 0) setSelection(caret.coerceAtMost(length()))
    }

    fun applyTheme(onSurface: Int, onSurfaceVariant: Int, surfaceVariant: Int, outline: Int, primary: Int) {
        setTextColor(onSurface)
        setHintTextColor(onSurfaceVariant)
        val density = resources.displayMetrics.density
        background = GradientDrawable().apply {
            setColor(surfaceVariant)
            cornerRadius = 4 * density
            // hasFocus() is read only when this runs. The border is 2 dp in primary while focused
            // and 1 dp in outline otherwise, so it stays stale after a focus change until
            // applyTheme is called again.
            setStroke(((if (hasFocus()) 2 else 1) * density).toInt(), if (hasFocus()) primary else outline)
        }
    }
}

/** The password shows only while the eye is held; leaving the screen hides it. */
data class PasswordRevealState(val revealed: Boolean = false) {
    /**
     * Only PRESS gives revealed = true. RELEASE and NAVIGATE both hide the password.
     */
    fun transition(action: PasswordRevealAction) = copy(revealed = action == PasswordRevealAction.PRESS)
}

enum class PasswordRevealAction { PRESS, RELEASE, NAVIGATE }

suspend fun PressGestureScope.revealWhilePressed(enabled: Boolean, state: MutableState<PasswordRevealState>, offset: Offset) {
    if (!enabled) return
    state.value = state.value.transition(PasswordRevealAction.PRESS)
    // The finally block hides the password both when the press ends or is cancelled and when the
    // coroutine itself is cancelled, so the text never stays revealed.
    try {
        tryAwaitRelease()
    } finally {
        state.value = state.value.transition(PasswordRevealAction.RELEASE)
    }
}
