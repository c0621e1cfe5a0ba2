package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Stand-in for AMap's place search (stubs/): there is no AMap server here, so it searches the
 * places in stubs/data/places.json whose title or snippet holds the keyword, in the query's city,
 * and answers one page of them on the main thread with code 1000.
 */
public class PoiSearch {

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        new Thread() {
            @Override
            public void run() {
                final ArrayList<PoiItem> found = new ArrayList<PoiItem>();
                int rCode = 1000;
                // Reads the classpath resource /places.json instead of calling AMap's server; the
                // keyword must occur in title plus snippet, and the city text in the place's city.
                try (InputStream in = PoiSearch.class.getResourceAsStream("/places.json")) {
                    JSONArray places = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    int skip = query.pageNum * query.pageSize;
                    for (int i = 0; i < places.length() && found.size() < query.pageSize; i++) {
                        JSONObject place = places.getJSONObject(i);
                        boolean match = (place.getString("title") + place.getString("snippet")).contains(query.query)
                                && place.getString("city").contains(query.city);
                        if (match && skip-- <= 0) {
                            found.add(new PoiItem(place));
                        }
                    }
                } catch (Exception e) {
                    rCode = 1900;
                }
                final int code = rCode;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPoiSearched(new PoiResult(query, found), code);
                    }
                });
            }
        }.start();
    }

    public static class Query {
        private final String query;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        /**
         * The category argument is ignored in this stub, while AMap's Query uses it to narrow the
         * search by place type.
         */
        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
