/*
 * Supplies slider cell bitmaps by position, keeps decoded images in a small memory cache and runs
 * at most one background loader per image file. getBitmap returns a cached bitmap, or returns null
 * and starts an MRGSAdvertisingBitmapLoader for an uncached file. The loader reports back through
 * onLoadProgress and onLoadComplete, which update the per-position stage codes, the cache and the
 * delegate. The campaign list is the slider's own list, so a failed load removes the campaign for
 * everyone using that slider. onStop cancels the loads still running, and their results are then
 * dropped.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.collection.SparseArrayCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;

public class MRGSAdvertisingDataSource implements MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener {
    private final MRGSAdvertisingSlider _slider;
    private final File _cacheDir;
    private MRGSAdvertisingDataSourceUpdateListener _listener;
    /**
     * With the default entry size of 1 this holds up to ten bitmaps, keyed by absolute file path;
     * an evicted image is loaded again on the next request.
     */
    private final LruCache<String, Bitmap> _images = new LruCache<>(10);
    /**
     * Loads in progress, keyed like the cache; an entry stops a second loader from starting for
     * the same file and is removed when the load completes or onStop runs.
     */
    private final HashMap<String, MRGSAdvertisingBitmapLoader> _loaders = new HashMap<>();
    /**
     * Last stage code reported for each position; the adapter reads it to colour its spinner.
     */
    private SparseArrayCompat<Integer> _status;

    interface MRGSAdvertisingDataSourceUpdateListener {
        void onItemChanged(int position);
        void onItemFailed(MRGSAdvertisingCampaign campaign, String errorDescription);
        void onProgress(int progress, int position);
    }

    public int getSize() {
        return _slider.getCampaigns().size();
    }

    public void setDelegate(MRGSAdvertisingDataSourceUpdateListener listener) {
        this._listener = listener;
    }

    public int getStatus(int position){
        // A position with no report yet reads as 0.
        return _status.get(position, 0);
    }

    public MRGSAdvertisingDataSource(MRGSAdvertisingSlider slider, File cacheDir) {
        this._slider = slider;
        this._cacheDir = cacheDir;
        _status = new SparseArrayCompat<>(_slider.getCampaigns().size());
    }

    /**
     * Возвращает изображение для позиции отображения на слайдере.
     */
    @Nullable
    public Bitmap getBitmap(int position, int width, int height) {
        List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
        // A position at or past the end only logs and returns null, without starting a load.
        if (campaigns != null && position < campaigns.size()) {
            String imageFilePath = MRGSAdvertisingUtils.getImageLocalFilePath(campaigns.get(position), _cacheDir);
            if (imageFilePath != null) {
                File imageFile = new File(imageFilePath);

                Bitmap imageInMemory = _images.get(imageFile.getAbsolutePath());
                if (imageInMemory != null) {
                    return imageInMemory;

                }
                else if (_loaders.get(imageFile.getAbsolutePath()) == null) {
                    // Reached only when the image is neither cached nor loading; the stream opened
                    // here is handed to the loader, which closes it.
                    try {
                        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
                        task.width = width;
                        task.height = height;
                        task.listener = this;
                        task.filePath = imageFile.getAbsolutePath();
                        task.fileStream = new FileInputStream(imageFile);
                        task.position = position;

                        MRGSAdvertisingBitmapLoader loader = new MRGSAdvertisingBitmapLoader(task);
                        // Registered before execution, so rebinds caused by this load's progress
                        // find it and do not start another load.
                        _loaders.put(imageFile.getAbsolutePath(), loader);
                        loader.executeOnExecutor(MRGSThreadUtil.getExecutor());
                    } catch (FileNotFoundException e) {
                        // A missing file leaves no loader and no status, so the cell keeps its
                        // spinner and each bind tries to open the file again.
                        MRGSLog.vp("MRGSAdvertisingDataSource trying to get bitmap at position: " + position + " but file not found");
                    }
                }
            }
            else {
                MRGSLog.vp("MRGSAdvertisingDataSource trying to get bitmap at position: " + position + " but file is null");
            }
        }
        else {
            MRGSLog.vp("MRGSAdvertisingDataSource trying to get bitmap at position: " + position + " but has only: " + (campaigns != null ? campaigns.size() : "no campaigns"));
        }

        // Also null while a load is running; the caller learns of completion through the delegate.
        return null;
    }

    @Override
    public void onLoadComplete(int position, String filePath, @Nullable Bitmap image, String errorDescription) {
        // Removing the entry first lets a later getBitmap start a fresh load if the cached image
        // is evicted.
        _loaders.remove(filePath);
        if (image != null) {
            // Stored under the same absolute path that getBitmap looks up.
            _images.put(filePath, image);
        }

        if (_listener != null) {
            if (image != null) {
                _listener.onItemChanged(position);
            } else {
                // A failed image removes its campaign from the slider's live list, so later
                // positions shift down by one and the listener must refresh the whole list. The
                // campaign is found by its image path, as an earlier removal may have shifted it
                // from the position its load started at.
                List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
                for (int i = 0; i < campaigns.size(); i++) {
                    if (filePath.equals(MRGSAdvertisingUtils.getImageLocalFilePath(campaigns.get(i), _cacheDir))) {
                        MRGSAdvertisingCampaign campaign = campaigns.remove(i);
                        _listener.onItemFailed(campaign, errorDescription);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onLoadProgress(int progress, int position) {
        // Keyed by the position the load started at.
        _status.put(position, progress);

        if (_listener != null) {
            _listener.onProgress(progress, position);
        }
    }

    /**
     * Fragment lifecycle
     */
    public void onStart() {
    }

    public void onStop() {
        //stop loading tasks
        for (MRGSAdvertisingBitmapLoader loader : _loaders.values()) {
            // cancel(false) lets a running decode finish but suppresses onPostExecute, so that
            // bitmap is never cached and a later getBitmap loads the image again.
            loader.cancel(false);
        }
        _loaders.clear();
    }
}
