/*
 * Draws the settings screen from a SettingsUiState and passes every user choice back through
 * SettingsActions, keeping no copy of the settings itself. The screen is a column of
 * SettingsSection blocks, each given the same EntranceClock and its own index so their entrance
 * modifiers can be timed together. SettingsSection draws an optional header, either its own badge
 * row or HxSectionHeader, and then the section's content. NotificationsRow switches between a
 * caution banner and a plain row based on one flag. RowDivider insets a divider to line up with
 * the text of rows that have a leading tile.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBannerAction
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSegmented
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxToggleRow
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.bellOff
import com.veldario.vpn.ui.design.bellOn
import com.veldario.vpn.ui.design.motion
import com.veldario.vpn.ui.design.splitRoute
import com.veldario.vpn.ui.design.video

/**
 * Settings screen: Connection, Iranian sites, Language, Display and Notifications sections, followed
 * by the advanced fold. Each section enters in index order, driven by one [EntranceClock].
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    actions: SettingsActions,
    modifier: Modifier = Modifier,
) {
  // One clock is created here and handed to all six sections below with indexes 0 to 5, so each
  // section's entrance is measured against the same reference.
  val clock = rememberEntranceClock()

  // The back control calls actions.onBack, and the content lambda below becomes the screen body.
  HxScreen(
      title = AppCopy.settings.text(),
      testTag = "screen_settings",
      modifier = modifier,
      onBack = actions.onBack,
      backLabel = AppCopy.back.text(),
  ) {
    SettingsSection(SettingsCopy.connection.text(), clock, index = 0) {
      HxRowGroup {
        // The checked value comes only from state.automaticSwitch, so the switch moves only once
        // the caller updates the state after onAutomaticSwitch.
        HxToggleRow(
            title = SettingsCopy.autoSwitch.text(),
            checked = state.automaticSwitch,
            onCheckedChange = actions.onAutomaticSwitch,
            subtitle = SettingsCopy.autoSwitchSub.text(),
            leadingIcon = HxIcons.renew,
            testTag = "settings_auto_switch",
        )
        // Separates the toggle row from the video row inside the same group.
        RowDivider()
        // While state.videoRunning is true, takeUnless yields null, so the row is not clickable
        // and the button is disabled and shows loading; no second run can start from this row.
        HxListRow(
            title = SettingsCopy.video.text(),
            subtitle =
                when {
                  // The order matters: running wins even when canOptimiseForVideo is also true,
                  // and with both false the connected text is shown.
                  state.videoRunning -> SettingsCopy.videoRunning.text()
                  state.canOptimiseForVideo -> SettingsCopy.videoSub.text()
                  else -> SettingsCopy.videoConnected.text()
                },
            leadingIcon = HxIcons.video,
            trailing = {
              HxButton(
                  text = SettingsCopy.videoRun.text(),
                  onClick = actions.onOptimiseForVideo,
                  style = HxButtonStyle.Tonal,
                  size = HxButtonSize.Small,
                  enabled = !state.videoRunning,
                  loading = state.videoRunning,
                  testTag = "settings_video_run",
              )
            },
            onClick = actions.onOptimiseForVideo.takeUnless { state.videoRunning },
            testTag = "settings_video",
        )
      }
    }

    // Passing a badge makes SettingsSection lay out its own header row instead of using
    // HxSectionHeader.
    SettingsSection(
        SettingsCopy.iranian.text(),
        clock,
        index = 1,
        badge = { HxTag(SettingsCopy.iranianBadge.text()) },
    ) {
      HxRowGroup {
        HxToggleRow(
            title = SettingsCopy.smartRouting.text(),
            checked = state.iranSmartRouting,
            onCheckedChange = actions.onIranSmartRouting,
            leadingIcon = HxIcons.splitRoute,
            // Smart routing can't be changed while only listed services run.
            enabled = !state.onlyListedRuns,
            subtitle =
                (if (state.onlyListedRuns) SiteRulesCopy.smartRoutingOnlyNote
                else SettingsCopy.smartRoutingSub)
                    .text(),
            testTag = "settings_smart_routing",
        )
      }
      // The note sits outside the row group and is shown only while state.connected is true, with
      // its appearance and removal animated.
      AnimatedVisibility(visible = state.connected, enter = revealEnter(), exit = revealExit()) {
        Text(
            text = SettingsCopy.smartRoutingConnectedNote.text(),
            color = Hx.colors.textMuted,
            style = Hx.type.bodySmall,
        )
      }
    }

    SettingsSection(SettingsCopy.language.text(), clock, index = 2) {
      // The picker shows state.language and reports a new pick through actions.onLanguage.
      LanguagePicker(
          selected = state.language,
          onSelect = actions.onLanguage,
          modifier = Modifier.fillMaxWidth(),
      )
    }

    SettingsSection(SettingsCopy.display.text(), clock, index = 3) {
      HxRowGroup {
        Column(
            modifier = Modifier.padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
            verticalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
          // The icon well comes first, and the weighted column takes the remaining width so long
          // text wraps instead of pushing past the row.
          Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
          ) {
            HxIconWell(HxIcons.motion)
            Column(modifier = Modifier.weight(1f)) {
              Text(
                  text = SettingsCopy.reduceMotion.text(),
                  color = Hx.colors.textStrong,
                  style = Hx.type.title,
              )
              Text(
                  text = SettingsCopy.reduceMotionSub.text(),
                  color = Hx.colors.textMuted,
                  style = Hx.type.bodySmall,
              )
            }
          }
          // Offers every ReduceMotionChoice entry, and option tags use the lowercased name, e.g.
          // "settings_reduce_motion_system".
          HxSegmented(
              options = ReduceMotionChoice.entries,
              selected = state.reduceMotion,
              onSelect = actions.onReduceMotion,
              label = { choice ->
                when (choice) {
                  // Labels are resolved with state.language directly rather than through text().
                  // Because this when must return a label, a new enum entry needs its own branch
                  // here.
                  ReduceMotionChoice.System -> SettingsCopy.reduceMotionSystem.resolve(state.language)
                  ReduceMotionChoice.On -> SettingsCopy.reduceMotionOn.resolve(state.language)
                  ReduceMotionChoice.Off -> SettingsCopy.reduceMotionOff.resolve(state.language)
                }
              },
              testTag = "settings_reduce_motion",
              optionTestTag = { "settings_reduce_motion_${it.name.lowercase()}" },
          )
        }
      }
    }

    SettingsSection(SettingsCopy.notifications.text(), clock, index = 4) {
      // Blocked state and the open action are passed straight through, and NotificationsRow
      // chooses banner or row.
      NotificationsRow(state.notificationsBlocked, actions.onOpenNotificationSettings)
    }

    // Advanced settings, folded away by default.
    SettingsSection(null, clock, index = 5, modifier = Modifier.padding(top = HxSpace.sm)) {
      // The fold starts closed and its open flag lives only here, not in SettingsUiState.
      // rememberSaveable keeps it across recreation of the screen.
      var open by rememberSaveable { mutableStateOf(false) }
      AdvancedFold(
          state = state,
          actions = actions,
          open = open,
          onToggle = { open = !open },
      )
    }
  }
}

/** A caution banner while notifications are blocked, otherwise a row that opens their settings. */
@Composable
private fun NotificationsRow(blocked: Boolean, onOpen: () -> Unit) {
  // Read once here so the leading lambda below can use the verified colours.
  val colors = Hx.colors
  // Both branches use the testTag "settings_notifications" and call onOpen, so tests and the
  // action are the same whether or not notifications are blocked.
  if (blocked) {
    HxBanner(
        title = SettingsCopy.notificationsOffTitle.text(),
        message = SettingsCopy.notificationsOffSub.text(),
        tone = HxTone.Caution,
        icon = HxIcons.bellOff,
        primary =
            HxBannerAction(
                label = SettingsCopy.notificationsTurnOn.text(),
                onClick = onOpen,
                testTag = "settings_notifications_turn_on",
            ),
        testTag = "settings_notifications",
    )
  } else {
    HxRowGroup {
      HxListRow(
          title = SettingsCopy.notificationsOnTitle.text(),
          subtitle = SettingsCopy.notificationsOnSub.text(),
          leading = {
            HxIconWell(
                icon = HxIcons.bellOn,
                tint = colors.verified,
                background = colors.verifiedSoft,
            )
          },
          showChevron = true,
          onClick = onOpen,
          testTag = "settings_notifications",
      )
    }
  }
}

