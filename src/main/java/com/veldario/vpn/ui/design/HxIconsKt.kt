package com.veldario.vpn.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The shield mark used in place of the brand glyphs when the brand's mark is
 * [BrandMark.Shield]. Drawn on a 640-unit viewport at 24dp.
 */
internal fun shieldGlyph(name: String): ImageVector {
    // Black is only the stored fill; an Icon tint replaces it when drawn.
    val fill = SolidColor(Color.Black)
    val builder = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 640f,
        viewportHeight = 640f,
    )
    // Everything is drawn in one group shifted 11 units up.
    builder.addGroup(
        name = "centre", translationY = -11f,
    )
    // Both outlines run in the same direction, so under non-zero the inner one would fill rather
    // than cut. Even-odd is what leaves the ring.
    builder.addPath(
        pathData = shieldGlyphNodes(
            // Shield outline with the inner outline cut out (even-odd), leaving a ring.
            "M320 84 Q198 102 118 178 Q108 200 108 300 C108 390 132 440 182 490 " +
                "C210 518 290 564 320 578 C350 564 430 518 458 490 " +
                "C508 440 532 390 532 300 Q532 200 522 178 Q442 102 320 84 Z " +
                "M320.0 124.5 L296.4 129.0 L272.8 135.0 L250.4 142.4 L240.6 146.2 " +
                "L229.1 151.1 L219.8 155.4 L208.9 161.0 L200.1 166.0 L189.8 172.3 " +
                "L181.5 177.8 L171.7 184.9 L162.2 192.3 L153.2 200.0 L151.0 216.2 " +
                "L149.3 239.5 L148.3 267.9 L148.0 300.0 L148.5 319.8 L150.0 339.9 " +
                "L152.7 357.9 L156.3 374.0 L160.9 388.7 L163.9 396.4 L167.2 403.7 " +
                "L174.8 417.8 L184.0 431.5 L193.6 443.7 L206.1 457.5 L215.1 466.2 " +
                "L226.6 475.3 L245.8 488.9 L267.9 503.2 L293.8 518.7 L320.0 533.2 " +
                "L346.2 518.7 L372.1 503.2 L394.2 488.9 L413.4 475.3 L424.9 466.2 " +
                "L433.9 457.5 L446.4 443.7 L456.0 431.5 L465.2 417.8 L472.8 403.7 " +
                "L476.1 396.4 L479.1 388.7 L483.7 374.0 L487.3 357.9 L490.0 339.9 " +
                "L491.5 319.8 L492.0 300.0 L491.7 267.9 L490.7 239.5 L489.0 216.2 " +
                "L486.8 200.0 L477.8 192.3 L468.3 184.9 L458.5 177.8 L450.2 172.3 " +
                "L439.9 166.0 L431.1 161.0 L420.2 155.4 L410.9 151.1 L399.4 146.2 " +
                "L389.6 142.4 L367.2 135.0 L343.6 129.0 Z"
        ),
        pathFillType = PathFillType.EvenOdd,
        fill = fill,
    )
    // Inner emblem shapes, drawn with the default fill rule.
    listOf(
        "M134 286 C134 366 146 444 320 532 C494 444 506 366 506 286 L455 286 C455 336 437 452 320 504 C203 452 185 336 185 286 Z",
        "M190 218 L258 218 L334 382 L412 218 L448 218 L336 456 L232 246 C214 240 196 232 190 218 Z",
        "M338 224 L372 224 L313 337 L296 300 Z",
        "M204 248 L226 248 L310 426 Q312 440 300 441 Q292 441 288 432 Z",
    ).forEach { shape ->
        builder.addPath(
            pathData = shieldGlyphNodes(shape),
            fill = fill,
        )
    }
    // Closes the group opened by addGroup. Paths added after this would be drawn without the
    // 11-unit shift, which at 24dp on 640 units is about 0.41dp.
    builder.clearGroup()
    return builder.build()
}

/**
 * Builds a 24dp [ImageVector] from SVG path strings on a square viewport,
 * filled solid black. With [evenOddFirst] the first path uses the even-odd
 * fill rule (so inner sub-paths cut holes); all others use non-zero.
 */
internal fun brandGlyph(
    name: String,
    viewport: Float,
    paths: List<String>,
    evenOddFirst: Boolean = false,
): ImageVector {
    // The viewport maps onto 24dp, so one unit is 24/viewport dp: 0.5dp for the 48-unit wing mark,
    // 1dp for the 24-unit glyphs.
    val builder = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = viewport,
        viewportHeight = viewport,
    )
    // The fill rule is chosen per index and only path 0 can be even-odd, so holes meant to cut a
    // shape must be sub-paths of that first string.
    paths.forEachIndexed { index, data ->
        builder.addPath(
            pathData = PathParser().parsePathString(data).toNodes(),
            pathFillType = if (evenOddFirst && index == 0) PathFillType.EvenOdd else PathFillType.NonZero,
            fill = SolidColor(Color.Black),
        )
    }
    return builder.build()
}

private fun shieldGlyphNodes(d: String): List<PathNode> =
    PathParser().parsePathString(d).toNodes()
