// Stand-in for Google Places' place detection, which can't be had here. The places are read
// from the class-path file /places.json: [{"id","name","address","lat","lng"}, ...], each
// optionally with "phone", "website", "priceLevel" and "types" (an array of ints).
package com.google.android.gms.location.places;

import android.location.Location;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaceDetectionApi {

    private static final float RADIUS_M = 1000f;

    PlaceDetectionApi() {
    }

    /**
     * The places within 1000 m of the device's last known location, nearest (most likely)
     * first; likelihoods fall with distance and add up to 1. No known location gives none.
     */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client,
                                                                PlaceFilter filter) {
        // The filter is ignored, and places come from a bundled file near the last known location,
        // whereas Places queries its servers and applies the filter.
        Location here = LocationServices.FusedLocationApi.getLastLocation(client);
        List<PlaceLikelihood> found = new ArrayList<>();
        if (here != null) {
            List<Place> near = new ArrayList<>();
            List<Float> weights = new ArrayList<>();
            float total = 0f;
            for (Place place : readPlaces()) {
                float[] distance = new float[1];
                Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                        place.getLatLng().latitude, place.getLatLng().longitude, distance);
                if (distance[0] <= RADIUS_M) {
                    // At 250 m the weight is 0.75 + 0.01 = 0.76; the 0.01 keeps a place at exactly
                    // 1000 m above zero before each weight is divided by the total.
                    float weight = (RADIUS_M - distance[0]) / RADIUS_M + 0.01f;
                    near.add(place);
                    weights.add(weight);
                    total += weight;
                }
            }
            for (int i = 0; i < near.size(); i++) {
                found.add(new PlaceLikelihood(near.get(i), weights.get(i) / total));
            }
            Collections.sort(found, new Comparator<PlaceLikelihood>() {
                @Override
                public int compare(PlaceLikelihood a, PlaceLikelihood b) {
                    return Float.compare(b.getLikelihood(), a.getLikelihood());
                }
            });
        }
        return new PendingResult<>(new PlaceLikelihoodBuffer(found));
    }

    private static List<Place> readPlaces() {
        List<Place> places = new ArrayList<>();
        try (InputStream in = PlaceDetectionApi.class.getResourceAsStream("/places.json")) {
            if (in == null) {
                return places;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                places.add(toPlace(array.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            // An unreadable file is no places.
        }
        return places;
    }

    private static Place toPlace(JSONObject o) throws JSONException {
        List<Integer> types = new ArrayList<>();
        JSONArray typeArray = o.optJSONArray("types");
        for (int i = 0; typeArray != null && i < typeArray.length(); i++) {
            types.add(typeArray.getInt(i));
        }
        String website = o.optString("website", null);
        return new Place(o.getString("id"), o.optString("name", null), o.optString("address", null),
                new LatLng(o.getDouble("lat"), o.getDouble("lng")), o.optString("phone", null),
                website != null ? Uri.parse(website) : null, o.optInt("priceLevel", -1), types);
    }
}
