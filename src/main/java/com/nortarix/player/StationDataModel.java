/*
 * Holds one station: its call sign, title, image and status URLs and its list of streams. The
 * package-private constructor sets every field once, and readers use either the getters or the
 * public fields.
 */
package com.nortarix.player;

import java.util.ArrayList;

public class StationDataModel {

    public String stationcallsign;
    public String stationtitle;
    public String stationimageurl;
    public String stationstatusurl;
    /**
     * Stores the caller's list reference itself, so later changes to that list show through here.
     */
    public ArrayList<StreamDataModel> stationstreams;

    StationDataModel(String callsign, String title, String imageurl, String statusurl, ArrayList<StreamDataModel> streams) {
        this.stationcallsign = callsign;
        this.stationtitle = title;
        this.stationimageurl = imageurl;
        this.stationstatusurl = statusurl;
        this.stationstreams = streams;
    }

    public String getStationcallsign() {
        return stationcallsign;
    }

    public String getStationtitle() {
        return stationtitle;
    }

    public String getStationimageurl() {
        return stationimageurl;
    }

    public String getStationstatusurl() {
        return stationstatusurl;
    }

    public ArrayList<StreamDataModel> getStationstreams() {
        return stationstreams;
    }
}
