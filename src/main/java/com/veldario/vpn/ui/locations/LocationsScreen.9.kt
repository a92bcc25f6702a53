package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy
import kotlin.jvm.internal.Ref

// List-body and footer pieces of the locations screen: region sections with
// their country rows, the add-subscription footer and a heading semantics helper.
@Composable
private fun LazyItemScope.regionColumn(
    clock: EntranceClock,
    base: Int,
    policy: MotionPolicy,
    group: RegionGroup,
    language: AppLanguage,
    state: LocationsUiState,
    actions: LocationsActions,
    select: (String, LocationItem) -> Unit,
    open: (String, LocationItem) -> Unit,
    sharedFor: (String, LocationItem) -> String,
    beatFor: (String, LocationItem) -> Int,
) {
    // The whole section enters at step base, together with its header.
    Column(
        modifier = Modifier
            .contentWidth()
            .entrance(clock, base)
            .then(itemMotion(policy)),
    ) {
        HxSectionHeader(
            title = group.region.label.text(),
            trailingContent = { SectionCount(group.items.size, language) },
        )
        LocationGroup(
            items = group.items,
            keyPrefix = LocationsTags.region(group.region),
            modifier = Modifier.sizeMotion(policy),
            itemContent = { index, item ->
                CountryRow(
                    section = "all",
                    showRoutes = state.showRoutes,
                    item = item,
                    actions = actions,
                    select = select,
                    open = open,
                    sharedFor = sharedFor,
                    beatFor = beatFor,
                    // Rows enter after the section header, one step apart.
                    modifier = Modifier.entrance(clock, base + 1 + index),
                )
            },
        )
    }
}

@Composable
private fun addFooter(clock: EntranceClock, index: Ref.IntRef, actions: LocationsActions) {
    Column(
        modifier = Modifier
            .contentWidth()
            .padding(top = HxSpace.sm)
            .entrance(clock, index.element),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = LocationsCopy.footer.text(), style = Hx.type.caption, color = Hx.colors.textFaint)
        // The fixed test tag identifies this footer button.
        HxButton(
            label = AppCopy.addSubscription.text(),
            onClick = actions.onAddSubscription,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            leading = HxIcons.add,
            testTag = "locations_add_footer",
        )
    }
}

/**
 * The receiver form lets this be passed straight where a SemanticsPropertyReceiver lambda is
 * expected, to mark a node as a heading.
 */
private fun SemanticsPropertyReceiver.headingSemantics() { heading() }
