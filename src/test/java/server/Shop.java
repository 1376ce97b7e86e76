package server;

/**
 * Test code only: the user pays at the shop (a purchase page, or a Shopify subscription), which the
 * billing stand-in never records as paid by itself.
 */
public final class Shop {
    private Shop() {
    }

    /** A purchase page the user paid (kind "light" or "tag", key its serial or imei); returns its gds_id. */
    public static String paidPurchase(StandinServer server, String gooid, String kind, String key) {
        synchronized (server.s) {
            State.Purchase p = server.s.offer(server.user(server.account(gooid)), kind, key);
            p.state = 1;
            p.paidAt = server.s.now();
            return p.id;
        }
    }

    /** A Shopify subscription of the user (registered) for a light serial or a tag imei. */
    public static void shopifyContract(StandinServer server, String gooid, String serialOrImei, String applicationId) {
        synchronized (server.s) {
            State.Contract c = new State.Contract();
            c.user = server.user(server.account(gooid));
            c.key = serialOrImei;
            c.gps = server.s.tags.containsKey(serialOrImei);
            c.applicationId = applicationId;
            c.startAt = server.s.now();
            server.s.contracts.add(c);
        }
    }

    /**
     * A catalogue light (added here) registered in the user's group as the registration leaves it
     * (icon 1, alerts at 8 and after 3 hours); bought: its purchase page was paid first, so it has
     * a right and an end date a year on.
     */
    public static void registerLight(StandinServer server, String gooid, String code, String serial, String roomName,
                                     boolean bought) {
        server.addLight(code, serial, bought, false);
        if (bought) paidPurchase(server, gooid, "light", serial);
        server.registerLight(gooid, serial, "1", roomName, 8, 3);
    }
}
