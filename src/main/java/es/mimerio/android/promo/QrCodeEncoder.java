/*
 * Turns text into a QR code bitmap sized to the screen: ZXing encodes it into a BitMatrix, then
 * each module becomes a black or white pixel of an ARGB bitmap.
 */
package es.mimerio.android.promo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws text as a black on white QR code.
 */
public class QrCodeEncoder {

    /**
     * The code is square, three quarters of the screen's shorter side.
     */
    public static Bitmap encode(Context context, String text) throws WriterException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplying before dividing keeps integer precision; a 1080 by 2400 screen gives 1080 *
        // 3 / 4 = 810 pixels.
        int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
        // A WriterException from ZXing goes to the caller, with no bitmap made.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // Width and height come from the matrix, not from size, so the pixel array always fits
        // what was encoded.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: pixel (x, y) sits at y * width + x; set modules are black.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the array holds exactly one row after another.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
