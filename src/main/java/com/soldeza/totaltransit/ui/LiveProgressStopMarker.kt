/*
 * Renders a progress stop marker into a bitmap: a colored disc filling the whole frame, with a
 * white disc of 4 units centered on it. Only the bitmap overload is public. It creates a 16 dp
 * ARGB bitmap and calls the private canvas overload with Stretch. That overload maps the 10-unit
 * design frame onto the target through resizingBehaviorApply before drawing both discs. Drawing
 * objects are shared through CacheForCanvas and overwritten on each call.
 */
package com.soldeza.totaltransit.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs

/**
 * Draws a stop marker: a full circle filled with the given color and a white center.
 */
class LiveProgressStopMarker {
    companion object {
        enum class ResizingBehavior {
            AspectFit, //!< The content is proportionally resized to fit into the target rectangle.
            AspectFill, //!< The content is proportionally resized to completely fill the target rectangle.
            Stretch, //!< The content is stretched to match the entire target rectangle.
            Center, //!< The content is centered in the target rectangle, but it is NOT resized.
        }

        /**
         * Holds the Paint, rects and paths reused by every draw, so no drawing objects are
         * allocated per call.
         */
        class CacheForCanvas {
            companion object {
                var paint = Paint()
                var originalFrame = RectF(0f, 0f, 10f, 10f)
                var resizedFrame = RectF()
                var outerRingRect = RectF()
                var outerRingPath = Path()
                var innerRingRect = RectF()
                var innerRingPath = Path()
            }
        }

        private fun drawCanvas(canvas: Canvas, targetFrame: RectF, resizing: ResizingBehavior, color: Int) {
            // General Declarations
            val paint = CacheForCanvas.paint

            // Resize to Target Frame
            canvas.save()
            val resizedFrame = CacheForCanvas.resizedFrame
            resizingBehaviorApply(resizing, CacheForCanvas.originalFrame, targetFrame, resizedFrame)
            canvas.translate(resizedFrame.left, resizedFrame.top)
            // Dividing by 10 maps design units to the frame. A 48-pixel frame gives 4.8, so the
            // white disc's 3..7 units become 14.4..33.6 pixels.
            canvas.scale(resizedFrame.width() / 10, resizedFrame.height() / 10)

            // Outer Ring Drawing
            val outerRingRect = CacheForCanvas.outerRingRect
            // The outer disc fills the whole 10-unit frame, so the marker reaches the bitmap edges
            // with no margin.
            outerRingRect.set(0f, 0f, 10f, 10f)
            val outerRingPath = CacheForCanvas.outerRingPath
            outerRingPath.reset()
            outerRingPath.addOval(outerRingRect, Path.Direction.CW)

            // Reset first so no flags or color carry over from the white disc drawn on a previous
            // call.
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL
            paint.color = color

            canvas.drawPath(outerRingPath, paint)

            // Inner Ring Drawing
            val innerRingRect = CacheForCanvas.innerRingRect
            innerRingRect.set(3f, 3f, 7f, 7f)
            val innerRingPath = CacheForCanvas.innerRingPath
            innerRingPath.reset()
            innerRingPath.addOval(innerRingRect, Path.Direction.CW)

            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE

            canvas.drawPath(innerRingPath, paint)

            canvas.restore()
        }

        /**
         * Computes into result where rect goes inside target. A null target or one equal to rect
         * yields rect, and Stretch yields target. AspectFit and AspectFill take the smaller or
         * larger of the width and height ratios, and Center takes 1. The scaled size is then
         * centered on target. For a 10-by-10 rect in a 30-by-60 target, the ratios are 3 and 6.
         * AspectFit gives a 30-by-30 square centered at (15, 30).
         */
        private fun resizingBehaviorApply(behavior: ResizingBehavior, rect: RectF, target: RectF?, result: RectF) {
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
                    scale = minOf(scales.first, scales.second)
                }
                ResizingBehavior.AspectFill -> {
                    scale = maxOf(scales.first, scales.second)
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
         * The canvas and target rect both measure 16 dp in pixels, so the Stretch frame equals the
         * whole bitmap.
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
