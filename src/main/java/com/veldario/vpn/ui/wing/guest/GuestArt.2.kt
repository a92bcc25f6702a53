package com.veldario.vpn.ui.wing.guest

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Offscreen layer bounds in guest coordinates, 280 by 360 units. Anything drawn outside them is
 * clipped away while fading.
 */
private val GUEST_BOUNDS = Rect(-40f, -40f, 240f, 320f)
private val fadePaint = Paint()

/**
 * Draws the guest at its pose alpha by compositing the whole figure into one offscreen
 * layer, so the parts can never show through one another while it fades.
 */
fun DrawScope.drawGuest(art: GuestArt, pose: GuestPose) {
    val opacity = pose.alpha
    // Near-zero opacity draws nothing. Below 0.996 the figure goes through an offscreen layer;
    // above it, it is drawn directly and the layer is skipped.
    if (opacity <= 0.004f) return
    val context = drawContext
    val save = context.size
    context.canvas.save()
    try {
        // The lift is applied before the layer is opened, so the layer bounds move with the
        // figure.
        context.transform.translate(top = pose.lift)
        if (opacity < 0.996f) {
            val canvas = context.canvas
            // The fade paint's alpha is mutated in place and composited straight away, so
            // one shared instance is reused across frames.
            fadePaint.alpha = opacity
            canvas.saveLayer(GUEST_BOUNDS, fadePaint)
            art.nodes.forEach { node -> drawNode(node, pose) }
            canvas.restore()
        } else {
            art.nodes.forEach { node -> drawNode(node, pose) }
        }
    } finally {
        // Restoring in finally keeps save and restore balanced even if a node throws. Size is put
        // back the same way.
        context.canvas.restore()
        context.size = save
    }
}

private fun DrawScope.drawNode(node: GuestArt.Node, pose: GuestPose) {
    when (node) {
        is GuestArt.PartNode -> {
            // Order matters: fill, then shades clipped to the part, then the outline on top, so
            // bands never cover the stroke.
            drawPath(node.path, node.fill)
            if (node.shades.isNotEmpty()) {
                // Clip every shading band to the part once, then paint all of them.
                val context = drawContext
                val save = context.size
                context.canvas.save()
                try {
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
                val context = drawContext
                val save = context.size
                context.canvas.save()
                try {
                    context.transform.scale(scaleX = 1f, scaleY = node.squash, pivot = node.center)
                    // The circle's diameter is the width, and height is ignored. Width 20 with
                    // squash 0.5 gives a 20 by 10 oval.
                    drawCircle(
                        brush = node.brush,
                        radius = node.size.width / 2f,
                        center = node.center,
                    )
                } finally {
                    context.canvas.restore()
                    context.size = save
                }
            } else if (node.brush != null) {
                drawOval(node.brush, node.topLeft, node.size)
            } else {
                drawOval(node.color, node.topLeft, node.size, node.alpha)
            }
            // Outlines always use the fixed line colour and the unscaled bounds.
            node.stroke?.let { style -> drawOval(GUEST_LINE_COLOR, node.topLeft, node.size, style = style) }
        }

        is GuestArt.GroupNode -> {
            // Fixed tilt plus joint motion; rotate 10 and a joint angle of -5 give 5 degrees.
            val angle = node.rotate + pose.angle(node.joint)
            val blink = if (node.joint == GuestJoint.Eyes) pose.blink else 1f
            // With no rotation or blink, the save and restore are skipped.
            if (angle == 0f && blink == 1f) {
                node.children.forEach { child -> drawNode(child, pose) }
            } else {
                val context = drawContext
                val save = context.size
                context.canvas.save()
                try {
                    if (angle != 0f) context.transform.rotate(degrees = angle, pivot = node.pivot)
                    if (blink != 1f) {
                        // Scaling after rotating squashes along the group's own tilted vertical
                        // axis.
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

private val GUEST_LINE_COLOR = Color(0xFF5B3B31)
