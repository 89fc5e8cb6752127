/*
 * Describes an image without any model call: ImageIO decodes the bytes, a grid of sampled pixels
 * is averaged into one colour, and orientation, size and format are reported in a single sentence.
 * The prompt is not used, and bytes that ImageIO cannot decode raise IllegalArgumentException.
 */
package app.host.model

import app.host.attachment.VisionAdapter
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * Local development vision model: decodes the image in-process and describes what it measures
 * (format, size, orientation, average colour). It reaches no model server.
 */
class DevVisionAdapter : VisionAdapter {
    override val supportsVision: Boolean = true
    override val isLocal: Boolean = true
    override val modelId: String = "dev-vision"
    override val modelName: String = "Dev Vision"

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String {
        val img = ImageIO.read(ByteArrayInputStream(imageBytes))
            ?: throw IllegalArgumentException("image could not be decoded ($mimeType)")
        var r = 0L
        var g = 0L
        var b = 0L
        // Samples at most about 64x64 points so large images stay cheap.
        val stepX = maxOf(1, img.width / 64)
        val stepY = maxOf(1, img.height / 64)
        var n = 0L
        // For example, a 640x480 image gives stepX 10 and stepY 7, so about 64 by 69 points are
        // sampled; an image narrower than 64 pixels has every column sampled.
        for (y in 0 until img.height step stepY) {
            for (x in 0 until img.width step stepX) {
                val rgb = img.getRGB(x, y)
                // Each packed ARGB value is split into its 8-bit red, green and blue parts, and
                // alpha is dropped.
                r += (rgb shr 16) and 0xff; g += (rgb shr 8) and 0xff; b += rgb and 0xff; n++
            }
        }
        // n is at least 1 because a decoded image has at least one pixel, so the integer averages
        // cannot divide by zero; each average is printed as two hex digits.
        val avg = String.format("#%02x%02x%02x", r / n, g / n, b / n)
        val orientation = when {
            img.width > img.height -> "landscape"
            img.width < img.height -> "portrait"
            else -> "square"
        }
        // The MIME subtype names the format, so image/png gives PNG.
        val format = mimeType.substringAfter('/').uppercase()
        return "A $orientation ${img.width}x${img.height} $format image with average colour $avg."
    }
}
