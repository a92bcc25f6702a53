/*
 * Gathers small card helpers: a themed title block, plus pure functions that turn amounts, traffic
 * bytes and subscription names into display values.
 */
package com.veldario.vpn.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.theme.LocalVeldarioTokens

@Composable
fun SectionTitle(title: String, subtitle: String? = null) {
  val tokens = LocalVeldarioTokens.current
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(text = title, color = tokens.strong, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge)
    if (subtitle != null) {
      Text(text = subtitle, color = tokens.muted, style =
          MaterialTheme.typography.bodyMedium)
    }
  }
}

/**
 * Formats the number for AppLanguage.Fa and appends the Persian currency word.
 */
fun formatToman(amount: Long): String =
    "${HxFormat.number(amount, AppLanguage.Fa)} تومان"

/**
 * Negative usage counts as zero, and the ratio is clamped to 0..1. For example, 3 GB used of a 2
 * GB limit gives 1.0, and a zero or negative limit gives 0 rather than dividing by zero.
 */
fun serviceTrafficProgress(usedBytes: Long, limitBytes: Long): Float =
    if (limitBytes > 0L) {
      (usedBytes.coerceAtLeast(0L).toDouble() / limitBytes.toDouble())
          .coerceIn(0.0, 1.0).toFloat()
    } else 0f

/**
 * The fallback passed to uiSafeDisplayText is the Persian word for service followed by the brand's
 * English name.
 */
fun serviceNameLabel(subscription: Subscription): String =
    subscription.name.uiSafeDisplayText("سرویس ${AppBrand.current.nameEn}")
