package com.amap.api.services.core;

import org.json.JSONObject;

/** Stand-in for AMap's search SDK (stubs/): one place, read from stubs/data/places.json. */
public class PoiItem {
    private final JSONObject place;

    /**
     * Takes a JSON record here; AMap's PoiItem takes id, point, title, snippet.
     */
    public PoiItem(JSONObject place) {
        this.place = place;
    }

    public LatLonPoint getLatLonPoint() {
        return new LatLonPoint(place.optDouble("lat"), place.optDouble("lng"));
    }

    public String getTitle() {
        return place.optString("title");
    }

    public String getSnippet() {
        return place.optString("snippet");
    }

    public String getProvinceName() {
        return place.optString("province");
    }

    public String getCityName() {
        return place.optString("city");
    }

    public String getAdName() {
        return place.optString("district");
    }
}
