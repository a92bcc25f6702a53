/*
 * Turns a guest spec into drawable nodes once, then paints them each frame at the pose's alpha,
 * lift, joint angles and blink. GuestArt parses every layer into a node tree when it is built, so
 * no path parsing happens while drawing. drawGuest offsets the canvas by the pose's lift and walks
 * the nodes in order, going through one offscreen layer whenever the figure is partly faded.
 * drawNode paints each kind of node and recurses into groups. Each canvas save is paired with a
 * restore in a finally block, which also puts back drawContext.size, so a failing draw cannot
 * leave a transform or clip in place.
 */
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * The spec, resolved into drawable paths.
 *
 * [spec] holds paths as strings; here every path is parsed once into a
 * [Path] when the art is built.
 */
class GuestArt(val spec: GuestSpec) {

    /** One per layer, in order. */
    val nodes: List<Node> = spec.layers.map(::build)

    /**
     * Groups map their children through this same function, so the node tree has the same shape
     * and order as the layer tree.
     */
    private fun build(layer: GuestLayer): Node = when (layer) {
        is GuestPart -> PartNode(
            path = layer.path.toPath(),
            fill = Color(layer.fill),
            shades = layer.shades.map { shade ->
                // A shade with an offset is copied into a new path moved by it.
                val base = shade.path.toPath()
                // With no offset the parsed path is used as it is; otherwise addPath copies it
                // moved, so dx = 3, dy = 0 shifts the band 3 units right.
                val moved = if (shade.dx == 0f && shade.dy == 0f) {
                    base
                } else {
                    Path().apply { addPath(base, Offset(shade.dx, shade.dy)) }
                }
                moved to Color(shade.color)
            },
            stroke = if (layer.line > 0f) {
                // A line width of zero or less gives no stroke, and drawNode then skips the
                // outline.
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
                // With no gradient the brush is null, and drawNode fills the oval with the flat
                // colour.
                null -> null
            },
            // A blush is a radial gradient of radius rx, squashed to the oval's
            // height-to-width ratio.
            squash = if (layer.gradient is GuestGradient.Blush) layer.ry / layer.rx else 1f,
            stroke = if (layer.line > 0f) {
                // Oval outlines use miter joins and are always painted in GUEST_LINE_COLOR, not in
                // a colour from the layer.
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
     * A new parser is made for each string; this runs only while the art is being built.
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

    /**
     * The alpha is passed straight to drawPath, so a line can be fainter than the rest of the
     * figure.
     */
    class LineNode(val path: Path, val color: Color, val stroke: Stroke, val alpha: Float) : Node
    class FillNode(val path: Path, val color: Color, val alpha: Float) : Node
    /**
     * topLeft and size serve drawOval, while center serves the squashed circle; for a blush with
     * rx 10 and ry 5, squash is 0.5.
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
     * rotate is a fixed base angle that is added to the pose's angle for joint; pivot is the point
     * for both that rotation and the blink scale.
     */
    class GroupNode(
        val joint: GuestJoint?,
        val pivot: Offset,
        val rotate: Float,
        val children: List<Node>,
    ) : Node

    /**
     * drawNode's when covers the five node classes declared here.
     */
    sealed interface Node
}

/**
 * Layer bounds in art coordinates; while the figure fades, anything drawn outside this rect is cut
 * off.
 */
private val GUEST_BOUNDS = Rect(-40f, -40f, 240f, 320f)
/**
 * One paint is shared by every drawGuest call, and its alpha is overwritten on each call.
 */
private val fadePaint = Paint()

/**
 * Draws the guest at its pose alpha by compositing the whole figure into one offscreen
 * layer, so the parts can never show through one another while it fades.
 */
fun DrawScope.drawGuest(art: GuestArt, pose: GuestPose) {
    // Alpha at or below 0.004 draws nothing, and alpha at or above 0.996 skips the offscreen
    // layer.
    val opacity = pose.alpha
    if (opacity <= 0.004f) return
    val context = drawContext
    val save = context.size
    context.canvas.save()
    try {
        // The lift is applied after the save, so the restore in finally undoes it.
        context.transform.translate(top = pose.lift)
        if (opacity < 0.996f) {
            val canvas = context.canvas
            // The fade paint's alpha is mutated in place and composited straight away, so
            // one shared instance is reused across frames.
            fadePaint.alpha = opacity
            // The whole figure is composited once at the paint's alpha; at 0.5, overlapping parts
            // show 0.5 rather than stacking darker.
            canvas.saveLayer(GUEST_BOUNDS, fadePaint)
            art.nodes.forEach { node -> drawNode(node, pose) }
            canvas.restore()
        } else {
            art.nodes.forEach { node -> drawNode(node, pose) }
        }
    } finally {
        context.canvas.restore()
        context.size = save
    }
}

private fun DrawScope.drawNode(node: GuestArt.Node, pose: GuestPose) {
    when (node) {
        is GuestArt.PartNode -> {
            // The fill comes first, then the clipped shading, then the outline, so the bands never
            // cover the stroke.
            drawPath(node.path, node.fill)
            if (node.shades.isNotEmpty()) {
                // Clip every shading band to the part once, then paint all of them.
                val context = drawContext
                val save = context.size
                context.canvas.save()
                try {
                    // An Intersect clip keeps every band inside the part's own fill shape.
                    context.transform.clipPath(node.path, ClipOp.Intersect)
                    node.shades.forEach { (band, color) -> drawPath(band, color) }
                } finally {
                    context.canvas.restore()
                    context.size = save
                }
            }
            node.stroke?.let { style -> drawPath(node.path, node.line, style = style) }
        }

        is GuestArt.LineNode -> drawPath(node.path, node.color, node.alpha, style = node.stroke)

        is GuestArt.FillNode -> drawPath(node.path, node.color, node.alpha)

        is GuestArt.OvalNode -> {
            // A squashed brush oval is drawn as a circle scaled vertically about its
            // centre; everything else draws natively.
            if (node.brush != null && node.squash != 1f) {
                // Scaling y by squash about the centre turns a circle of radius rx into an oval of
                // height 2·ry; with rx 10 and ry 6 it becomes 12 tall.
                val context = drawContext
                val save = context.size
                context.canvas.save()
                try {
                    context.transform.scale(scaleX = 1f, scaleY = node.squash, pivot = node.center)
                    drawCircle(
                        brush = node.brush,
                        radius = node.size.width / 2f,
                        center = node.center,
                        alpha = node.alpha,
                    )
                } finally {
                    context.canvas.restore()
                    context.size = save
                }
            } else if (node.brush != null) {
                drawOval(node.brush, node.topLeft, node.size, node.alpha)
            } else {
                drawOval(node.color, node.topLeft, node.size, node.alpha)
            }
            // The outline is drawn after any of the three fills, so it always sits on top.
            node.stroke?.let { style -> drawOval(GUEST_LINE_COLOR, node.topLeft, node.size, style = style) }
        }

        is GuestArt.GroupNode -> {
            // The layer's base angle plus the pose's angle for this joint; only the Eyes joint
            // also picks up blink.
            val angle = node.rotate + pose.angle(node.joint)
            val blink = if (node.joint == GuestJoint.Eyes) pose.blink else 1f
            // With no rotation and a full-height blink, the save/restore is skipped and the
            // children are drawn directly.
            if (angle == 0f && blink == 1f) {
                node.children.forEach { child -> drawNode(child, pose) }
            } else {
                val context = drawContext
                val save = context.size
                context.canvas.save()
                try {
                    // Rotation is set before the blink scale, so the squash happens along the
                    // group's rotated vertical axis.
                    if (angle != 0f) context.transform.rotate(degrees = angle, pivot = node.pivot)
                    if (blink != 1f) {
                        context.transform.scale(scaleX = 1f, scaleY = blink, pivot = node.pivot)
                    }
                    node.children.forEach { child -> drawNode(child, pose) }
                } finally {
                    context.canvas.restore()
                    context.size = save
                }
            }
        }
    }
}

/**
 * The outline colour shared by every oval stroke.
 */
private val GUEST_LINE_COLOR = Color(GUEST_LINE)
