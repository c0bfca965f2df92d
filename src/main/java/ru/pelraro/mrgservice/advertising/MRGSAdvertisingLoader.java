/*
 * Downloads the files of advertising campaigns into per-campaign folders under a given root and
 * reports each outcome to a single delegate. loadCampaign checks the link, then whether matching
 * files are already on disk, then campaign validity, and only then starts a FileLoader task chosen
 * by content type. Running tasks are kept in _tasks by campaign id until FileLoader calls back,
 * and together with _contentLoaded they drive isContentAvailable. exists compares files on disk
 * with their expected MD5 hashes, and removeContent deletes a campaign's image, video and folder.
 */
package ru.pelraro.mrgservice.advertising;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {

    // MARK: - Types & Aliases

    interface MRGSAdvertisingLoadingDelegate {
        /**
         * Called once per loaded campaign, either at once or from a task callback, so loading a
         * slider can produce several calls with mixed outcomes.
         */
        void onContentLoaded();
        void onContentLoadingFailed(FileLoader.LoadingStatus status);
    }

    // MARK: - Constants & Variables

    private MRGSAdvertisingLoadingDelegate _delegate;
    /**
     * Cleared at the start of each campaign load and by removeContent; set by a cached hit or a
     * successful task. A failed task leaves it unchanged.
     */
    private boolean _contentLoaded;
    /**
     * Keyed by campaign id; loading the same id again replaces its entry, and a callback for that
     * id removes it.
     */
    private TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();

    // MARK: - Construction

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        _delegate = delegate;
    }

    // MARK: - Loading

    void loadContent(MRGSAdvertisingSlider slider, File folder) {
        // Each campaign is checked and loaded independently; a failure for one does not stop the
        // rest.
        for (MRGSAdvertisingCampaign camp: slider.getCampaigns()) {
            loadCampaign(camp, folder);
        }
    }

    void loadContent(MRGSAdvertisingCampaign campaign, File folder) {
        loadCampaign(campaign, folder);
    }

    private void loadCampaign(MRGSAdvertisingCampaign campaign, File folder) {
        if (campaign == null || folder == null)
            return;

        _contentLoaded = false;

        // The order matters: a bad link fails even when files are cached, and cached content
        // succeeds before isValid is consulted. Only content that is both missing and valid is
        // downloaded.
        if (!MRGSAdvertisingUtils.validateLink(campaign.getLink())) {
            _contentLoaded = false;
            AdvertisingMetrics.linkCheckingError(campaign.getId());
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
        } else if (exists(campaign, folder)) {
            _contentLoaded = true;
            _delegate.onContentLoaded();
        } else if (!MRGSAdvertisingUtils.isValid(campaign, MRGSDevice.instance())) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
        } else {
            switch (campaign.getType()) {
                case PLAYABLE:
                    loadPlayableCampaign(campaign, folder);
                    break;
                case STATIC:
                    loadStaticCampaign(campaign, folder);
                    break;
                case VIDEO:
                    loadVideoCampaign(campaign, folder);
                    break;
            }
        }
    }

    private void loadVideoCampaign(MRGSAdvertisingCampaign campaign, File folder) {
        MRGSLog.function();

        // first is the URL and second the expected hash of the image variant suited to the
        // application size.
        MRGSPair<String, String> imagePathAndHash = MRGSAdvertisingUtils.getSuitableImagePath(campaign, MRGSDevice.instance().getApplicationWidth(), MRGSDevice.instance().getApplicationHeight());
        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.instance());
        String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);
        File directory = new File(folder, campaign.getId());
        // Creates the campaign folder so the jobs below can write into it.
        directory.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        // Если картинка есть, к заданиям добавляем загрузку изображения
        if (imageFileName != null) {
            jobs.add(new FileLoader.Job(imagePathAndHash.first, new File(directory, imageFileName), imagePathAndHash.second));
        }
        // Если видео есть, к заданиям добавляем загрузку видео
        if (videoFileName != null) {
            jobs.add(new FileLoader.Job(campaign.getVideoUrl(), new File(directory, videoFileName), campaign.getVideoHash()));
        }
        // Создаём и запускаем задание на загрузку картинки и(или) видео
        FileLoader.LoadingTask loadingTask = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        // Registered before starting, so the entry is present when the task's callback removes it
        // and isContentAvailable reports false while it runs.
        _tasks.put(campaign.getId(), loadingTask);
        loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadStaticCampaign(MRGSAdvertisingCampaign campaign, File folder) {
        MRGSLog.function();

        MRGSPair<String, String> imagePathAndHash = MRGSAdvertisingUtils.getSuitableImagePath(campaign, MRGSDevice.instance().getApplicationWidth(), MRGSDevice.instance().getApplicationHeight());
        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.instance());
        File directory = new File(folder, campaign.getId());
        directory.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();

        // Если картинка есть, к заданиям добавляем загрузку изображения
        if (imageFileName != null) {
            jobs.add(new FileLoader.Job(imagePathAndHash.first, new File(directory, imageFileName), imagePathAndHash.second));
        }
        // Создаём и запускаем задание на загрузку картинки
        FileLoader.LoadingTask loadingTask = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), loadingTask);
        loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadPlayableCampaign(MRGSAdvertisingCampaign campaign, File folder) {
        MRGSLog.function();

        String playableCompressdFileName = MRGSAdvertisingUtils.getPlayableCompressdFileName(campaign);
        File directory = new File(folder, campaign.getId());
        directory.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();

        // Если playable есть, к заданиям добавляем загрузку playable архива
        if (playableCompressdFileName != null) {
            jobs.add(new FileLoader.Job(campaign.getPlayableUrl(), new File(directory, playableCompressdFileName), campaign.getPlayableHash()));
        }
        // Создаём и запускаем задание на загрузку архива
        FileLoader.LoadingTask loadingTask = new FileLoader.ZipLoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), loadingTask);
        loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    // MARK: - FileLoader.FileLoadingDelegate

    @Override
    public void onContentLoaded(String campaignId) {
        // отмечаем успешную загрузку контента, удаляем метку о загрузке и уведомляем делегата
        _contentLoaded = true;
        // Removing by id lets isContentAvailable become true once no other task is still pending.
        _tasks.remove(campaignId);
        _delegate.onContentLoaded();
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
        // удаляем метку о загрузке и уведомляем делегата
        _tasks.remove(campaignId);
        // _contentLoaded is left as it was, so an earlier success still counts once no tasks
        // remain.
        _delegate.onContentLoadingFailed(status);
    }

    /**
     * Example: two campaigns are loading, one has finished and one is still running, so this
     * returns false until the second task calls back.
     */
    boolean isContentAvailable() {
        return _contentLoaded && _tasks.size() == 0;
    }

    // MARK: - File Methods

    public boolean exists(MRGSAdvertisingSlider slider, File folder) {
        if (slider == null || folder == null)
            return false;

        // Starts true, so a slider with no campaigns reports true; the &= checks every campaign
        // rather than stopping at the first miss.
        boolean result = true;
        for (MRGSAdvertisingCampaign camp : slider.getCampaigns()) {
            result &= this.exists(camp, folder);
        }

        return result;
    }

    public boolean exists(MRGSAdvertisingCampaign campaign, File folder) {
        File campFolder = new File(folder, campaign.getId());
        // Presence needs the campaign folder plus a file whose MD5 equals the expected hash; a
        // video needs its image too, when it has one. A campaign with no applicable file name
        // reports false.
        if (campFolder.exists()) {

            MRGSPair<String, String> imagesPathAndHash = MRGSAdvertisingUtils.getSuitableImagePath(campaign, MRGSDevice.instance().getApplicationWidth(), MRGSDevice.instance().getApplicationHeight());
            String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.instance());
            String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);
            String playableCompressdFileName = MRGSAdvertisingUtils.getPlayableCompressdFileName(campaign);

            boolean isContentAvailable = false;
            // The image result is computed first; the later checks can replace it.
            if (imageFileName != null) {
                File imageFile = new File(campFolder, imageFileName);
                isContentAvailable =  imageFile.exists() && imagesPathAndHash.second.equals(MRGS.md5File(imageFile.getAbsolutePath()));
            }

            // When both an image and a video name exist, both files must match their hashes; with
            // only a video, the video alone decides.
            if (videoFileName != null) {
                File videoFile = new File(campFolder, videoFileName);
                isContentAvailable = (imageFileName == null || isContentAvailable) && videoFile.exists() && campaign.getVideoHash().equals(MRGS.md5File(videoFile.getAbsolutePath()));
            }

            // This replaces any earlier result, so when a playable name exists the playable
            // archive alone decides, whatever the image check found.
            if (playableCompressdFileName != null) {
                File playableFile = new File(campFolder, playableCompressdFileName);
                isContentAvailable =  playableFile.exists() && campaign.getPlayableHash().equals(MRGS.md5File(playableFile.getAbsolutePath()));
            }

            return isContentAvailable;
        } else {
            return false;
        }
    }

    /**
     * Nothing is removed when there is no image path, even if a video exists. Deleting the folder
     * with File.delete succeeds only when it is empty afterwards.
     */
    void removeContent(MRGSAdvertisingCampaign campaign, File folder) {
        String contentPath = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, folder);
        String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, folder);
        if (contentPath == null)
            return;
        File contentFile = new File(contentPath);
        // Cleared even when the image file turns out to be missing, so isContentAvailable reports
        // false after any call that gets this far.
        _contentLoaded = false;

        if (contentFile.exists()) {
            contentFile.delete();
            MRGSLog.vp("MRGSAdvertising content removed at path " + contentPath);
            if (videoPath != null) {
                File videoFile = new File(videoPath);
                if (videoFile.exists()) {
                    videoFile.delete();
                    MRGSLog.vp("MRGSAdvertising content removed at path " + videoPath);
                }
            }
            File dirFile = new File(MRGSAdvertisingUtils.getCampaignLocalPath(campaign, folder));
            dirFile.delete();
        }
        else {
                // Reached when the expected image is not on disk; the video and the folder are
                // then left in place.
                MRGSLog.error("MRGSAdvertising Can not delete content. No file at path " + contentPath);
        }
    }
}
