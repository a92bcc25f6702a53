package com.veldario.vpn.ui.wing.guest

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser

/**
 * The spec, resolved into drawable paths.
 *
 * [spec] holds paths as strings; here every path is parsed once into a
 * [Path] when the art is built.
 */
class GuestArt(val spec: GuestSpec) {

    /** One per layer, in order. */
    val nodes: List<Node> = spec.layers.map(::build)

    private fun build(layer: GuestLayer): Node = when (layer) {
        is GuestPart -> PartNode(
            path = layer.path.toPath(),
            fill = Color(layer.fill),
            shades = layer.shades.map { shade ->
                // A shade with an offset is copied into a new path moved by it.
                val base = shade.path.toPath()
                // A shade with no offset reuses its parsed path as is. Only a shifted shade gets a
                // new path.
                val moved = if (shade.dx == 0f && shade.dy == 0f) {
                    base
                } else {
                    // The shift is applied while copying, so the base path stays unmoved.
                    Path().apply { addPath(base, Offset(shade.dx, shade.dy)) }
                }
                moved to Color(shade.color)
            },
            stroke = if (layer.line > 0f) {
                // A line width of zero or less gives no stroke, so the part has no outline.
                Stroke(width = layer.line, cap = StrokeCap.Butt, join = StrokeJoin.Round)
            } else {
                null
            },
            line = Color(layer.lineColor),
        )
        is GuestLine -> LineNode(
            path = layer.path.toPath(),
            color = Color(layer.color),
            stroke = Stroke(width = layer.width, cap = StrokeCap.Round, join = StrokeJoin.Round),
            alpha = layer.alpha,
        )
        is GuestFill -> FillNode(
            path = layer.path.toPath(),
            color = Color(layer.color),
            alpha = layer.alpha,
        )
        is GuestOval -> OvalNode(
            center = Offset(layer.cx, layer.cy),
            topLeft = Offset(layer.cx - layer.rx, layer.cy - layer.ry),
            size = Size(layer.rx * 2, layer.ry * 2),
            color = Color(layer.color),
            alpha = layer.alpha,
            brush = when (val g = layer.gradient) {
                is GuestGradient.Iris -> Brush.verticalGradient(
                    0f to Color(g.top),
                    0.5f to Color(g.mid),
                    1f to Color(g.bottom),
                    startY = layer.cy - layer.ry,
                    endY = layer.cy + layer.ry,
                )
                is GuestGradient.Blush -> Brush.radialGradient(
                    0f to Color(g.color).copy(alpha = 0.7f),
                    1f to Color(g.color).copy(alpha = 0f),
                    center = Offset(layer.cx, layer.cy),
                    radius = layer.rx,
                )
                // An oval with no gradient gets no brush.
                null -> null
            },
            // A blush is a radial gradient of radius rx, squashed to the oval's
            // height-to-width ratio.
            squash = if (layer.gradient is GuestGradient.Blush) layer.ry / layer.rx else 1f,
            stroke = if (layer.line > 0f) {
                // Oval outlines use miter joins and the default cap, unlike the round-joined
                // lines.
                Stroke(width = layer.line, join = StrokeJoin.Miter)
            } else {
                null
            },
        )
        is GuestGroup -> GroupNode(
            joint = layer.joint,
            pivot = Offset(layer.pivotX, layer.pivotY),
            rotate = layer.rotate,
            children = layer.children.map(::build),
        )
    }

    /**
     * Each string is parsed into a Path once, when the art is built, rather than on every draw.
     */
    private fun String.toPath(): Path = PathParser().parsePathString(this).toPath()

    /** A fill and the shading drawn over it, with its outline. */
    class PartNode(
        val path: Path,
        val fill: Color,
        val shades: List<Pair<Path, Color>>,
        val stroke: Stroke?,
        val line: Color,
    ) : Node

    class LineNode(val path: Path, val color: Color, val stroke: Stroke, val alpha: Float) : Node
    class FillNode(val path: Path, val color: Color, val alpha: Float) : Node
    /**
     * The oval's bounds come from centre and radii. For example, cx 50 and rx 20 give left 30 and
     * width 40. squash is 1 unless the oval has a blush, so rx 20 and ry 10 give 0.5.
     */
    class OvalNode(
        val topLeft: Offset,
        val size: Size,
        val center: Offset,
        val color: Color,
        val brush: Brush?,
        val squash: Float,
        val alpha: Float,
        val stroke: Stroke?,
    ) : Node

    /**
     * Children are built by the same recursive build, so groups can nest.
     */
    class GroupNode(
        val joint: GuestJoint?,
        val pivot: Offset,
        val rotate: Float,
        val children: List<Node>,
    ) : Node

    /**
     * Sealed, so every Node is one of the classes declared here.
     */
    sealed interface Node
}
