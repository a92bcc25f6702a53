/*
 * Holds composable lambdas, stored once as object properties, that draw skeleton placeholders for
 * the locations screen and the country detail screen, plus the country detail's "Best" tag. Sizes
 * come from the HxSize and HxSpace tokens. The skeleton lambdas take a ColumnScope receiver, so a
 * caller must invoke them inside a Column, which stacks their blocks vertically.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.hxSurface

/**
 * The locations skeleton stacks a header card taller than a tall row by xxxl, a row of tiles, a
 * label twice the leading tile's width, and a raised card of rows.
 */
@Suppress("ObjectPropertyName")
object ComposableSingletonsLocationsMotion {
    /** Skeleton content: a header card, three tiles, a short label and five rows on a raised card. */
    internal val locationsSkeleton: @Composable ColumnScope.() -> Unit = {
                    SkeletonBlock(
                        Modifier.fillMaxWidth().height(HxSize.rowTall + HxSpace.xxxl), HxShapes.card,
                        )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                        verticalAlignment = Alignment.Top,
                        ) {
                        // Each tile has weight 1f, so the three tiles split whatever width is left
                        // after the two sm gaps into equal parts.
                        repeat(3) {
                            // The tiles are taller than a tall row by xl, which is less than the
                            // header's extra xxxl.
                            SkeletonBlock(
                                Modifier.weight(1f).height(HxSize.rowTall + HxSpace.xl),
                                HxShapes.control,
                                )
                        }
                    }
                    SkeletonBlock(
                        Modifier.padding(top = HxSpace.sm).width(HxSize.leadingTile * 2).height(HxSpace.md),
                        HxShapes.pill,
                        )
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .hxSurface(HxLevel.Raised, HxShapes.card)
                            .padding(HxSpace.xs),
                        ) { repeat(5) {
                                // Five placeholder rows sit inside the raised card, inset from its
                                // edge by the xs padding.
                                SkeletonRow()
                            } }
                }
}

/**
 * Unlike the skeleton, bestTag has no receiver, so it can go into any composable slot; the detail
 * skeleton's blocks narrow from 0.4 to 0.3 of the width, then end in a card three tall rows high.
 */
@Suppress("ObjectPropertyName")
object ComposableSingletonsCountryDetailScreen {
    /** "Best" tag of the country detail. */
    internal val bestTag: @Composable () -> Unit = { HxTag(text(LocationsCopy.best), tone = HxTone.Verified) }

    /** Country detail skeleton. */
    internal val countryDetailSkeleton: @Composable ColumnScope.() -> Unit = { SkeletonBlock(
                    Modifier.size(HxSize.heroTouch), HxShapes.pill,
                    )
                SkeletonBlock(
                    Modifier.fillMaxWidth(0.4f).height(HxSpace.xl), HxShapes.chip,
                    )
                SkeletonBlock(
                    Modifier.fillMaxWidth(0.3f).height(HxSpace.lg), HxShapes.pill,
                    )
                SkeletonBlock(
                    Modifier
                        .padding(top = HxSpace.lg)
                        .fillMaxWidth()
                        .height(HxSize.rowTall * 3), HxShapes.card,
                    )
    }
}
