/*
 * Decodes image files into bitmaps, reads their dimensions, shrinks them to fit requested bounds
 * and gives them rounded corners. loadScaledBitmapFromFilePath is the main path: it uses
 * getScaleFactor to choose between a full decode through getBitmap followed by scaleBitmap, or a
 * subsampled decode through getScaledBitmap. Failures yield empty results or a zero Rect rather
 * than exceptions.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSImageUtils {

    /**
     * Builds a new ARGB_8888 bitmap the size of the source and paints the source into it through a
     * clamped shader as one anti-aliased rounded rectangle, so pixels outside the corner arcs stay
     * transparent; radius is in pixels.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, final int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        RectF rect = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);

        return output;
    }

    /**
     * Рассчитаем, во сколько раз уменьшить изображение
     * @param bitmapWidth
     * @param bitmapHeight
     * @param width
     * @param height
     * @return
     */
    public static long getScaleFactor(int bitmapWidth, int bitmapHeight, int width, int height) {
        // Takes the larger of the two shrink ratios so the result fits both limits; e.g. a
        // 1000x800 bitmap for 300x300 gives max(2.67, 3.33) = 3.33, floored to 3, and any image
        // already within bounds gives 0.
        float factor = Math.max((float) bitmapHeight / height, (float) bitmapWidth / width);
        return Math.round(Math.floor(factor));
    }

    /**
     * Масштабирование bitmap’а.
     * @param bitmap исходная картинка
     * @param reqWidth ширина, необходимого изображения
     * @param reqHeight высота, необходимого изображения
     * @return картинка уменьшенного размера
     */
    public static Optional<Bitmap> scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Picks the smaller ratio so the output fits inside reqWidth x reqHeight with the aspect
        // ratio kept; e.g. 1000x500 into 200x200 gives min(0.4, 0.2) = 0.2, so 200x100. Smaller
        // sources are enlarged the same way.
        float scale = Math.min(reqHeight / height, reqWidth / width);
        return Optional.ofNullable(Bitmap.createScaledBitmap(bitmap, (int) (width * scale), (int) (height * scale), false));
    }

    /**
     * Опеределим размер изображения
     * @param absPath абсолютный путь к файлу с изображением
     * @return прямоугольник с размерами изображения, либо нулевой, если размер определить не удалось
     */
    public static Rect getBitmapSize(String absPath) {
        Rect emptySize = new Rect(0, 0, 0, 0);
        if (absPath == null) {
            return emptySize;
        }
        File imageFile = new File(absPath);
        if (!imageFile.exists()) {
            return emptySize;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the header is read and no pixels are allocated; the
            // sizes land in outWidth and outHeight, which stay non-positive when the file cannot
            // be decoded, hence the check below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(absPath, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            return imageWidth > 0 && imageHeight > 0 ? new Rect(0, 0, imageWidth, imageHeight) : emptySize;
        } catch (Throwable t) {
            return emptySize;
        }
    }

    /**
     * Загружаем изображение, уменьшеное до заданных.
     * @param filePath путь к файлу с изображением
     * @param bitmapW максимальная ширина изображения, по которому определяется степень сжатия
     * @param bitmapH максимальная высота изображения, по которому определяется степень сжатия
     * @param reqW требуемая широина получаемого изображения
     * @param reqH требуемая высота получаемого изображения
     * @return изображение, удовлетворяющее указанным размерам
     */
    public static Optional<Bitmap> loadScaledBitmapFromFilePath(String filePath, int bitmapW, int bitmapH, int reqW, int reqH) {
        Optional<Bitmap> bitmap = Optional.empty();
        try {
            long maxHeapSize = Runtime.getRuntime().maxMemory();
            int scaleFactor = (int) getScaleFactor(bitmapW, bitmapH, reqW, reqH);
            // A full decode followed by scaling is used only when the heap limit is at least
            // 68000000 bytes and the image needs less than a 2x shrink; otherwise the file is
            // subsampled while decoding to save memory.
            if (maxHeapSize >= 68000000 && scaleFactor < 2) {
                bitmap = getBitmap(filePath);
                if (bitmap.isPresent()) {
                    // If this scaling runs out of memory, the catch below leaves the full-size
                    // bitmap from getBitmap in place as the result.
                    bitmap = scaleBitmap(bitmap.get(), reqW, reqH);
                }
            } else {
                bitmap = getScaledBitmap(filePath, scaleFactor);
            }
        } catch (OutOfMemoryError e) {
            // After an OutOfMemoryError the method still returns rather than rethrowing, giving
            // whatever bitmap was assigned before the failure, or empty.
            System.gc();
        }
        return bitmap;
    }

    public static Optional<RoundedBitmapDrawable> getRoundedBitmapDrawable(Context context, Bitmap bitmap, int cornerRadius) {
        RoundedBitmapDrawable roundedBitmapDrawable = null;
        if (bitmap != null) {
            roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            // The radius is multiplied by the screen density, so cornerRadius is given in dp; e.g.
            // 8 at density 2.0 becomes 16 pixels.
            roundedBitmapDrawable.setCornerRadius(cornerRadius * context.getResources().getDisplayMetrics().density);
        }
        return Optional.ofNullable(roundedBitmapDrawable);
    }

    public static Optional<Bitmap> getScaledBitmap(String absPath, int sampleSize) {
        if (absPath != null) {
            if (new File(absPath).exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // BitmapFactory treats a sample size of 1 or less, including the 0 that
                    // getScaleFactor gives for small images, as a full-resolution decode; 3 would
                    // keep every third pixel on each axis.
                    options.inSampleSize = sampleSize;
                    // The purgeable flag is set only below Lollipop, where the platform still
                    // honours it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        options.inPurgeable = true;
                    }
                    // Any decode failure is logged and falls through to an empty result.
                    return Optional.ofNullable(BitmapFactory.decodeFile(absPath, options));
                } catch (Throwable t) {
                    MRGSLog.error("getScaledBitmap", t);
                }
            }
        }
        return Optional.empty();
    }


    /**
     * Get bitmap object from absolute path. Do not scale image.
     *
     * @param absPath File url in filesystem
     * @return Bitmap
     */
    public static Optional<Bitmap> getBitmap(String absPath) {
        Bitmap result = null;
        if (absPath != null) {

            File file = new File(absPath);
            if (file.exists()) {

                try {
                    // The stream is closed in the finally block even when decoding throws; an
                    // IOException is printed and leaves result null, so the method returns empty.
                    InputStream stream = new BufferedInputStream(new FileInputStream(file));
                    try {
                        result = BitmapFactory.decodeStream(stream);
                    } finally {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A missing file is logged, while a null path returns empty without logging.
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }
        return Optional.ofNullable(result);
    }

}
