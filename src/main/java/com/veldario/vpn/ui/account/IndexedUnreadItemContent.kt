package com.veldario.vpn.ui.account

import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset

/**
 * One row of the second section: the notification row with item placement animation. Its
 * entrance is staggered after the rows of [unread], so the index is offset by that list's size.
 */
internal class IndexedUnreadItemContent(

    private val items: List<*>,

    private val actions: NotificationsActions,

    private val placement: SpringSpec<IntOffset>,

    private val unread: List<*>,

    private val firstVisit: Boolean,

    ) {

    @Composable

    operator fun invoke(

        scope: LazyItemScope,

        index: Int,

    ) {

        // Throws ClassCastException if items holds anything but NotificationItem.
        @Suppress("UNCHECKED_CAST")

        val item = items[index] as NotificationItem

        // Keyed on actions and item, so onOpen stays the same instance across recompositions.
        val openAction = remember(actions, item) {

            NotificationUnreadOpenAction(actions, item)

        }

        NotificationRow(item = item, onClick = openAction, modifier = with(scope) {

            // Null fade specs turn off fading. With 3 unread rows, index 0 here staggers as 3.
            Modifier.animateItem(

                fadeInSpec = null,

                placementSpec = placement,

                fadeOutSpec = null,

            )

        }.hxEntrance(unread.size + index, firstVisit))

    }

}
