package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill

/** The country's flag inside a tinted halo, then its name, health line and route count. */
@Composable
private fun CountryHero(item: LocationItem) {
    val colors = Hx.colors

    val lang = currentLanguage
    val halo = colors.tone(item.tone)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("country_hero")
            .padding(bottom = HxSpace.xs),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(HxSize.heroTouch + HxSpace.huge)
                .drawBehind { drawCircle(halo) },
            contentAlignment = Alignment.Center,
        ) {
            LocationFlag(
                countryCode = item.countryCode,
                size = HxSize.heroTouch,
                decorative = true,
                tone = if (item.link.active) item.tone else null,
            )
        }
        Text(
            text = item.name.text(),
            color = colors.textStrong,
            style = Hx.type.headline,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        HxStatusPill(
            label = healthLine(item.grade, item.pingMillis, item.link, item.available, lang),
            tone = item.tone,
            busy = item.link == LocationLink.Connecting,
            readOnly = true,
        )
        val count = item.routes.size
        // Only a count of exactly one takes the singular phrase, so zero routes reads with the
        // plural form.
        val phrase = if (count == 1) LocationsCopy.routesOne else LocationsCopy.routesMany
        Text(phrase.with("n" to count).text(), color = colors.textFaint, style = Hx.type.caption)
    }
}
