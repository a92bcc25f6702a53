/*
 * Adds read-only extension properties on HxIcons, each of which forwards through a getter to one
 * rounded Material icon from Icons.Rounded. No state is kept and the order of calls does not
 * matter, because the mapping is resolved on each read. Several names describe a role rather than
 * the picture, so the glyph that is drawn is the one named in the getter, not the one the property
 * name suggests.
 */
package com.veldario.vpn.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AltRoute
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.DynamicFeed
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Masks
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MotionPhotosPause
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.OndemandVideo
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.SignalCellularAlt
import androidx.compose.ui.graphics.vector.ImageVector

/** Settings row/tile glyphs. */
val HxIcons.apps: ImageVector
    get() = Icons.Rounded.Apps

val HxIcons.video: ImageVector
    get() = Icons.Rounded.OndemandVideo

/**
 * motion draws the pause variant of the motion-photos glyph.
 */
val HxIcons.motion: ImageVector
    get() = Icons.Rounded.MotionPhotosPause

/**
 * splitRoute draws the forking AltRoute arrow, one path branching into two.
 */
val HxIcons.splitRoute: ImageVector
    get() = Icons.Rounded.AltRoute

/**
 * bellOff and bellOn map to the Off and Active notification glyphs, so keep the two as a matched
 * pair.
 */
val HxIcons.bellOff: ImageVector
    get() = Icons.Rounded.NotificationsOff

val HxIcons.bellOn: ImageVector
    get() = Icons.Rounded.NotificationsActive

/**
 * Privacy and the other capitalised names (Document, Code, AccountData, Message, BankCard, Wallet)
 * sit beside lowercase ones, and Kotlin is case-sensitive, so call sites must match the exact
 * spelling.
 */
val HxIcons.Privacy: ImageVector
    get() = Icons.Rounded.PrivacyTip

val HxIcons.Document: ImageVector
    get() = Icons.Rounded.Description

/**
 * HxIcons.Code shares its simple name with the imported Icons.Rounded.Code, but the getter reaches
 * the icon through the Icons.Rounded qualifier, so the two do not clash.
 */
val HxIcons.Code: ImageVector
    get() = Icons.Rounded.Code

val HxIcons.AccountData: ImageVector
    get() = Icons.Rounded.ManageAccounts

val HxIcons.messages: ImageVector
    get() = Icons.Rounded.Forum

/**
 * Message, a single outlined bubble, differs from messages, the two-bubble Forum glyph, only by
 * case and plural, so choose by the glyph rather than the name.
 */
val HxIcons.Message: ImageVector
    get() = Icons.Rounded.ChatBubbleOutline

/**
 * Named phone but draws Rounded.Computer, so the name does not describe the glyph shown.
 */
val HxIcons.phone: ImageVector
    get() = Icons.Rounded.Computer

val HxIcons.signal: ImageVector
    get() = Icons.Rounded.SignalCellularAlt

val HxIcons.experimental: ImageVector
    get() = Icons.Rounded.Science

val HxIcons.payment: ImageVector
    get() = Icons.Rounded.Payments

/**
 * MoreHoriz draws three dots in a row, unlike the vertical MoreVert.
 */
val HxIcons.more: ImageVector
    get() = Icons.Rounded.MoreHoriz

/**
 * Masks draws a pair of theatre masks.
 */
val HxIcons.mask: ImageVector
    get() = Icons.Rounded.Masks

/**
 * routeCheck draws the NetworkCheck gauge, not a route symbol.
 */
val HxIcons.routeCheck: ImageVector
    get() = Icons.Rounded.NetworkCheck

val HxIcons.feed: ImageVector
    get() = Icons.Rounded.DynamicFeed

val HxIcons.insights: ImageVector
    get() = Icons.Rounded.Insights

/**
 * selectAll draws the double check mark of DoneAll, not a selection box.
 */
val HxIcons.selectAll: ImageVector
    get() = Icons.Rounded.DoneAll

val HxIcons.addImage: ImageVector
    get() = Icons.Rounded.AddPhotoAlternate

/**
 * contact draws the @ sign of AlternateEmail.
 */
val HxIcons.contact: ImageVector
    get() = Icons.Rounded.AlternateEmail

/**
 * BankCard draws CreditCard while payment draws the Payments glyph, so the two stay visually
 * distinct.
 */
val HxIcons.BankCard: ImageVector
    get() = Icons.Rounded.CreditCard

val HxIcons.Wallet: ImageVector
    get() = Icons.Rounded.AccountBalanceWallet
