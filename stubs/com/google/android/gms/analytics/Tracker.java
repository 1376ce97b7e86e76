// Stand-in for Google Analytics' Tracker: keeps the settings of its XML configuration
// (<string name="ga_trackingId">, <bool>, <integer>) and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> settings = new HashMap<>();

    Tracker(Context context, int configResId) {
        try (XmlResourceParser xml = context.getResources().getXml(configResId)) {
            String name = null;
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG) name = xml.getAttributeValue(null, "name");
                else if (e == XmlPullParser.TEXT && name != null) settings.put(name, xml.getText().trim());
                else if (e == XmlPullParser.END_TAG) name = null;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad tracker configuration " + configResId, e);
        }
        if (settings.containsKey("ga_trackingId")) settings.put("&tid", settings.get("ga_trackingId"));
    }

    /** A setting of the tracker, e.g. "&tid" for the tracking id. */
    public String get(String key) {
        return settings.get(key);
    }
}
