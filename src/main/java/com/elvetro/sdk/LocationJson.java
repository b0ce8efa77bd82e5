/*
 * Turns a position and optional attributes into a JSON string with Gson. Both public methods build
 * a flat map of position fields and pass it to buildPayload, which nests it under loc next to
 * type, radius and name before conversion. Values an Android Location lacks become -1, and
 * timestamp is the GMT time of serialization, not the time of the fix.
 */
package com.elvetro.sdk;

import android.location.Location;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class LocationJson {

    /**
     * A null location gives an empty map, which buildPayload still nests, so the JSON then holds
     * "loc":{}.
     */
    private static Map<String, Object> locationToMap(Location location) {
        Map<String, Object> retVal = new HashMap<>();
        if (location != null) {
            retVal.put("lat", location.getLatitude());
            retVal.put("lon", location.getLongitude());

            // Missing accuracy, bearing and speed become -1 so their keys are always present; a
            // Location without bearing yields "course":-1.0 once Gson writes the float.
            float accuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
            retVal.put("hAccuracy", accuracy);

            // Vertical accuracy is not reported
            retVal.put("vAccuracy", -1);

            float course = location.hasBearing() ? location.getBearing() : -1;
            retVal.put("course", course);

            float speed = location.hasSpeed() ? location.getSpeed() : -1;
            retVal.put("speed", speed);

            retVal.put("timestamp", currentTimestamp());
        }
        return retVal;
    }

    /**
     * Optional values are left out rather than sent empty: a null or empty type or name, and a
     * radius of exactly 0, are omitted, while a negative radius is kept. Example: (loc, "exit",
     * 0f, null) gives only loc and type.
     */
    private static Map<String, Object> buildPayload(Map<String, Object> locMap, String type, float radius, String name) {
        Map<String, Object> retVal = new HashMap<>();

        if (locMap != null) {
            retVal.put("loc", locMap);
        }

        if ((type != null) && (!type.isEmpty())) {
            retVal.put("type", type);
        }

        if (radius != 0f) {
            retVal.put("radius", radius);
        }

        if ((name != null) && (!name.isEmpty())) {
            retVal.put("name", name);
        }

        return retVal;
    }

    public static String locationToJson(Location location, String type, float radius, String name) {
        String retVal = null;

        Map<String, Object> map = buildPayload(locationToMap(location), type, radius, name);

        if (map != null) {
            retVal = new Gson().toJson(map);
        }

        return retVal;
    }


    /**
     * Same payload as locationToJson, but the report's values are copied as they are, with lng
     * written under the key lon.
     */
    public static String locationReportToJson(LocationReport.Location location, String type, float radius, String name) {
        String retVal = null;

        Map<String, Object> map = new HashMap<>();
        map.put("lat", location.lat);
        map.put("lon", location.lng);
        map.put("hAccuracy", location.hAccuracy);
        map.put("vAccuracy", location.vAccuracy);
        map.put("course", location.course);
        map.put("speed", location.speed);
        map.put("timestamp", currentTimestamp());

        map = buildPayload(map, type, radius, name);

        if (map != null) {
            retVal = new Gson().toJson(map);
        }

        return retVal;
    }

    /**
     * The Z pattern letter under GMT always renders the offset as +0000.
     */
    private static String currentTimestamp() {
        Date now = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(now);
    }
}
