/*
 * Implements storage over an Android Context: file streams come from java.io, assets from the
 * AssetManager, and string files go through MRGSFileManager. Failures become an empty Optional or
 * a false result instead of exceptions. Directories nest as cacheDir/GameCenter/<id>, and each is
 * derived on demand without being created.
 */
package ru.pelraro.mrgservice.gc.data;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class StorageManager implements IStorageManager {

    /**
     * Name of the subdirectory under the cache directory that getGCDir returns.
     */
    public static final String GC = "GameCenter";

    private final AssetManager assets;
    private final File cacheDir;

    public StorageManager(@NonNull Context context) {
        assets = context.getAssets();
        cacheDir = context.getCacheDir();
    }

    @Override
    public Optional<InputStream> getFileInputStream(File file) {
        try {
            // A null file, like a missing or unopenable one, yields an empty Optional.
            if (file != null) {
                return Optional.of(new FileInputStream(file));
            }
        } catch (FileNotFoundException e) {
            MRGSLog.vp("StorageManager getFileInputStream " + file.getAbsolutePath());
        }

        return Optional.empty();
    }

    @Override
    public Optional<OutputStream> getFileOutputStream(File file) {
        try {
            if (file != null) {
                return Optional.of(new FileOutputStream(file));
            }
        } catch (FileNotFoundException e) {
            MRGSLog.vp("StorageManager getFileInputStream " + file.getAbsolutePath());
        }

        return Optional.empty();
    }

    @Override
    public Optional<InputStream> getAssetInputStream(File file) {
        try {
            // The file's path is taken relative to the assets root; any exception, including one
            // from a null file, gives an empty Optional.
            return Optional.of(assets.open(file.getPath()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public File getCacheDir() {
        return cacheDir;
    }

    @Override
    public File getGCDir() {
        return new File(getCacheDir(), GC);
    }

    @Override
    public File getCampaignsDir(String id) {
        return new File(getGCDir(), id);
    }

    @Override
    public boolean writeStringToFile(String string, File file) {
        // Encodes with the platform default charset, which readStringFromFile also uses to decode.
        return MRGSFileManager.writeFile(string.getBytes(), file.getAbsolutePath());
    }

    @Override
    public Optional<String> readStringFromFile(File file) {
        byte[] bytes = MRGSFileManager.readFile(file.getAbsolutePath());
        // A null result from MRGSFileManager.readFile is treated as an unreadable file.
        if (bytes == null) {
            return Optional.empty();
        } else {
            return Optional.of(new String(bytes));
        }
    }
}
