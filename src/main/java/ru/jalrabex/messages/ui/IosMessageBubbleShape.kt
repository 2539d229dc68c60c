/*
 * Builds a chat bubble outline: a rounded rectangle with an optional curved tail at the bottom
 * corner. Outgoing bubbles put the tail on the right and incoming ones on the left. All sizes are
 * converted from dp through the given density, and the outline is always a generic path.
 */
package ru.jalrabex.messages.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal data class IosMessageBubbleShape(
    val isOutgoing: Boolean,
    val showTail: Boolean,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        with(density) {
            // The tail reserves a 9 dp strip on the tail side.
            val tail = if (showTail) 9.dp.toPx() else 0f
            // The corner radius is capped at half the height so that short bubbles become pills.
            // For example, at density 2 a 30 px tall bubble gets a 15 px radius instead of 40 px.
            val body = 20.dp.toPx().coerceAtMost(size.height / 2f)
            // The body rectangle is narrowed by the tail width on the tail side: left moves in for
            // incoming bubbles and right moves in for outgoing ones.
            val left = if (isOutgoing) 0f else if (showTail) tail else 0f
            val right = if (isOutgoing) {
                if (showTail) size.width - tail else size.width
            } else {
                size.width
            }
            val bottom = size.height
            val path = Path()

            // Without a tail, the rounded rectangle covers the full size and ignores left and
            // right.
            if (!showTail) {
                path.addRoundRect(
                    RoundRect(
                        left = 0f,
                        top = 0f,
                        right = size.width,
                        bottom = bottom,
                        cornerRadius = CornerRadius(body, body),
                    ),
                )
                return Outline.Generic(path)
            }

            if (isOutgoing) {
                path.moveTo(body, 0f)
                path.lineTo(right - body, 0f)
                path.quadraticTo(right, 0f, right, body)
                path.lineTo(right, bottom - body)
                // Bends from the body's right edge out to the tail tip at the bubble's
                // bottom-right corner (size.width, bottom). The tip sits outside the body
                // rectangle.
                path.cubicTo(
                    right, bottom - tail * 1.05f,
                    size.width - tail * 0.68f, bottom - tail * 0.42f,
                    size.width, bottom,
                )
                // Sweeps back from the tip along the bottom edge to right - 0.8 × radius, where
                // the straight bottom line takes over.
                path.cubicTo(
                    right + tail * 0.28f, bottom,
                    right - body * 0.48f, bottom,
                    right - body * 0.8f, bottom,
                )
                path.lineTo(body, bottom)
                path.quadraticTo(0f, bottom, 0f, bottom - body)
                path.lineTo(0f, body)
                path.quadraticTo(0f, 0f, body, 0f)
            } else {
                path.moveTo(left + body, 0f)
                path.lineTo(right - body, 0f)
                path.quadraticTo(right, 0f, right, body)
                path.lineTo(right, bottom - body)
                path.quadraticTo(right, bottom, right - body, bottom)
                // The incoming tail mirrors the outgoing one, with the tip at (0, bottom). The
                // path runs along the bottom, out to the tip, and then curves up into the body's
                // left edge.
                path.lineTo(left + body * 0.8f, bottom)
                path.cubicTo(
                    left + body * 0.48f, bottom,
                    left - tail * 0.28f, bottom,
                    0f, bottom,
                )
                path.cubicTo(
                    tail * 0.68f, bottom - tail * 0.42f,
                    left, bottom - tail * 1.05f,
                    left, bottom - body,
                )
                path.lineTo(left, body)
                path.quadraticTo(left, 0f, left + body, 0f)
            }
            path.close()
            return Outline.Generic(path)
        }
    }
}
