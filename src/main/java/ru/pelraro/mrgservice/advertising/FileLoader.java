/*
 * Downloads advertising files from the MRGS host on a background AsyncTask, checks each against an
 * expected MD5, and reports the outcome to a delegate on the main thread. A LoadingTask takes a
 * campaign id and a list of Jobs, each pairing a host-relative link with a destination file and a
 * hash. Jobs run in list order, and the first failure stops the rest. ZipLoadingTask runs the same
 * downloads, then unpacks every downloaded file whose name ends in .zip into that file's
 * directory. Failures map to LoadingStatus values, and hash or unzip failures also send a metric.
 */
package ru.pelraro.mrgservice.advertising;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

public class FileLoader {

    /**
     * The code here produces only OK, STORAGE_ERROR, NO_CONNECTION, INVALID_REQUEST and
     * BROKEN_FILE.
     */
    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE,
        INVALID_LINK
    }

    public interface FileLoadingDelegate {
        void onContentLoaded(String campaignId);
        void onContentLoadingFailed(String campaignId, LoadingStatus status);
    }

    /**
     * link is appended directly to the MRGS host string, so it must be a path relative to that
     * host. hash is compared with the MD5 string of data after the download.
     */
    public static class Job {
        final String link;
        final File data;
        final String hash;

        public Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {
        final protected List<Job> _data;
        final protected String _campaignId;
        private final FileLoadingDelegate _delegate;

        public LoadingTask(String campaignId, List<Job> data, FileLoadingDelegate delegate) {
            _data = data;
            _campaignId = campaignId;
            _delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            // An empty job list returns OK without any network access.
            LoadingStatus result = LoadingStatus.OK;
            for (Job job : _data) {
                result = downloadFile(job.link, job.data);

                if (result != LoadingStatus.OK) return result;

                // The hash is taken from the file just written. A mismatch stops the loop at this
                // job, and files already downloaded by earlier jobs stay on disk.
                String fileHash = MRGS.md5File(job.data.getAbsolutePath());

                // equals is case-sensitive, so the expected hash must use the same letter case
                // that MRGS.md5File returns.
                if (!fileHash.equals(job.hash)) {
                    AdvertisingMetrics.hashCheckingError(_campaignId);
                    return LoadingStatus.BROKEN_FILE;
                }
            }
            return result;
        }

        @NonNull
        private LoadingStatus downloadFile(String path, File destinationFile) {
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                MRGSLog.vp("MRGSAdvertising saving content from url: " + path + " at path " + destinationFile.getAbsolutePath());

                // The mkdirs result is ignored. If the directory cannot be made, the
                // FileOutputStream constructor throws FileNotFoundException, which becomes
                // STORAGE_ERROR.
                destinationFile.getParentFile().mkdirs();
                output = new BufferedOutputStream(new FileOutputStream(destinationFile));
                URL url = new URL(MRGService.getMRGSHost().getMRGSHost() + path);
                connection = (HttpURLConnection) url.openConnection();

                // Only status 200 counts as success. Any other code returns INVALID_REQUEST
                // without reading the body.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final InputStream input = connection.getInputStream();
                    MRGSStreamUtils.copy(input, output);

                    output.flush();
                    output.close();
                    input.close();

                    MRGSLog.vp("MRGSAdvertising saved content from url: " + url+ " at path " + destinationFile.getAbsolutePath());

                    return LoadingStatus.OK;
                } else {
                    return LoadingStatus.INVALID_REQUEST;
                }

            } catch (FileNotFoundException e) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of IOException. Placed second, it would be unreachable and every case
                // would become NO_CONNECTION.
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                // Any other I/O failure maps here, including a malformed URL
                // (MalformedURLException is an IOException) and a read error during the copy.
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            } finally {
                // Closing again after a success does nothing; a failed status or copy leaves the
                // file and the connection open until here.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(LoadingStatus status) {
            if (_delegate != null) {
                if (status == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, status);
                }
            }
        }
    }

    /**
     * Adds an unpack step after the parent's download and hash checks. Only jobs whose file name
     * ends in .zip are unpacked.
     */
    public static class ZipLoadingTask extends LoadingTask {

        private static final String ZIP_EXT = ".zip";

        public ZipLoadingTask(String campaignId,
                       List<Job> data,
                       FileLoadingDelegate delegate) {
            super(campaignId, data, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {

            // Every download and hash check must pass before any archive is unpacked.
            LoadingStatus loadingStatus = super.doInBackground(voids);
            if (loadingStatus != LoadingStatus.OK) return loadingStatus;

            boolean extracted = true;

            for (Job job : _data) {

                if (job.data.getName().endsWith(ZIP_EXT)) {
                    // The &= keeps the loop going after a failed archive, so every zip is still
                    // attempted and a single failure turns the whole result into BROKEN_FILE. Each
                    // archive unpacks into its own parent directory, for example cache/ads/a.zip
                    // into cache/ads.
                    extracted &= ZipExtractor.unpackZip(job.data.getParentFile().getAbsolutePath(), job.data);
                }
            }

            if (extracted) {
                return LoadingStatus.OK;
            } else {
                AdvertisingMetrics.zipExtractError(_campaignId);
                return LoadingStatus.BROKEN_FILE;
            }
        }
    }
}
