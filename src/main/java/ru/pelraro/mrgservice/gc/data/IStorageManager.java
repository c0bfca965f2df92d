/*
 * Declares the storage operations used by the game center code: opening file and asset streams
 * wrapped in Optional, locating its cache directories, and reading or writing whole files as
 * strings.
 */
package ru.pelraro.mrgservice.gc.data;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mrgservice.utils.optional.Optional;

public interface IStorageManager {

    Optional<InputStream> getFileInputStream(File file);

    Optional<OutputStream> getFileOutputStream(File file);

    Optional<InputStream> getAssetInputStream(File file);

    File getCacheDir();

    File getGCDir();

    File getCampaignsDir(String id);

    boolean writeStringToFile(String string, File file);

    Optional<String> readStringFromFile(File file);
}
