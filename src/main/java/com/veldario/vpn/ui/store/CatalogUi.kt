/*
 * Holds the catalogue screen's state as one of four cases: loading, a ready catalog, closed
 * commerce, or a failure with its issue.
 */
package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.store.StoreCatalog

/** Catalogue surface state. */
@Immutable
sealed interface CatalogUi {
    data object Loading : CatalogUi

    /**
     * Only this case carries a catalog to render.
     */
    data class Ready(val catalog: StoreCatalog) : CatalogUi

    /** Commerce is closed. */
    data object Closed : CatalogUi

    data class Failed(val issue: StoreIssue) : CatalogUi
}
