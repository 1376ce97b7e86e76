/*
 * Holds the UUID strings of one service and eight characteristics, and maps each characteristic
 * UUID to a readable label. The static block fills the map once, when the class loads. lookup
 * returns the label for a UUID, or the caller's default when the UUID is not a key.
 */
package jp.ne.gallenor.got.bluetooth;

import java.util.HashMap;

public class SampleGattAttributes {
    /**
     * Keys are exact UUID strings, so matching is case-sensitive and works only for the lowercase
     * forms below. The service UUID is not a key.
     */
    private static HashMap<String, String> attributes = new HashMap();
    /**
     * These fields are public and not final. Reassigning one after class load does not change the
     * map keys that the static block stored.
     */
    public static String CLIENT_SERVICE = "5b9face6-f758-4c1c-81ce-31f4089d9716";
    public static String REQUEST_START = "b1af41c8-3b8b-4787-a900-be084b88998c";
    public static String REQUEST_DATA = "af98a91b-32d6-4b05-9e90-43037294ef26";
    public static String DATA_CONFIRM = "b19af98b-6d23-50b4-09e9-dfea37294ef2";
    public static String REQUEST_END = "528716d5-99dc-44e9-9edb-4092bfc9b183";
    public static String RESPONSE_START = "75b25d0a-546b-a9e4-fa89-39305ced9628";
    public static String RESPONSE_DATA = "a0d52b37-b645-4e9a-98af-5ced96280393";
    public static String RESPONSE_END = "5d615287-cd99-44e9-9edb-381b4092bfc9";
    public static String RESPONSE_CONFIRM = "983b59d7-4c81-4933-98d8-0903c5dfd1a8";

    static {
        attributes.put(REQUEST_START, "REQUEST_START");
        attributes.put(REQUEST_DATA, "REQUEST_DATA");
        attributes.put(DATA_CONFIRM, "DATA_CONFIRM");
        attributes.put(REQUEST_END, "REQUEST_END");
        attributes.put(RESPONSE_START, "RESPONSE_START");
        attributes.put(RESPONSE_DATA, "RESPONSE_DATA");
        attributes.put(RESPONSE_CONFIRM, "RESPONSE_CONFIRM");
        attributes.put(RESPONSE_END, "RESPONSE_END");
    }

    /**
     * For example, lookup(REQUEST_DATA, "x") gives "REQUEST_DATA", while an unknown UUID gives
     * "x".
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
