/*
 * Holds one advertising campaign decoded from an MRGSMap and can write it back into one.
 * fromMRGSMap reads the base image, optional per-width image variants with their hashes, optional
 * video and HTML5 playable files, send time, link and skip/click delays, and then derives the
 * content type. toMRGSMap writes the same keys back, but writes each optional file only when both
 * its URL and hash are set and each number only when it is positive. The type is never written to
 * the map; it is derived again on each decode.
 */
package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;

public class MRGSAdvertisingCampaign {

    public static final String CAMPAIGN_ID = "campaign_id";
    /**
     * Decoding picks exactly one value by precedence: VIDEO when a non-empty video URL exists,
     * else PLAYABLE when a non-empty playable URL exists, else STATIC.
     */
    enum ContentType {
        VIDEO, STATIC, PLAYABLE,
    }

    private String _id;
    private String _link;
    private ContentType _type;
    /**
     * Zero when skip_time is absent or null; toMRGSMap writes it back only when positive.
     */
    private int _skipSeconds;
    private int _clickInSeconds;
    private String _videoUrl;
    private String _videoFileHash;
    private String _playableUrl;
    private String _playableHash;
    private String _imageUrl;
    private String _imageUrl800;
    private String _imageUrl1200;
    private String _imageUrl1920;
    private String _imageUrl2400;
    private String _imageFileHash;
    private String _imageFileHash800;
    private String _imageFileHash1200;
    private String _imageFileHash1920;
    private String _imageFileHash2400;
    /**
     * Read from the map as a boxed Double; zero means unset and is not written back.
     */
    private double _sendTime;

