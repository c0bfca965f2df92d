/*
 * Holds one slider's id, time settings and campaign list, built from and written back to MRGSMap
 * and MRGSList structures. fromMRGSMap reads the id, click_time and skip_time strings and converts
 * each entry of campaigns through MRGSAdvertisingCampaign.fromMRGSMap. toMRGSMap writes the same
 * keys in the same string form, so fromMRGSMap can read its output back.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;

public class MRGSAdvertisingSlider {

    private String _id;
    private int _clickInSeconds;
    private int _skipSeconds;

    /**
     * getCampaigns returns this list itself, so a caller that removes items changes this slider.
     */
    private ArrayList<MRGSAdvertisingCampaign> _campaigns = new ArrayList<>();

    public static MRGSAdvertisingSlider fromMRGSMap(MRGSMap slider) {
        MRGSAdvertisingSlider advertisingSlider = new MRGSAdvertisingSlider();

        // A null map gives a slider with a null id, zero times and no campaigns.
        if (slider != null) {
            advertisingSlider._id = (String) slider.get("id");

            String clickInSeconds = (String) slider.get("click_time");
            String skipSeconds = (String) slider.get("skip_time");
            // A missing or empty time stays 0; any other value must parse as an integer, or
            // Integer.valueOf throws.
            if (!TextUtils.isEmpty(clickInSeconds)) {
                advertisingSlider._clickInSeconds = Integer.valueOf(clickInSeconds);
            }
            if (!TextUtils.isEmpty(skipSeconds)) {
                advertisingSlider._skipSeconds = Integer.valueOf(skipSeconds);
            }

            MRGSList campaignsList = (MRGSList) slider.get("campaigns");
            StringBuilder campaignsListString = new StringBuilder();
            if (campaignsList != null) {
                advertisingSlider._campaigns = new ArrayList<>(campaignsList.size());

                for (Object campaignObj : campaignsList) {
                    // Each list element is cast to MRGSMap, and entries for which fromMRGSMap
                    // returns null are skipped, so indexes can differ from the source list.
                    MRGSMap campaignMap = (MRGSMap) campaignObj;

                    MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(campaignMap);
                    if (campaign != null) {
                        campaignsListString.append(campaign.getId()).append(", ");
                        advertisingSlider._campaigns.add(campaign);
                    }
                }
            }
            MRGSLog.vp("MRGSAdvertisingSlider campaigns: " + campaignsListString);
        }

        return advertisingSlider;
    }

    public MRGSMap toMRGSMap() {
        MRGSMap sliderMap = new MRGSMap();

        if (_id != null) {
            sliderMap.put("id", _id);
        }
        // Both times are always written as strings, so a slider read from a map without them
        // writes back "0".
        sliderMap.put("click_time", String.valueOf(_clickInSeconds));
        sliderMap.put("skip_time", String.valueOf(_skipSeconds));
        // An empty campaign list leaves the key out, and fromMRGSMap reads that back as an empty
        // list.
        if (_campaigns.size() > 0){
            MRGSList campaignslist = new MRGSList(_campaigns.size());
            for (MRGSAdvertisingCampaign campaign : _campaigns){
                campaignslist.add(campaign.toMRGSMap());
            }
            sliderMap.put("campaigns", campaignslist);
        }
        return sliderMap;
    }

    public List<MRGSAdvertisingCampaign> getCampaigns() {
        return _campaigns;
    }

    public String getId() {
        return _id;
    }

    public int getClickInSeconds() {
        return _clickInSeconds;
    }

    public int getSkipSeconds() {
        return _skipSeconds;
    }
}
