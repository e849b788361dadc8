/*
 * Renders a stop marker as a colored disc with a smaller white disc centered on it, leaving a
 * colored ring visible. The shapes are drawn in a 10-by-10 design space. The bitmap overload makes
 * a square 16 dp bitmap and passes it to the canvas overload with Stretch. That overload gets the
 * frame from resizingBehaviorApply, then translates and scales the canvas to it before drawing.
 * Paint, rects and paths come from CacheForCanvas and are refilled on every call.
 */
package com.soldeza.totaltransit.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a stop marker: a ring filled with the given color and a white center.
 */
class IntermediateStopMarker {
    companion object {
        enum class ResizingBehavior {
            AspectFit, //!< The content is proportionally resized to fit into the target rectangle.
            AspectFill, //!< The content is proportionally resized to completely fill the target rectangle.
            Stretch, //!< The content is stretched to match the entire target rectangle.
            Center, //!< The content is centered in the target rectangle, but it is NOT resized.
        }

        /**
         * Shared drawing objects that each drawCanvas call resets and overwrites instead of
         * allocating new ones, so their contents only hold meaning during a draw.
         */
        class CacheForCanvas {
            companion object {
                var paint = android.graphics.Paint()
                var originalFrame = RectF(0f, 0f, 10f, 10f)
                var resizedFrame = RectF()
                var outerRingRect = RectF()
                var outerRingPath = android.graphics.Path()
                var innerRingRect = RectF()
                var innerRingPath = android.graphics.Path()
            }
        }

        fun drawCanvas(canvas: Canvas, targetFrame: RectF, resizing: ResizingBehavior, color: Int) {
            // General Declarations
            val paint = CacheForCanvas.paint

            // Resize to Target Frame
            canvas.save()
            val resizedFrame = CacheForCanvas.resizedFrame
            resizingBehaviorApply(resizing, CacheForCanvas.originalFrame, targetFrame, resizedFrame)
            // The save above and the restore at the end keep this translate and scale off the
            // caller's canvas. A 48-pixel Stretch target scales by 4.8, so the outer oval's 2..8
            // units land at 9.6..38.4 pixels.
            canvas.translate(resizedFrame.left, resizedFrame.top)
            canvas.scale(resizedFrame.width() / 10, resizedFrame.height() / 10)

            // Outer Ring Drawing
            val outerRingRect = CacheForCanvas.outerRingRect
            // The outer disc leaves a 2-unit margin in the 10-unit frame. The white disc at
            // 3.5..6.5 covers its middle, leaving a colored ring 1.5 units wide.
            outerRingRect.set(2f, 2f, 8f, 8f)
            val outerRingPath = CacheForCanvas.outerRingPath
            outerRingPath.reset()
            outerRingPath.addOval(outerRingRect, android.graphics.Path.Direction.CW)

            // Reset clears flags and color left by the previous shape or call before this shape's
            // fill is set.
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL
            paint.color = color

            canvas.drawPath(outerRingPath, paint)

            // Inner Ring Drawing
            val innerRingRect = CacheForCanvas.innerRingRect
            innerRingRect.set(3.5f, 3.5f, 6.5f, 6.5f)
            val innerRingPath = CacheForCanvas.innerRingPath
            innerRingPath.reset()
            innerRingPath.addOval(innerRingRect, android.graphics.Path.Direction.CW)

            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE

            canvas.drawPath(innerRingPath, paint)

            canvas.restore()
        }

        /**
         * Writes into result the rectangle that rect should occupy inside target. A null target,
         * or one equal to rect, copies rect, and Stretch copies target. Otherwise a single scale
         * is chosen and the scaled rect is centered on target. Take a 10-by-10 rect and a 40-by-20
         * target at the origin, with scales 4 and 2. AspectFit uses 2 and gives (10, 0, 30, 20).
         * AspectFill uses 4 and gives (0, -10, 40, 30). Center keeps 10 by 10 and gives (15, 5,
         * 25, 15).
         */
        fun resizingBehaviorApply(behavior: ResizingBehavior, rect: RectF, target: RectF?, result: RectF) {
            if (rect == target || target == null) {
                result.set(rect)
                return
            }

            if (behavior == ResizingBehavior.Stretch) {
                result.set(target)
                return
            }

            val scales = abs(target.width() / rect.width()) to abs(target.height() / rect.height())
            val scale: Float

            when (behavior) {
                ResizingBehavior.AspectFit -> {
                    scale = min(scales.first, scales.second)
                }
                ResizingBehavior.AspectFill -> {
                    scale = max(scales.first, scales.second)
                }
                ResizingBehavior.Stretch -> {
                    scale = 1f // should never be called
                }
                ResizingBehavior.Center -> {
                    scale = 1f
                }
            }

            val newWidth = abs(rect.width() * scale)
            val newHeight = abs(rect.height() * scale)
            result.set(
                target.centerX() - newWidth / 2, target.centerY() - newHeight / 2,
                target.centerX() + newWidth / 2, target.centerY() + newHeight / 2
            )
        }

        /**
         * The bitmap side is 16 dp converted to pixels by UIUtils. Stretch makes the 10-unit
         * design fill the bitmap exactly.
         */
        fun drawCanvas(color: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(UIUtils.pixelsFromDP(16), UIUtils.pixelsFromDP(16), Bitmap.Config.ARGB_8888)
            drawCanvas(Canvas(bitmap), RectF(0f, 0f, UIUtils.pixelsFromDP(16).toFloat(), UIUtils.pixelsFromDP(16).toFloat()),
                ResizingBehavior.Stretch,
                color)
            return bitmap
        }
    }
}
