/*
 * Supplies Persian or English text for the wing glyph: its name, a status line for each
 * VeldarioWingState and a button label for each WingTapAction. Each function uses the persian flag
 * to pick one of two fixed strings per case.
 */
package com.veldario.vpn.ui.wing

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.brand.byMark

object WingLabels {
    /**
     * Builds a gate label and a shield label, both in the chosen language, and returns whatever
     * byMark gives for the pair.
     */
    fun name(persian: Boolean): String =
        byMark(
            if (persian) "دروازهٔ $brandFa" else "$brandEn gate",
            if (persian) "سپر $brandFa" else "$brandEn shield",
        )

    /**
     * This when has no else branch, so adding a VeldarioWingState value stops compilation until it
     * gets a label here.
     */
    fun state(state: VeldarioWingState, persian: Boolean): String =
        when (state) {
            VeldarioWingState.Disconnected ->
                if (persian) "آمادهٔ اتصال" else "Ready to connect"
            VeldarioWingState.NeedsSubscription ->
                if (persian) "هنوز اشتراکی ندارید" else "No subscription yet"
            VeldarioWingState.Choosing ->
                if (persian) "در جستجوی بهترین مسیر" else "Finding the best route"
            VeldarioWingState.Preparing ->
                if (persian) "آماده‌سازی اتصال" else "Preparing the connection"
            VeldarioWingState.Connecting ->
                if (persian) "در حال اتصال…" else "Connecting…"
            VeldarioWingState.Verifying ->
                if (persian) "متصل شد، در حال بررسی خروجی" else "Tunnel up, verifying exit"
            VeldarioWingState.Connected ->
                if (persian) "متصل و امن" else "Connected and verified"
            VeldarioWingState.Reconnecting ->
                if (persian) "در حال بازیابی اتصال" else "Restoring connection"
            VeldarioWingState.Disconnecting ->
                if (persian) "در حال قطع اتصال…" else "Disconnecting…"
            VeldarioWingState.Failed ->
                if (persian) "اتصال برقرار نشد" else "Could not connect"
            // Unlike the Reconnecting text, this message also says that traffic is being held.
            VeldarioWingState.KillSwitchBlocked ->
                if (persian) "در حال بازیابی اتصال؛ اینترنت برای امنیت نگه داشته شده" else
                    "Restoring connection; traffic held for safety"
            VeldarioWingState.Disabled ->
                if (persian) "مکانی انتخاب نشده" else "No location selected"
            VeldarioWingState.Error ->
                if (persian) "خطای اتصال" else "Connection error"
        }

    /**
     * WingTapAction.None maps to null, the only case without a label; every other action returns
     * text.
     */
    fun action(action: WingTapAction, persian: Boolean): String? =
        when (action) {
            WingTapAction.Connect -> if (persian) "اتصال" else "Connect"
            WingTapAction.Retry -> if (persian) "تلاش دوباره" else "Try again"
            WingTapAction.Disconnect -> if (persian) "قطع اتصال" else "Disconnect"
            WingTapAction.Cancel -> if (persian) "لغو" else "Cancel"
            WingTapAction.AddSubscription ->
                if (persian) "افزودن اشتراک" else "Add subscription"
            WingTapAction.ChooseLocation ->
                if (persian) "انتخاب مکان" else "Choose a location"
            WingTapAction.None -> null
        }
}
