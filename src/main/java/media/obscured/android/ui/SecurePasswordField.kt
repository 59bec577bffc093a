/*
 * Collects a password through a View-based field hosted in Compose, with a press-and-hold eye
 * button drawn on a Canvas over its end. Edits flow from the view to the caller through
 * onValueChange, and the caller's value is pushed back into the view on each update pass. One
 * clearing routine resets the reveal state, wipes the view, reports an empty value and cancels
 * autofill. It runs on lifecycle stop or destroy, on leaving composition, and when orientation or
 * screen size changes. On focus, keyboard handling goes either to an external callback that
 * receives the field or to the system soft keyboard.
 */
package media.obscured.android.ui

import android.content.Context
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Writable password field that is wiped when the lifecycle stops or the screen configuration changes. */
@Composable
fun SecurePasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    label: String = "Server password",
    autoShowKeyboard: Boolean = false,
    onFieldFocus: ((SecurePasswordEditText) -> Unit)? = null,
    onEvent: (String) -> Unit = {},
    onDone: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Listeners are attached once in the factory, so they read these holders to reach the latest
    // lambdas instead of the ones from the first composition.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val currentOnEvent = rememberUpdatedState(onEvent)
    val currentOnFieldFocus = rememberUpdatedState(onFieldFocus)
    val currentOnDone = rememberUpdatedState(onDone)
    // Lets clearBoundary, which runs outside AndroidView, reach the view; while it is still null,
    // the wipe is skipped.
    val currentFieldRef = remember { mutableStateOf<SecurePasswordEditText?>(null) }
    val currentState = remember { mutableStateOf(PasswordRevealState()) }
    val configuration = LocalConfiguration.current
    // Only orientation, width and height count: rotating a 411x891 dp portrait screen changes all
    // three and clears the field, while a font-scale change leaves the triple equal.
    val configurationBoundary =
        Triple(
            configuration.orientation,
            configuration.screenWidthDp,
            configuration.screenHeightDp,
        )
    // Seeded with the first boundary so the first effect run compares equal and does not clear the
    // initial value.
    val lastConfigurationBoundary = remember { mutableStateOf(configurationBoundary) }
    val colorScheme = MaterialTheme.colorScheme
    // Converted to ARGB ints for the View-based field.
    val onSurfaceColor = colorScheme.onSurface.toArgb()
    val onSurfaceVariantColor = colorScheme.onSurfaceVariant.toArgb()
    val surfaceVariantColor = colorScheme.surfaceVariant.toArgb()
    val outlineColor = colorScheme.outline.toArgb()
    val primaryColor = colorScheme.primary.toArgb()

    // Steps run in order: reset the reveal state with a NAVIGATE transition, wipe the view, report
    // an empty string to the caller, then cancel any pending autofill session.
    fun clearBoundary() {
        currentState.value = currentState.value.transition(PasswordRevealAction.NAVIGATE)
        currentFieldRef.value?.wipe()
        currentOnValueChange.value("")
        cancelPasswordAutofill(context)
    }

    // Keyed on the lifecycle, so a new owner removes the old observer and clears the field before
    // registering again.
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                    clearBoundary()
                }
            }
        lifecycle.addObserver(observer)
        // Clearing on dispose too means leaving composition empties the field even without a
        // lifecycle stop.
        onDispose {
            lifecycle.removeObserver(observer)
            clearBoundary()
        }
    }

    // Runs again for each distinct boundary; the stored copy is updated afterwards so the next
    // change compares against the current one.
    LaunchedEffect(configurationBoundary) {
        if (lastConfigurationBoundary.value != configurationBoundary) {
            clearBoundary()
        }
        lastConfigurationBoundary.value = configurationBoundary
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = label, style = MaterialTheme.typography.labelMedium, color = colorScheme.onSurface)
        // The Box lets the eye button overlay the end of the text field.
        Box(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            AndroidView(
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                factory = { viewContext ->
                    SecurePasswordEditText(viewContext).also { field ->
                        currentFieldRef.value = field
                        // A supplied external keyboard callback suppresses the system keyboard on
                        // focus; update refreshes this from the current callback.
                        field.showSoftInputOnFocus = onFieldFocus == null
                        // This listener reapplies the colors captured when the view was created;
                        // update applies the current ones.
                        field.setOnFocusChangeListener { _, hasFocus ->
                            field.applyTheme(
                                onSurfaceColor,
                                onSurfaceVariantColor,
                                surfaceVariantColor,
                                outlineColor,
                                primaryColor,
                            )
                            // Focus events are reported only when one of the keyboard modes is
                            // active.
                            if (autoShowKeyboard || currentOnFieldFocus.value != null) {
                                currentOnEvent.value(if (hasFocus) "focused" else "focus_lost")
                            }
                            if (hasFocus) {
                                val externalKeyboard = currentOnFieldFocus.value
                                if (externalKeyboard != null) {
                                    externalKeyboard.invoke(field)
                                } else {
                                    showSystemKeyboard(autoShowKeyboard, field, viewContext, currentOnEvent)
                                }
                            }
                        }
                        // Click and Done handlers are installed only if a keyboard mode was active
                        // when the view was created.
                        if (autoShowKeyboard || onFieldFocus != null) {
                            field.setOnClickListener {
                                // Clicking an already focused field fires no focus change, so the
                                // click path repeats the keyboard dispatch itself.
                                field.requestFocusFromTouch()
                                val externalKeyboard = currentOnFieldFocus.value
                                if (externalKeyboard != null) {
                                    externalKeyboard.invoke(field)
                                } else {
                                    showSystemKeyboard(autoShowKeyboard, field, viewContext, currentOnEvent)
                                }
                            }
                            // Returning true consumes Done after hiding the keyboard; other
                            // actions return false so default handling continues.
                            field.setOnEditorActionListener { _, actionId, _ ->
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    val imm =
                                        viewContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(field.windowToken, 0)
                                    currentOnEvent.value("done")
                                    currentOnDone.value()
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                        // Every edit reports the whole text, with null text reported as an empty
                        // string.
                        field.doAfterTextChanged { currentOnValueChange.value(field.text?.toString().orEmpty()) }
                    }
                },
                update = { field ->
                    currentFieldRef.value = field
                    field.isEnabled = enabled
                    field.showSoftInputOnFocus = currentOnFieldFocus.value == null
                    field.applyTheme(
                        onSurfaceColor,
                        onSurfaceVariantColor,
                        surfaceVariantColor,
                        outlineColor,
                        primaryColor,
                    )
                    if (field.text.toString() != value) {
                        // Skipping equal text avoids resetting the caret on every recomposition;
                        // setText fires doAfterTextChanged, which reports the same value back, and
                        // this check then stops the loop.
                        field.setText(value)
                        // After an external change, the caret goes to the end of the new text.
                        field.setSelection(value.length)
                    }
                    field.setRevealed(currentState.value.revealed)
                },
            )
            // A 48dp touch target centered on the 24dp icon at the end of the field.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 8.dp)
                        .size(48.dp)
                        .semantics {
                            contentDescription = "Press and hold to reveal server password"
                            // Announces the current reveal state, so it changes as the press
                            // starts and ends.
                            stateDescription =
                                if (currentState.value.revealed) "Password visible" else "Password hidden"
                            role = Role.Button
                        }
                        .pointerInput(enabled) {
                            // Keyed on enabled so the gesture handler restarts when enabled
                            // toggles; each press scope is handed to revealWhilePressed.
                            detectTapGestures(
                                onPress = { revealWhilePressed(enabled, currentState, it) },
                            )
                        },
                contentAlignment = Alignment.Center,
            ) {
                // When the field is disabled, the icon is dimmed to 38% alpha.
                PasswordVisibilityIcon(
                    revealed = currentState.value.revealed,
                    tint = if (enabled) colorScheme.onSurface else colorScheme.onSurface.copy(alpha = 0.38f),
                )
            }
        }
    }
}