/**
 * A settings section with an optional header. With a [badge] the header is laid out here, with the
 * badge after the title and [trailing] pushed to the end; otherwise [HxSectionHeader] draws it.
 */
@Composable
fun SettingsSection(
    title: String?,
    clock: EntranceClock?,
    index: Int,
    modifier: Modifier = Modifier,
    badge: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
  // The caller's modifier comes first, then full width, then the entrance for this index. The
  // clock may be null.
  Column(
      modifier = modifier.fillMaxWidth().entrance(clock, index = index),
      verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
  ) {
    // Exactly one header form is chosen: none, the shared section header, or the badge row below.
    when {
      // With no title there is no header, and only the content is drawn, as the advanced fold
      // section does.
      title == null -> Unit
      // Without a badge, trailing is passed on to HxSectionHeader to place.
      badge == null -> HxSectionHeader(title, trailing = trailing)
      else ->
          Row(
              modifier =
                  Modifier.fillMaxWidth()
                      .padding(horizontal = HxSpace.xs, vertical = HxSpace.sm),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
          ) {
            // Marked as a heading so accessibility services treat this title like the one
            // HxSectionHeader draws.
            Text(
                text = title,
                color = Hx.colors.textMuted,
                style = Hx.type.caption,
                modifier = Modifier.semantics { heading() },
            )
            // The badge sits right after the title, spaced by HxSpace.sm.
            badge()
            // The weighted spacer is added only with trailing content, pushing it to the end.
            // Without trailing, nothing follows the badge.
            if (trailing != null) {
              Spacer(Modifier.weight(1f))
              trailing()
            }
          }
    }
    // Content follows the header, or stands alone when there is none, spaced by HxSpace.xs.
    content()
  }
}

/** Divider between rows, inset past the leading tile. */
@Composable
fun RowDivider() {
  // The start inset is md + leadingTile + md, so the line begins after the tile and the space on
  // both sides of it. The end padding of md keeps it off the right edge.
  HxDivider(
      modifier = Modifier.padding(end = HxSpace.md),
      startInset = HxSpace.md + HxSize.leadingTile + HxSpace.md,
  )
}
