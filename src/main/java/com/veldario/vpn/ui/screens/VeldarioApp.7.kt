package com.veldario.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veldario.vpn.brand.AppBrand

/**
 * Card wrapper with inner padding, 16 dp on every side by default. The caller's modifier sizes and
 * places the Card itself, not the padded content.
 */
@Composable
fun PremiumSurface(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable () -> Unit,
) {
    Card(modifier = modifier) {
        // Padding sits inside the Card, so the card background also fills the padded margin.
        Box(Modifier.padding(contentPadding)) {
            content()
        }
    }
}

// Shown when no location is selected; the hint depends on whether any service was imported yet.
@Composable
fun EmptyServicePrompt(hasImportedServices: Boolean, languageTag: String = "fa") {
    PremiumSurface {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                languageAwareText(languageTag, "لوکیشن انتخاب شده", "Selected Location"),
                color = veldarioText,
                fontWeight = FontWeight.Bold
            )
            Text(
                if (hasImportedServices) {
                    languageAwareText(languageTag, "از سرورها کانفیگ مورد نظر برای اتصال را انتخاب کنید.", "Open Servers and choose the config you want to connect.")
                } else {
                    // Both variants insert the brand's English name (nameEn), so the Persian hint
                    // shows it untranslated.
                    languageAwareText(languageTag, "هنوز سرویسی وارد نشده است. سرورها را باز کنید و لینک اشتراک ${AppBrand.current.nameEn} را وارد کنید.", "No imported service yet. Open Servers and paste your ${AppBrand.current.nameEn} subscription link.")
                },
                color = veldarioMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
