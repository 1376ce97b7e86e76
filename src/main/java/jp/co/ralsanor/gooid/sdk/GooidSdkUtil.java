/*
 * Static helpers that convert the five ticket cookies into the stored auth token and back.
 * makeAuthToken writes NAME=value fields joined by semicolons, and parseAuthToken splits that
 * string again. The parseCookies overloads read the same names from raw cookie strings or from
 * HttpCookie objects. LogG writes debug logs tagged with the activity class.
 */
package jp.co.ralsanor.gooid.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.net.HttpCookie;
import java.util.List;

class GooidSdkUtil {

    private GooidSdkUtil() {
    }

    /**
     * Missing bundle keys read as null and are skipped by the five-argument overload.
     */
    static String makeAuthToken(Bundle bundle) {

        return GooidSdkUtil.makeAuthToken(
                bundle.getString("NGAUTH2"),
                bundle.getString("NGAUTHSSL"),
                bundle.getString("NGPID2"),
                bundle.getString("PKGID2"),
                bundle.getString("NGN4G")
        );
    }

    /**
     * Appends each non-null, non-empty value as NAME=value; in fixed order, then trims the last
     * semicolon. For example, (a, null, b, "", null) gives NGAUTH2=a;NGPID2=b, and all-empty input
     * gives an empty string.
     */
    static String makeAuthToken(String ngauth2, String ngauthSSL, String ngpid2, String pkgid2, String ngn4g) {

        String token = "";

        if (ngauth2 != null && !ngauth2.equals(""))
            token += "NGAUTH2=" + ngauth2 + ";";

        if (ngauthSSL != null && !ngauthSSL.equals(""))
            token += "NGAUTHSSL=" + ngauthSSL + ";";

        if (ngpid2 != null && !ngpid2.equals(""))
            token += "NGPID2=" + ngpid2 + ";";

        if (pkgid2 != null && !pkgid2.equals(""))
            token += "PKGID2=" + pkgid2 + ";";

        if (ngn4g != null && !ngn4g.isEmpty())
            token += "NGN4G=" + ngn4g + ";";

        if (!token.equals("")) token = token.substring(0, token.length() - 1);
        return token;
    }

    /**
     * Splits on semicolons, then splits each field on =. Known names go into the bundle and
     * unknown names are ignored. Only the whole token is trimmed, so a field with a leading space
     * does not match. A value containing = keeps only the part before that =; for example,
     * NGPID2=b=c stores b.
     */
    static Bundle parseAuthToken(String authToken) {

        Bundle map = new Bundle();

        String[] paramString = authToken.trim().split(";");

        for (String field : paramString) {
            String[] value;
            try {
                // A field with no value, such as NGPID2=, splits into one element, so reading
                // value[1] throws and the field is skipped.
                value = field.split("=");

                switch (value[0]) {
                    case "NGAUTH2":
                        map.putString("NGAUTH2", value[1]);
                        break;
                    case "NGAUTHSSL":
                        map.putString("NGAUTHSSL", value[1]);
                        break;
                    case "NGPID2":
                        map.putString("NGPID2", value[1]);
                        break;
                    case "PKGID2":
                        map.putString("PKGID2", value[1]);
                        break;
                    case "NGN4G":
                        map.putString("NGN4G", value[1]);
                        break;
                    case "USERIDFORGA":
                        map.putString("USERIDFORGA", value[1]);
                        break;
                    default:
                        break;
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                // malformed field without a value: skip it
            }
        }
        return map;
    }

    /**
     * Uses the same matching as parseAuthToken, but trims each entry and does not read
     * USERIDFORGA.
     */
    static Bundle parseCookies(String[] parmArray) {

        Bundle values = new Bundle();

        for (String param : parmArray) {
            String[] value;
            try {
                value = param.trim().split("=");
                switch (value[0]) {
                    case "NGAUTH2":
                        values.putString("NGAUTH2", value[1]);
                        break;
                    case "NGAUTHSSL":
                        values.putString("NGAUTHSSL", value[1]);
                        break;
                    case "NGPID2":
                        values.putString("NGPID2", value[1]);
                        break;
                    case "PKGID2":
                        values.putString("PKGID2", value[1]);
                        break;
                    case "NGN4G":
                        values.putString("NGN4G", value[1]);
                        break;
                    default:
                        break;
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                // malformed cookie without a value: skip it
            }
        }
        return values;
    }

    /**
     * Works from each cookie's string form instead of getName and getValue, splitting it at =.
     * Entries without a value are skipped through the continue.
     */
    static Bundle parseCookies(List<HttpCookie> cookies) {

        Bundle values = new Bundle();
        for (HttpCookie cookie : cookies) {
            String[] s;
            String key, value;
            try {
                s = cookie.toString().trim().split("=");
                key = s[0];
                value = s[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                continue;
            }
            switch (key) {
                case "NGAUTH2":
                    values.putString("NGAUTH2", value);
                    break;
                case "NGAUTHSSL":
                    values.putString("NGAUTHSSL", value);
                    break;
                case "NGPID2":
                    values.putString("NGPID2", value);
                    break;
                case "PKGID2":
                    values.putString("PKGID2", value);
                    break;
                case "NGN4G":
                    values.putString("NGN4G", value);
                    break;
                default:
                    break;
            }
        }
        return values;
    }

    /**
     * The tag is the class name plus :: and the enclosing method name, while classes whose name
     * starts with jp.co.gooid.sdk get just ::. For example, class com.x.Main gives the tag
     * com.x.Main::: with a trailing space.
     */
    static void LogG(Activity activity, String message) {
        String cName = activity.getClass().getName();
        // A top-level activity class has no enclosing method; its method part stays empty.
        java.lang.reflect.Method method = activity.getClass().getEnclosingMethod();
        String mName = method == null ? "" : method.getName();

        if (cName.startsWith("jp.co.gooid.sdk")) {
            cName = "::";
        } else {
            cName += "::";
        }
        cName += mName + ": ";
        Log.d(cName, message);
    }
}
