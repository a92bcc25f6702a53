/*
 * Renders the invite screen from an InviteUiState and sends taps to the callbacks in
 * InviteActions. When the state has no link, only an empty state is shown. Otherwise the screen
 * shows, top to bottom, a hero card, the link card with copy and share buttons, two stat cards,
 * and a header with a card of steps. Each of those five sections passes an increasing index, 0 to
 * 4, to hxEntrance along with the same first-visit flag.
 */
package com.veldario.vpn.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRollingText
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxTone

@Composable
fun InviteScreen(
    state: InviteUiState,
    actions: InviteActions,
    modifier: Modifier = Modifier,
) {
    // Read once here so that all five hxEntrance calls below get the same flag value.
    val firstVisit = rememberFirstVisit()
    val colors = Hx.colors
    // Captured for the locale-aware number formatting of the successful-invites count.
    val lang = currentLanguage
    HxScreen(
        title = text(AppCopy.invite),
        testTag = "screen_invite",
        modifier = modifier,
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
    ) {
        // Copying the link into a local val lets Kotlin smart-cast it to non-null in the else
        // branch. That is where removePrefix is called on it.
        val link = state.link
        if (link == null) {
            HxEmptyState(
                title = text(AccountCopy.inviteUnavailableTitle),
                message = text(AccountCopy.inviteUnavailableMessage),
                icon = HxIcons.gift,
                primary = if (!state.signedIn) {
                    HxStateAction(
                        text(AccountCopy.signIn),
                        actions.onSignIn,
                        "invite_sign_in",
                    )
                } else {
                    null
                },
            )
        } else {
            // The hero block uses the Working tone and entrance index 0, so it is the first
            // section in the entrance order.
            GlowCard(
                tone = HxTone.Working,
                modifier = Modifier.hxEntrance(0, firstVisit),
                testTag = "invite_hero",
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A pill-shaped badge filled with the soft gold colour, with a hairline border
                    // in gold at 40 percent alpha, holding the centred gift icon.
                    Box(
                        modifier = Modifier
                            .size(HxSize.heroTouch)
                            .background(colors.goldSoft, HxShapes.pill)
                            .border(HxSize.hairline, colors.gold.copy(alpha = 0.4f), HxShapes.pill),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The content description is null, so accessibility services skip the
                        // icon. The headline and message carry the meaning.
                        Icon(
                            HxIcons.gift,
                            null,
                            Modifier.size(HxSize.iconLarge),
                            tint = colors.gold,
                        )
                    }
                    // The heading semantics let screen-reader users jump to this text as the
                    // section title.
                    Text(
                        text(AccountCopy.inviteHeadline),
                        Modifier.padding(top = HxSpace.xs).semantics { heading() },
                        color = colors.textStrong,
                        textAlign = TextAlign.Center,
                        style = Hx.type.titleLarge,
                    )
                    Text(
                        text(AccountCopy.inviteMessage),
                        color = colors.textMuted,
                        textAlign = TextAlign.Center,
                        style = Hx.type.body,
                    )
                }
            }
            // The link reads verbatim, always left to right.
            HxCard(modifier = Modifier.fillMaxWidth().hxEntrance(1, firstVisit)) {
                Text(text(AccountCopy.yourLink), color = colors.textMuted, style = Hx.type.caption)
                val linkText = HxFormat.ltr(link.removePrefix("https://"))
                // The link is limited to two lines, so a very long link is cut off rather than
                // pushing the buttons down.
                Text(
                    linkText,
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = HxSpace.sm)
                        .background(colors.bgDeep, HxShapes.control)
                        .padding(horizontal = HxSpace.md, vertical = HxSpace.sm)
                        .testTag("invite_link"),
                    color = colors.accentText,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = Hx.type.bodyStrong,
                )
                // The copy and share buttons each get weight 1f, so they split the row width
                // equally whatever their label lengths.
                Row(
                    Modifier.fillMaxWidth().padding(top = HxSpace.xs),
                    horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The copy button gets both the idle label and the copied label, along with
                    // the onCopy callback.
                    ConfirmingButton(
                        text(AccountCopy.copyLink),
                        text(AccountCopy.linkCopied),
                        actions.onCopy,
                        Modifier.weight(1f),
                        testTag = "invite_copy",
                    )
                    HxButton(
                        text(AccountCopy.shareInvite),
                        actions.onShare,
                        Modifier.weight(1f),
                        size = HxButtonSize.Medium,
                        leadingIcon = HxIcons.share,
                        testTag = "invite_share",
                    )
                }
            }
            // The intrinsic minimum height lets the children's fillMaxHeight resolve to a bounded
            // height. This gives both stat cards the height of the taller one, so the row stays
            // even when the rewards text wraps.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min).hxEntrance(2, firstVisit),
                horizontalArrangement = Arrangement.spacedBy(HxSpace.stack),
                verticalAlignment = Alignment.Top,
            ) {
                HxCard(modifier = Modifier.weight(1f).fillMaxHeight(), testTag = "invite_successful") {
                    // The same count feeds both values: the localized display string and the
                    // numeric value. For example, 3 becomes the text formatted for lang and 3.0.
                    HxRollingText(
                        text = HxFormat.number(state.successfulInvites.toLong(), lang),
                        numericValue = state.successfulInvites.toDouble(),
                        style = Hx.type.displayNumber,
                        color = colors.textStrong,
                    )
                    Text(text(AccountCopy.successfulInvites), color = colors.textMuted, style = Hx.type.caption)
                }
                HxCard(modifier = Modifier.weight(1f).fillMaxHeight(), testTag = "invite_rewards") {
                    // pendingRewards is shown as the state provides it, with no formatting here.
                    // It is capped at two lines like the link.
                    Text(
                        state.pendingRewards,
                        Modifier.padding(vertical = HxSpace.xs),
                        color = colors.gold,
                        maxLines = 2,
                        style = Hx.type.titleLarge,
                    )
                    Text(text(AccountCopy.pendingRewards), color = colors.textMuted, style = Hx.type.caption)
                }
            }
            // The section header takes entrance index 3, between the stat row at 2 and the steps
            // card at 4.
            HxSectionHeader(
                text = text(AccountCopy.howItWorks),
                modifier = Modifier.hxEntrance(3, firstVisit),
            )
            // The three fixed invite steps.
            HxCard(
                modifier = Modifier.fillMaxWidth().hxEntrance(4, firstVisit),
                content = ComposableSingletonsInviteScreen.inviteSteps,
            )
        }
    }
}
