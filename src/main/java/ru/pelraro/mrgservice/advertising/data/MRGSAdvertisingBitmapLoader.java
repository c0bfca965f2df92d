/*
 * Decodes an image stream on a background thread into a bitmap sized for a slider cell, and
 * reports stage codes and the result to a listener. A MRGSAdvertisingBitmapLoadingTask carries the
 * stream, the target size, the path, the position and the listener. doInBackground reads the image
 * bounds first and rewinds the stream. It then either subsamples during the decode, or decodes in
 * full and scales afterwards. Progress values from 0 to 50 mark which stage was reached and reach
 * onLoadProgress on the UI thread. onPostExecute hands the bitmap, or null with errorDescription
 * set, to onLoadComplete unless the task was cancelled.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;

public class MRGSAdvertisingBitmapLoader extends AsyncTask<String, Integer, Bitmap> {
    /**
     * Read on the background thread in doInBackground and again on the UI thread in the two
     * callbacks.
     */
    private final MRGSAdvertisingBitmapLoadingTask _task;
    /**
     * Set on the background thread only when a stage fails, and passed to onLoadComplete; it stays
     * empty after a successful load.
     */
    private String errorDescription = "";

    public MRGSAdvertisingBitmapLoader(MRGSAdvertisingBitmapLoadingTask task) {
        _task = task;
    }

    /**
     * onLoadProgress receives the stage codes 0, 10, 20, 30, 40 and 50 with the task position;
     * onLoadComplete receives a null image when loading failed.
     */
    public interface MRGSAdvertisingBitmapLoaderListener{
        void onLoadComplete(int position, String filePath, Bitmap image, String errorDescription);
        void onLoadProgress(int progress, int position);
    }

    /**
     * Plain holder of one load's inputs: width and height are the target size passed to the
     * scaling helpers, and position is passed back unchanged in every callback.
     */
    public static class MRGSAdvertisingBitmapLoadingTask{
        public MRGSAdvertisingBitmapLoaderListener listener;
        public int width;
        public int height;
        public String filePath;
        public InputStream fileStream;
        public int position;
    }

    /**
     * Decodes the whole bitmap from the stream
     */
    private Bitmap getBitmap(@Nullable InputStream inputStream) {
        if (inputStream != null) {
            // Decodes at full resolution, so memory use grows with the source pixel count; the
            // decoder returns null if the stream is not a decodable image.
            return BitmapFactory.decodeStream(inputStream);
        }
        MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + _task.filePath);
        return null;
    }

    /**
     *  The simple way to check the size of an image before we decode it
     */
    private Rect getBitmapSize(@Nullable InputStream inputStream) {
        if (inputStream != null) {
            try {
                // Start with decoding bounds
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is parsed and no pixel memory is allocated, but the stream is
                // still advanced past what was read, which is why doInBackground resets it
                // afterwards.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);

                // Source resolution
                final int sourceWidth = options.outWidth;
                final int sourceHeight = options.outHeight;
                return new Rect(0, 0, sourceWidth, sourceHeight);

            } catch (Throwable ex) {
                MRGSLog.error("MRGSAdvertising can not get bitmap size " + _task.filePath);
            }
        }
        // A zero-sized result covers both a null stream and a thrown error, and makes
        // doInBackground stop with a size error.
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Decodes a subsampled bitmap from the stream
     */
    private Bitmap getScaledBitmap(@Nullable InputStream inputStream, int scale) {
        if (inputStream != null) {
            try {
                // Decode with subsampling
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // A sample size of 2 keeps every second pixel in each direction, so a 2000x1000
                // image decodes to 1000x500.
                options.inSampleSize = scale;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    options.inPurgeable = true;
                }
                return BitmapFactory.decodeStream(inputStream, null, options);

            } catch (Throwable ex) {
                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + _task.filePath);
            }
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap scaledBitmap = null;
        if (!this.isCancelled()) {
            if (_task == null) {
                errorDescription = "Task is null";
                return null;
            }

            // Buffering makes mark and reset available whether or not the underlying stream
            // supports them.
            BufferedInputStream buffFileIn = new BufferedInputStream(_task.fileStream);
            // The unlimited read limit keeps every byte read by the bounds pass available, so the
            // reset below can rewind to the start for the real decode.
            buffFileIn.mark(Integer.MAX_VALUE);
            final long startTime = System.currentTimeMillis();
            MRGSLog.vp("MRGSAdvertising BitmapLoader start");

            publishProgress(0);
            long maxMemory = Runtime.getRuntime().maxMemory();
            MRGSLog.vp("MRGSAdvertising BitmapLoader got memory status " + (System.currentTimeMillis() - startTime));
            publishProgress(10);

            Rect bitmapSize = getBitmapSize(buffFileIn);
            MRGSLog.vp("MRGSAdvertising BitmapLoader got bitmap size " + (System.currentTimeMillis() - startTime));
            // A non-positive size means the header could not be read, so no decode is attempted.
            if (bitmapSize.width() <= 0 || bitmapSize.height() <= 0) {
                MRGSLog.vp("MRGSAdvertising BitmapLoader can not get image size " + (System.currentTimeMillis() - startTime));
                errorDescription = "Can not get image size at path: " + _task.filePath;
                try {
                    buffFileIn.close();
                } catch (IOException closeIoException) {
                    // The load has failed already; a failed close changes nothing.
                }
                return null;
            }

            try {
                buffFileIn.reset();

                // The helper's result is truncated to int, so a factor such as 2.7 becomes 2 and
                // anything below 1 becomes 0.
                int preScale = (int) MRGSImageUtils.getScaleFactor(bitmapSize.width(), bitmapSize.height(), _task.width, _task.height);

                // Subsampling is used when the heap limit is under 68,000,000 bytes or the
                // truncated factor is 2 or more; otherwise the image is decoded in full and scaled
                // afterwards.
                if (maxMemory < 68000000 || preScale >= 2) {
                    MRGSLog.vp("MRGSAdvertising BitmapLoader device with low mem " + (System.currentTimeMillis() - startTime));
                    publishProgress(20);
                    // With a factor of 0 or 1 this decodes at full size, because the decoder
                    // treats any sample size of 1 or less as 1.
                    scaledBitmap = getScaledBitmap(buffFileIn, preScale);
                    buffFileIn.close();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - startTime));

                    if (scaledBitmap == null) {
                        errorDescription = "prescaled bitmap is null at path: " + _task.filePath;
                    }
                }
                else {
                    MRGSLog.vp("MRGSAdvertising BitmapLoader enough mem " + (System.currentTimeMillis() - startTime));
                    publishProgress(30);

                    scaledBitmap = getBitmap(buffFileIn);
                    buffFileIn.close();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader got original bitmap " + (System.currentTimeMillis() - startTime));

                    //scale to the requested size
                    if (scaledBitmap != null) {
                        publishProgress(40);
                        // Resizes to the cell dimensions; an empty Optional from the helper
                        // becomes null and is reported as an error.
                        scaledBitmap = MRGSImageUtils.scaleBitmap(scaledBitmap, _task.width, _task.height).orElse(null);
                        MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - startTime));

                        if (scaledBitmap == null) {
                            MRGSLog.vp("MRGSAdvertising BitmapLoader can not scale bitmap " + (System.currentTimeMillis() - startTime));
                            errorDescription = "after scaleBitmap is null at path: " + _task.filePath;
                        }

                    } else {
                        MRGSLog.vp("MRGSAdvertising BitmapLoader can not get original bitmap " + (System.currentTimeMillis() - startTime));
                        errorDescription = "getBitmap is null at path: " + _task.filePath;
                    }
                }
            } catch (OutOfMemoryError ex) {
                // This error can come from either decode path or from scaling; the result is null,
                // and stage 50 is published, which the adapter shows in red.
                MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory " + (System.currentTimeMillis() - startTime));
                publishProgress(50);
                System.gc();
                MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory after gc " + (System.currentTimeMillis() - startTime));
                errorDescription = "Out of memory for image at path: " + _task.filePath;
            }catch (IOException resetIoException) {
                // Reached when rewinding the stream after the bounds pass, or closing it, throws.
                errorDescription = "Error resetting input stream: " + _task.filePath;
            } finally {
                try {
                    buffFileIn.close();
                } catch (IOException closeIoException) {
                    // Closing twice does nothing; a failed close leaves the result as it is.
                }
            }
        }
        // Null when the task was cancelled before it started or when any stage failed;
        // errorDescription tells which stage.
        return scaledBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task reports nothing, so a data source that cancelled its loaders gets no
        // late results.
        if (_task.listener != null && !isCancelled()) {
            _task.listener.onLoadComplete(_task.position, _task.filePath, bitmap, errorDescription);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (_task.listener != null) {
            // Only the first value is used; each publishProgress call in this class passes exactly
            // one value.
            _task.listener.onLoadProgress(values[0], _task.position);
        }
    }
}
