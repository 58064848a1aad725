package com.cysalin.view

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import coil.bitmappool.BitmapPool
import coil.size.PixelSize
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.max

/**
 * Centre-crops the image to the requested size (the input's own size when Coil asks for the
 * original size) and rounds its corners by [radius] pixels.
 */
class RoundedCornerCenterCropTransformation(private val radius: Float) : Transformation {

    /**
     * The radius is part of the key, so Coil caches each radius apart.
     */
    override fun key(): String = "${RoundedCornerCenterCropTransformation::class.java.name}-$radius"

    override suspend fun transform(pool: BitmapPool, input: Bitmap, size: Size): Bitmap {
        val width = if (size is PixelSize) size.width else input.width
        val height = if (size is PixelSize) size.height else input.height

        // Scales the input until it covers the output, then centres it; the overflow is cut off.
        val scale = max(width.toFloat() / input.width, height.toFloat() / input.height)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        // A 400x200 input cropped to 100x100 scales by 0.5 to 200x100 and shifts left 50, cutting
        // 50 pixels per side.
        matrix.postTranslate((width - input.width * scale) / 2f, (height - input.height * scale) / 2f)

        val shader = BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(matrix)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.shader = shader

        val output = pool.get(width, height, input.config ?: Bitmap.Config.ARGB_8888)
        Canvas(output).drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
        // The input goes back to the pool here, so it must not be used after transform returns.
        pool.put(input)
        return output
    }
}
