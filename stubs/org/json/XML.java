// Stand-in for JSON-java's org.json.XML, which Android's org.json lacks (the org.json:json jar would
// clash with the framework's JSONObject): converts XML to the framework's JSONObject as JSON-java does.
// Each element becomes a key; repeated siblings make a JSONArray; attributes become keys; the text of
// an element with attributes or children goes under "content"; an element with only text gets the text,
// an empty one "". Texts are trimmed and turned into Boolean, number or JSONObject.NULL where they read
// as one; a number with a leading zero, such as "0001", stays a string.
package org.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.regex.Pattern;

public class XML {
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(string));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) addElement(parser, json);
            }
        } catch (XmlPullParserException | IOException e) {
            JSONException jsonException = new JSONException("Malformed XML: " + e.getMessage());
            jsonException.initCause(e);
            throw jsonException;
        }
        return json;
    }

    /** Reads the element at the parser's START_TAG up to its END_TAG and adds it to parent. */
    private static void addElement(XmlPullParser parser, JSONObject parent)
            throws XmlPullParserException, IOException, JSONException {
        String name = parser.getName();
        JSONObject element = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.accumulate(parser.getAttributeName(i), stringToValue(parser.getAttributeValue(i)));
        }
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                addElement(parser, element);
            } else if (event == XmlPullParser.TEXT) {
                String text = parser.getText().trim();
                if (!text.isEmpty()) element.accumulate("content", stringToValue(text));
            }
        }
        if (element.length() == 0) {
            parent.accumulate(name, "");
        } else if (element.length() == 1 && element.has("content")) {
            parent.accumulate(name, element.get("content"));
        } else {
            parent.accumulate(name, element);
        }
    }

    private static Object stringToValue(String string) {
        if (string.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (string.equalsIgnoreCase("false")) return Boolean.FALSE;
        if (string.equalsIgnoreCase("null")) return JSONObject.NULL;
        if (!NUMBER.matcher(string).matches()) return string;
        if (string.indexOf('.') >= 0 || string.indexOf('e') >= 0 || string.indexOf('E') >= 0) {
            Double number = Double.valueOf(string);
            return number.isInfinite() ? string : number;
        }
        BigInteger number = new BigInteger(string);
        if (number.bitLength() < 32) return number.intValue();
        if (number.bitLength() < 64) return number.longValue();
        return number;
    }
}
