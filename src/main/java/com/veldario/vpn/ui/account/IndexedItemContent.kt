/*
 * Draws one notification row in a lazy list's first section: it reads the item at the index, keeps
 * a remembered click handler, and adds placement animation and an index-based entrance.
 */
package com.veldario.vpn.ui.account

import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset

/**
 * One row of the first section: the notification row with item placement animation and an
 * entrance staggered by the row's index.
 */
internal class IndexedItemContent(

    private val items: List<*>,

    private val actions: NotificationsActions,

    private val placement: SpringSpec<IntOffset>,

    private val firstVisit: Boolean,

    ) {

    @Composable

    operator fun invoke(

        scope: LazyItemScope,

        index: Int,

    ) {

        // Throws ClassCastException if the entry at index is not a NotificationItem.
        @Suppress("UNCHECKED_CAST")

        val item = items[index] as NotificationItem

        // Keyed on actions and item, so the handler is rebuilt only when one of them changes.
        val openAction = remember(actions, item) {

            NotificationOpenAction(actions, item)

        }

        NotificationRow(item = item, onClick = openAction, modifier = with(scope) {

            // Both fade specs are null, so only position changes animate.
            Modifier.animateItem(

                fadeInSpec = null,

                placementSpec = placement,

                fadeOutSpec = null,

            )

        }.hxEntrance(index, firstVisit))

    }

}