private fun showSystemKeyboard(
    autoShowKeyboard: Boolean,
    field: SecurePasswordEditText,
    viewContext: Context,
    currentOnEvent: State<(String) -> Unit>,
) {
    // The system keyboard is requested only in auto-show mode and only for an enabled field.
    if (autoShowKeyboard && field.isEnabled) {
        // Posted so it runs after the current focus or click handling; focus and enabled are
        // checked again because either may change before it runs.
        field.post {
            if (field.hasFocus() && field.isEnabled) {
                val imm = viewContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val shown = imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
                // Whether the IME accepted the request is reported as an event.
                currentOnEvent.value(if (shown) "keyboard_requested" else "keyboard_request_rejected")
            }
        }
    }
}

@Composable
private fun PasswordVisibilityIcon(
    revealed: Boolean,
    tint: Color,
) {
    Canvas(modifier = Modifier.size(24.dp)) {
        val stroke = 2.dp.toPx()
        // Two cubic curves join the points at 8% and 92% of the width at mid-height, with control
        // points at 20% and 80% of the height, giving an almond outline; on 24dp the ends sit near
        // 1.9dp and 22.1dp.
        val eye =
            Path().apply {
                moveTo(size.width * 0.08f, size.height * 0.5f)
                cubicTo(
                    size.width * 0.27f,
                    size.height * 0.2f,
                    size.width * 0.73f,
                    size.height * 0.2f,
                    size.width * 0.92f,
                    size.height * 0.5f,
                )
                cubicTo(
                    size.width * 0.73f,
                    size.height * 0.8f,
                    size.width * 0.27f,
                    size.height * 0.8f,
                    size.width * 0.08f,
                    size.height * 0.5f,
                )
                close()
            }
        drawPath(
            path = eye,
            color = tint,
            style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // The pupil radius is 16% of the smaller side when revealed and 12% when hidden, about
        // 3.8dp versus 2.9dp on 24dp.
        drawCircle(
            color = tint,
            radius = minOf(size.width, size.height) * if (revealed) 0.16f else 0.12f,
            center = center,
        )
        // When hidden, a slash runs from 17% to 83% on both axes, top-left to bottom-right.
        if (!revealed) {
            drawLine(
                color = tint,
                start = Offset(size.width * 0.17f, size.height * 0.17f),
                end = Offset(size.width * 0.83f, size.height * 0.83f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

internal fun cancelPasswordAutofill(context: Context) {
    // Any exception from cancel is discarded, and a missing autofill service is skipped through
    // the safe call.
    runCatching {
        context.getSystemService(AutofillManager::class.java)?.cancel()
    }
}