    /**
     * Any Throwable during decoding is logged and turned into a null return, so callers must
     * handle null. A null map, a non-String value under a string key, or a non-numeric skip or
     * click time each end up here. Keys that are simply missing leave their fields null or zero
     * instead of failing.
     */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        try {
            MRGSAdvertisingCampaign campaign = new MRGSAdvertisingCampaign();
            campaign.setId((String) map.get("id"));
            campaign.setImageUrl((String) map.get("creative_file"));
            campaign.setImageHash((String) map.get("creative_file_hash"));
            // Each variant is set only when its key exists, but the value under an existing key
            // may still be null.
            if (map.containsKey("creative_file_800")) {
                campaign.setImageUrl800((String) map.get("creative_file_800"));
            }
            if (map.containsKey("creative_file_hash_800")) {
                campaign.setImageFileHash800((String) map.get("creative_file_hash_800"));
            }
            if (map.containsKey("creative_file_1200")) {
                campaign.setImageUrl1200((String) map.get("creative_file_1200"));
            }
            if (map.containsKey("creative_file_hash_1200")) {
                campaign.setImageFileHash1200((String) map.get("creative_file_hash_1200"));
            }
            if (map.containsKey("creative_file_1920")) {
                campaign.setImageUrl1920((String) map.get("creative_file_1920"));
            }
            if (map.containsKey("creative_file_hash_1920")) {
                campaign.setImageFileHash1920((String) map.get("creative_file_hash_1920"));
            }
            if (map.containsKey("creative_file_2400")) {
                campaign.setImageUrl2400((String) map.get("creative_file_2400"));
            }
            if (map.containsKey("creative_file_hash_2400")) {
                campaign.setImageFileHash2400((String) map.get("creative_file_hash_2400"));
            }
            // An empty video URL is reset to null so the type below does not become VIDEO, while
            // the hash is kept. A present key with a null value fails the isEmpty call, and the
            // whole decode returns null.
            if (map.containsKey("creative_video_file")) {
                campaign.setVideoUrl((String) map.get("creative_video_file"));
                campaign.setVideoHash((String) map.get("creative_video_file_hash"));
                if (campaign.getVideoUrl().isEmpty()) {
                    campaign.setVideoUrl(null);
                }
            }
            if (map.containsKey("creative_html5_file")) {
                campaign.setPlayableUrl((String) map.get("creative_html5_file"));
                campaign.setPlayableHash((String) map.get("creative_html5_file_hash"));
                if (campaign.getPlayableUrl().isEmpty()) {
                    campaign.setPlayableUrl(null);
                }
            }
            if (map.containsKey("send_time")) {
                // The value must be a Double: an Integer or Long under send_time, or a null value,
                // throws on the cast or unboxing, and the decode returns null.
                campaign.setSendTime((Double) map.get("send_time"));
            }
            campaign.setLink((String) map.get("link"));

            // skip_time arrives as a decimal string, for example "5" gives 5 seconds; "5.0" or ""
            // throws NumberFormatException and fails the decode.
            String skipTime;
            if (map.containsKey("skip_time")) {
                skipTime = (String) map.get("skip_time");
                if (skipTime != null) {
                    campaign._skipSeconds = Integer.valueOf(skipTime);
                }
            }
            String clickTime;
            if (map.containsKey("click_time")) {
                clickTime = (String) map.get("click_time");
                if (clickTime != null) {
                    campaign._clickInSeconds = Integer.valueOf(clickTime);
                }
            }

            // Example: creative_video_file "" and creative_html5_file "a.zip" leave the video URL
            // null and the playable URL set, so the type is PLAYABLE. With neither key present,
            // the type is STATIC.
            campaign.setType(campaign.getVideoUrl() != null ? ContentType.VIDEO :
                    campaign.getPlayableUrl() != null ? ContentType.PLAYABLE :  ContentType.STATIC);
            return campaign;
        } catch (Throwable e) {
            MRGSLog.error("MRGSAdvertising error decoding campaign", e);
        }
        return null;
    }

    /**
     * Base image, id and link are always written, even when null. Optional files are written as
     * URL and hash pairs, so a variant with a URL but no hash is dropped. Round trips keep zero
     * delays absent, which fromMRGSMap reads back as zero.
     */
    public MRGSMap toMRGSMap() {
        MRGSMap campaignMap = new MRGSMap();
        campaignMap.put("id", this.getId());
        campaignMap.put("link", this.getLink());
        campaignMap.put("creative_file", this.getImageUrl());
        campaignMap.put("creative_file_hash", this.getImageHash());
        if (_imageUrl800 != null && _imageFileHash800 != null) {
            campaignMap.put("creative_file_800", this.getImageUrl800());
            campaignMap.put("creative_file_hash_800", this.getImageFileHash800());
        }
        if (_imageUrl1200 != null && _imageFileHash1200 != null) {
            campaignMap.put("creative_file_1200", this.getImageUrl1200());
            campaignMap.put("creative_file_hash_1200", this.getImageFileHash1200());
        }
        if (_imageUrl1920 != null && _imageFileHash1920 != null) {
            campaignMap.put("creative_file_1920", this.getImageUrl1920());
            campaignMap.put("creative_file_hash_1920", this.getImageFileHash1920());
        }
        if (_imageUrl2400 != null && _imageFileHash2400 != null) {
            campaignMap.put("creative_file_2400", this.getImageUrl2400());
            campaignMap.put("creative_file_hash_2400", this.getImageFileHash2400());
        }
        if (_videoUrl != null && _videoFileHash != null) {
            campaignMap.put("creative_video_file", this.getVideoUrl());
            campaignMap.put("creative_video_file_hash", this.getVideoHash());
        }
        if (_playableUrl != null && _playableHash != null) {
            campaignMap.put("creative_html5_file", this.getPlayableUrl());
            campaignMap.put("creative_html5_file_hash", this.getPlayableHash());
        }
        if (_skipSeconds > 0) {
            campaignMap.put("skip_time", String.valueOf(_skipSeconds));
        }
        if (_clickInSeconds > 0) {
            campaignMap.put("click_time", String.valueOf(_clickInSeconds));
        }
        // Sent times of zero or below are omitted, which decodes back to zero.
        if (_sendTime > 0) {
            campaignMap.put("send_time", _sendTime);
        }
        return campaignMap;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getLink() {
        return _link;
    }

    public void setLink(String link) {
        this._link = link;
    }

    /**
     * Null for campaigns built with new and never given a type; only fromMRGSMap derives it.
     */
    public ContentType getType() {
        return _type;
    }

    public void setType(ContentType type) {
        this._type = type;
    }

    public int getSkipSeconds() {
        return _skipSeconds;
    }

    public int getClickInSeconds() {
        return _clickInSeconds;
    }

    public String getVideoUrl() {
        return _videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this._videoUrl = videoUrl;
    }

    /**
     * Package-private, like setImageHash, so only code in this package sets these hashes, as
     * fromMRGSMap does.
     */
    void setVideoHash(String videoHash) {
        this._videoFileHash = videoHash;
    }

    void setImageHash(String imageHash) {
        this._imageFileHash = imageHash;
    }

    public String getVideoHash() {
        return _videoFileHash;
    }

    public String getPlayableUrl() {
        return _playableUrl;
    }

    public String getPlayableHash() {
        return _playableHash;
    }

    public void setPlayableUrl(String playableUrl) {
        this._playableUrl = playableUrl;
    }

    public void setPlayableHash(String playableHash) {
        this._playableHash = playableHash;
    }

    public String getImageHash() {
        return _imageFileHash;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this._imageUrl = imageUrl;
    }

    public String getImageUrl800() {
        return _imageUrl800;
    }

    public void setImageUrl800(String imageUrl800) {
        this._imageUrl800 = imageUrl800;
    }

    public String getImageFileHash800() {
        return _imageFileHash800;
    }

    public void setImageFileHash800(String imageFileHash800) {
        this._imageFileHash800 = imageFileHash800;
    }

    public String getImageUrl1200() {
        return _imageUrl1200;
    }

    public void setImageUrl1200(String imageUrl1200) {
        this._imageUrl1200 = imageUrl1200;
    }

    public String getImageFileHash1200() {
        return _imageFileHash1200;
    }

    public void setImageFileHash1200(String imageFileHash1200) {
        this._imageFileHash1200 = imageFileHash1200;
    }

    public String getImageUrl1920() {
        return _imageUrl1920;
    }

    public void setImageUrl1920(String imageUrl1920) {
        this._imageUrl1920 = imageUrl1920;
    }

    public String getImageFileHash1920() {
        return _imageFileHash1920;
    }

    public void setImageFileHash1920(String imageFileHash1920) {
        this._imageFileHash1920 = imageFileHash1920;
    }

    public String getImageUrl2400() {
        return _imageUrl2400;
    }

    public void setImageUrl2400(String imageUrl2400) {
        this._imageUrl2400 = imageUrl2400;
    }

    public String getImageFileHash2400() {
        return _imageFileHash2400;
    }

    public void setImageFileHash2400(String imageFileHash2400) {
        this._imageFileHash2400 = imageFileHash2400;
    }

    public double getSendTime() {
        return _sendTime;
    }

    public void setSendTime(double sendTime) {
        this._sendTime = sendTime;
    }
}
