/*
 * A single-line search input whose text is owned by the caller: every edit goes out through
 * onQueryChange, and the field keeps only its own focus flag. That focus flag drives the animated
 * accent border and the search icon tint, and it is copied into DesktopInput.textFieldFocused. A
 * placeholder shows under the field while the query is empty, and a clear button animates in once
 * there is text. Pressing the IME search action only clears focus; nothing else runs on it here.
 */
package com.veldario.vpn.ui.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.platform.DesktopInput
import com.veldario.vpn.platform.LocalSearchFocus
import com.veldario.vpn.platform.searchFocus

@Composable
fun HxSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    label: String,
    clearLabel: String,
    testTag: String,
    clearTestTag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = Hx.colors
    val motion = Hx.motion
    val focusManager = LocalFocusManager.current
    // Local focus state starts false and changes only through onFocusChanged below, so it does not
    // depend on enabled.
    var focused by remember { mutableStateOf(false) }
    // The border stays in the modifier chain in both states; only its colour animates, between
    // transparent and the accent at 70% alpha.
    val edge by animateColorAsState(
        targetValue = if (focused) colors.accent.copy(alpha = .70f) else Color.Transparent,
        animationSpec = motion.spec(VeldarioMotion.short()),
        label = "searchEdge",
    )
    val fieldShape = HxShapes.control

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(HxSize.buttonMedium)
            .hxGlass(fieldShape)
            .border(HxSize.hairline, edge, fieldShape)
            .padding(start = HxSpace.md, end = HxSpace.xxs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = HxIcons.search,
            contentDescription = null,
            tint = if (focused) colors.accentText else colors.textMuted,
            modifier = Modifier.size(HxSize.iconMedium),
        )
        // weight(1f) gives the text area all the width left after the icon and the clear button.
        // When the clear button appears, the text area shrinks rather than the row growing.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = HxSpace.sm),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder depends on the query, not on focus, so it stays visible in a focused
            // empty field. It is drawn before the text field, so the field sits on top in the same
            // CenterStart box.
            if (query.isEmpty()) {
                Text(
                    text = placeholder,
                    style = Hx.type.body,
                    color = colors.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(testTag)
                    .searchFocus(LocalSearchFocus.current)
                    .onFocusChanged {
                        // Both flags are written on every focus event.
                        // DesktopInput.textFieldFocused therefore holds whatever the most recent
                        // field reported, and any field that loses focus sets it to false.
                        focused = it.isFocused
                        DesktopInput.textFieldFocused = it.isFocused
                    }
                    .semantics { contentDescription = label },
                enabled = enabled,
                singleLine = true,
                textStyle = Hx.type.body.copy(
                    color = colors.textStrong,
                    textDirection = TextDirection.Content,
                ),
                cursorBrush = SolidColor(colors.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
            )
        }
        // Visibility follows the query rather than focus, so the clear button stays visible after
        // focus leaves a non-empty field.
        AnimatedVisibility(
            visible = query.isNotEmpty(),
            enter = if (motion.reduceMotion) {
                fadeIn(tween(150))
            } else {
                fadeIn(VeldarioMotion.short()) + scaleIn(VeldarioMotion.spatialFast())
            },
            exit = if (motion.reduceMotion) {
                fadeOut(tween(150))
            } else {
                fadeOut(VeldarioMotion.micro()) + scaleOut(VeldarioMotion.micro())
            },
        ) {
            HxIconButton(
                icon = HxIcons.close,
                contentDescription = clearLabel,
                onClick = { if (enabled) onQueryChange("") },
                tint = colors.textMuted,
                testTag = clearTestTag,
            )
        }
    }
}
