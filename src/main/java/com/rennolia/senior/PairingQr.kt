/*
 * Converts a six-digit pairing code to and from the QR payload "rr1:<code>" and renders that
 * payload as a black-and-white bitmap. parse accepts either the bare code or the prefixed form,
 * and returns null for anything else.
 */
package com.rennolia.senior

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object PairingQr {
    fun payload(code: String): String {
        // Throws IllegalArgumentException unless the code trims to exactly six digits, and bitmap
        // passes that exception on.
        val normalized = normalizeCode(code) ?: throw IllegalArgumentException("invalid pairing code")
        return "rr1:$normalized"
    }

    fun parse(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        val plain = normalizeCode(value)
        if (plain != null) return plain
        // The prefix match ignores case, so "RR1: 123456" gives " 123456", which trims to
        // "123456".
        if (value.startsWith("rr1:", ignoreCase = true)) {
            return normalizeCode(value.substring(4))
        }
        return null
    }

    fun bitmap(code: String, sizePx: Int): Bitmap {
        // Sizes below 128 px are raised to 128, and the matrix is encoded at that square size.
        val size = sizePx.coerceAtLeast(128)
        val matrix = QRCodeWriter().encode(
            payload(code),
            BarcodeFormat.QR_CODE,
            size,
            size,
        )
        val pixels = IntArray(size * size)
        var offset = 0
        for (y in 0 until size) {
            for (x in 0 until size) {
                // Fills the pixels row by row, with each set module drawn black and every other
                // module white.
                pixels[offset++] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    private fun normalizeCode(value: String): String? {
        val code = value.trim()
        return code.takeIf { it.length == 6 && it.all(Char::isDigit) }
    }
}
