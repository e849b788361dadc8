/*
 * Draws a route stop marker as a disc filled with the route colour and a smaller white disc at its
 * centre, which looks like a coloured ring. Drawing happens in a 10×10 design space.
 * `resizingBehaviorApply` maps that space onto the target frame, and the canvas is translated and
 * scaled to match. The bitmap overload renders a 16dp square with `Stretch`. `CacheForCanvas`
 * holds one shared Paint and shared RectF and Path objects. Each draw resets and overwrites them
 * rather than allocating new ones.
 */
package com.soldeza.totaltransit.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

class RouteStopMarker {
    companion object {
        enum class ResizingBehavior {
            AspectFit,
            AspectFill,
            Stretch,
            Center
        }

        /**
         * The 16dp size is converted to pixels for both sides. ARGB_8888 keeps the corners outside
         * the disc transparent.
         */
        fun drawCanvas(routeColor: Int): Bitmap {
            var iconSize = 16

            var bitmap = Bitmap.createBitmap(UIUtils.pixelsFromDP(iconSize), UIUtils.pixelsFromDP(iconSize), Bitmap.Config.ARGB_8888)
            var canvas = Canvas(bitmap)

            drawCanvas(canvas, RectF(0f, 0f, UIUtils.pixelsFromDP(iconSize).toFloat(), UIUtils.pixelsFromDP(iconSize).toFloat()), ResizingBehavior.Stretch, routeColor)

            return bitmap
        }

        fun drawCanvas(canvas: Canvas, targetFrame: RectF, resizing: ResizingBehavior, routeColor: Int) {
            val paint = CacheForCanvas.paint

            // The save/restore pair limits the translate and scale below to this call, so the
            // caller's canvas transform is unchanged afterwards.
            canvas.save()

            val resizedFrame = CacheForCanvas.resizedFrame
            resizingBehaviorApply(resizing, CacheForCanvas.originalFrame, targetFrame, resizedFrame)
            canvas.translate(resizedFrame.left, resizedFrame.top)
            // This maps design units to pixels. For a 48px frame the factor is 4.8, so the outer
            // disc (0..10) spans 0..48 and the inner disc (3..7) spans 14.4..33.6.
            canvas.scale(resizedFrame.width() / 10.0f, resizedFrame.height() / 10.0f)

            // Oval
            val ovalRect = CacheForCanvas.outerRingRect
            ovalRect.set(0f, 0f, 10.0f, 10.0f)
            val ovalPath = CacheForCanvas.outerRingPath
            ovalPath.reset()
            ovalPath.addOval(ovalRect, Path.Direction.CW)
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL
            paint.color = routeColor
            canvas.drawPath(ovalPath, paint)

            // Oval 2
            val oval2Rect = CacheForCanvas.innerRingRect
            // The inner disc is 4 units wide and centred, which leaves a coloured band 3 units
            // wide around it.
            oval2Rect.set(3f, 3f, 7.0f, 7.0f)
            val oval2Path = CacheForCanvas.innerRingPath
            oval2Path.reset()
            oval2Path.addOval(oval2Rect, Path.Direction.CW)
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            canvas.drawPath(oval2Path, paint)

            canvas.restore()
        }

        /**
         * The result is written into `result` instead of being returned. If `target` is null or
         * equal to `rect`, `result` just copies `rect`.
         */
        fun resizingBehaviorApply(behavior: ResizingBehavior, rect: RectF, target: RectF?, result: RectF) {
            if (rect.equals(target) || target == null) {
                result.set(rect)
                return
            }

            if (behavior == ResizingBehavior.Stretch) {
                result.set(target)
                return
            }

            // These are the scale factors between the target and design sizes. `abs` keeps them
            // positive for inverted rectangles.
            val xRatio = Math.abs(target.width() / rect.width())
            val yRatio = Math.abs(target.height() / rect.height())
            var scale = 0.0f

            // For example, with a 10×10 design and a 40×20 target, xRatio is 4 and yRatio is 2.
            // AspectFit uses 2 and gives 20×20. AspectFill uses 4 and gives 40×40, which overflows
            // vertically. Center uses 1 and gives 10×10.
            when (behavior) {
                ResizingBehavior.AspectFit -> scale = Math.min(xRatio, yRatio)
                ResizingBehavior.AspectFill -> scale = Math.max(xRatio, yRatio)
                ResizingBehavior.Center -> scale = 1.0f
                else -> {}
            }

            val newWidth = Math.abs(rect.width() * scale)
            val newHeight = Math.abs(rect.height() * scale)
            // The scaled rectangle is centred on the target's centre point.
            result.set(target.centerX() - newWidth / 2, target.centerY() - newHeight / 2,
                    target.centerX() + newWidth / 2, (target.centerY() + newHeight / 2))
        }

        /**
         * `originalFrame` is the fixed 10×10 design bounds, and the other members are scratch
         * objects that every draw overwrites.
         */
        class CacheForCanvas {
            companion object {
                var paint: Paint = Paint()

                var originalFrame: RectF = RectF(0.0f, 0.0f, 10.0f, 10.0f)
                var resizedFrame: RectF = RectF()

                var outerRingRect: RectF = RectF()
                var outerRingPath: Path = Path()

                var innerRingRect: RectF = RectF()
                var innerRingPath: Path = Path()
            }
        }
    }
}
