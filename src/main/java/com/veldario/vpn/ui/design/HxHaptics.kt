package com.veldario.vpn.ui.design

import androidx.compose.runtime.Stable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * The Hex haptic vocabulary.
 *
 * | Name            | Meaning                          |
 * |-----------------|----------------------------------|
 * | [confirm]       | An action was accepted           |
 * | [toggleOn]      | An on/arming transition          |
 * | [toggleOff]     | An off/disarming transition      |
 * | [reject]        | A refusal or failure             |
 * | [tick]          | A state checkpoint               |
 * | [segmentTick]   | A stepped selection              |
 * | [longPress]     | A long press                     |
 */
@Stable
class HxHaptics(private val haptic: HapticFeedback) {
    /** An action was accepted. */
    fun confirm() = haptic.performHapticFeedback(HapticFeedbackType.Confirm)

    /** An on/arming transition. */
    fun toggleOn() = haptic.performHapticFeedback(HapticFeedbackType.ToggleOn)

    /** An off/disarming transition. */
    fun toggleOff() = haptic.performHapticFeedback(HapticFeedbackType.ToggleOff)

    /** A refusal or failure. */
    fun reject() = haptic.performHapticFeedback(HapticFeedbackType.Reject)

    /** A state checkpoint. */
    fun tick() = haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)

    /** A stepped selection. */
    fun segmentTick() = haptic.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)

    /** A long press. */
    fun longPress() = haptic.performHapticFeedback(HapticFeedbackType.LongPress)
}
