package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.model.LocationSummary

/** The location whose server the user may use in another app. */
@Immutable
data class ConfigShareUiState(val location: LocationSummary)
