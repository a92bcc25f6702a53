/*
 * Design-system input widgets: a labelled text field and a text that rolls between values.
 * HxTextField wraps BasicTextField in a bordered row whose border colour, border width and support
 * line follow the focus and error state. It shakes the row sideways through an Animatable driven
 * by a LaunchedEffect, and copies each focus change into the shared DesktopInput.textFieldFocused
 * flag. HxRollingText compares the incoming number with the one remembered for the previous text
 * to choose a roll direction for AnimatedContent. Both read colours, type and motion settings from
 * Hx.
 */
package com.veldario.vpn.ui.design

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.veldario.vpn.platform.DesktopInput

/**
 * Text field with its label above. Uses a pure text primitive (BasicTextField).
 * When an error appears the field shakes (static when motion is reduced) and the
 * field carries the error as its accessibility error state.
 */
@Composable
fun HxTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    helper: String? = null,
    error: String? = null,
    /** true = forced LTR text direction; otherwise the direction follows the content. */
    ltr: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailing: (@Composable () -> Unit)? = null,
    testTag: String? = null,
) {
    val c = Hx.colors
    val motion = Hx.motion
    var focused by remember { mutableStateOf(false) }
    // Holds the row's horizontal offset in dp, starting at rest; the offset lambda in the Row
    // reads it, so each animation frame only shifts the row.
    val shake = remember { Animatable(0f) }
    // Keyed on the error text, so each new message cancels any running shake and starts again; a
    // null error returns the row to rest.
    LaunchedEffect(error) {
        if (error != null && !motion.reduceMotion) {
            // Three swings to +4 and then -4 dp, followed by a settle back to 0: seven micro
            // animations in all. The offset lambda turns 4f into 4.dp rounded to whole pixels.
            repeat(3) {
                shake.animateTo(4f, VeldarioMotion.micro())
                shake.animateTo(-4f, VeldarioMotion.micro())
            }
            shake.animateTo(0f, VeldarioMotion.micro())
        } else {
            // Covers a cleared error and reduced motion alike, so the row never stays stuck
            // partway through a shake.
            shake.snapTo(0f)
        }
    }
    // An error takes precedence over focus; the border width below follows the same rule, using
    // 1.5 dp when focused or in error and the hairline otherwise.
    val borderColor = when {
        error != null -> c.alert
        focused -> c.accent
        else -> c.hairlineStrong
    }
    // Content lets the text's own characters decide the direction; ltr overrides that for every
    // value.
    val textDirection = if (ltr) TextDirection.Ltr else TextDirection.Content
    val textStyle = Hx.type.body.copy(color = c.textStrong, textDirection = textDirection)
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
        Text(
            text = label,
            color = c.textMuted,
            style = Hx.type.caption,
            modifier = Modifier.padding(horizontal = HxSpace.xs),
        )
        // The end padding shrinks to xs when a trailing element exists, so that element sits near
        // the edge while the text keeps the full lg inset on the start side.
        Row(
            modifier = Modifier
                .offset { IntOffset(shake.value.dp.roundToPx(), 0) }
                .fillMaxWidth()
                .defaultMinSize(minHeight = HxSize.buttonLarge)
                .background(c.bgDeep, HxShapes.control)
                .border(
                    if (focused || error != null) 1.5.dp else HxSize.hairline,
                    borderColor,
                    HxShapes.control,
                )
                .padding(
                    start = HxSpace.lg,
                    end = if (trailing != null) HxSpace.xs else HxSpace.lg,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text area whatever width the trailing element leaves; the Box
            // stacks the placeholder under the field so they share one position.
            Box(modifier = Modifier.weight(1f).padding(vertical = HxSpace.md)) {
                // Placeholder
                if (value.isEmpty() && placeholder != null) {
                    // Drawn only while the value is empty, in the same style as the typed text
                    // with a fainter colour, so both line up.
                    Text(
                        text = placeholder,
                        style = textStyle.copy(color = c.textFaint),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The test tag is applied only when one is given and is placed first in the
                // field's modifier chain.
                val tagModifier = if (testTag != null) Modifier.testTag(testTag) else Modifier
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    singleLine = singleLine,
                    minLines = minLines,
                    textStyle = textStyle,
                    cursorBrush = SolidColor(c.accent),
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    modifier = tagModifier
                        .fillMaxWidth()
                        .onFocusChanged {
                            // Every focus change updates both the local border state and the
                            // shared DesktopInput flag, so a field that loses focus writes false
                            // to that flag.
                            focused = it.isFocused
                            DesktopInput.textFieldFocused = it.isFocused
                        }
                        .semantics {
                            contentDescription = label
                            // Attaching the error to the field's semantics lets accessibility
                            // services report the field as invalid, with the message.
                            if (error != null) error(error)
                        },
                )
            }
            trailing?.invoke()
        }
        // An error replaces the helper text; the helper is shown only while there is no error.
        val support = error ?: helper
        if (support != null) {
            // Only error text becomes a polite live region, so screen readers announce a new error
            // without interrupting and stay silent for helper text.
            Text(
                text = support,
                color = if (error != null) c.alert else c.textFaint,
                style = Hx.type.bodySmall,
                modifier = Modifier.padding(horizontal = HxSpace.xs)
                    .then(
                        if (error != null) Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                        else Modifier,
                    ),
            )
        }
    }
}

/**
 * Text that animates between values with VeldarioMotion.roll; the roll
 * direction follows the sign of change of [numericValue].
 */
@Composable
fun HxRollingText(
    text: String,
    /** Numeric direction; null = no direction. */
    numericValue: Double?,
    modifier: Modifier = Modifier,
    style: TextStyle = Hx.type.numeric,
    color: Color = Hx.colors.textStrong,
) {
    val motion = Hx.motion
    // Starts out equal to the first numericValue, so the first render has direction 0.
    var last by remember { mutableStateOf(numericValue) }
    // Uses the value stored for the previous text. For example, last 5.0 and new 7.5 gives 1, 7.5
    // then 5.0 gives -1, and null on either side gives 0.
    val direction = when {
        numericValue == null || last == null -> 0
        numericValue > last!! -> 1
        numericValue < last!! -> -1
        else -> 0
    }
    // Runs after the composition that computed the direction, so the current change still compares
    // against the old value and the next change compares against this one.
    LaunchedEffect(text) { last = numericValue }
    // Keyed on the text so the previous value is updated once per new text, not per recomposition.
    AnimatedContent(
        targetState = text,
        transitionSpec = { VeldarioMotion.roll(direction, motion) },
        modifier = modifier,
        label = "hxRollingText",
    ) { shown ->
        Text(shown, color = color, style = style, maxLines = 1)
    }
}
