package com.veldario.vpn.ui.shell

/**
 * Reloads the dashboard when the second value of [pair] reports that a
 * language has been chosen.
 */
internal suspend fun VeldarioAppViewModel.reloadDashboardIfLanguageChosen(
    pair: Pair<Int, Boolean>,
) {
    // The Int half of the pair plays no part here.
    val languageChosen = pair.second
    if (languageChosen) {
        loadDashboard()
    }
}
