// Stand-in for the app's backend of callable functions (a server that can't be had here): each
// operation does its work on the Firestore stand-in. Its private data (codes, purchases, paid
// state, open or closed) lives in the "backend" collection, which the app never reads:
// backend/event<N> {adminPassword, guestPassword, open, paid, coins, download, purchases,
// regenerations, eventTitle, owner}, backend/user<uid> {freeProfile} and backend/counters.
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.LocalStore;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LocalBackend {
    private static final SecureRandom RANDOM = new SecureRandom();

    private LocalBackend() {
    }

    static Object run(String name, Object data) throws FirebaseFunctionsException {
        switch (name) {
            // creating an event and entering it
            case "purchaseProfile":
                return purchaseProfile((Map<String, Object>) data);
            case "login":
                return login(String.valueOf(data));
            case "loginAdmin":
                return loginAdmin(String.valueOf(data));
            // rewards
            case "getCoins":
                return getCoins(data);
            case "dailyCheckIn":
                return dailyCheckIn(data);
            // administration and purchases
            case "getPasswords":
                return getPasswords(data);
            case "openProfile":
                return setOpen(data, true);
            case "closeProfile":
                return setOpen(data, false);
            case "regenerateGuestPassword":
                return regenerateGuestPassword(data);
            case "saveEventTitle":
                return saveEventTitle(data);
            case "getPurchases":
                return getPurchases(data);
            case "addSection":
                return addSection(data);
            case "addFeature":
                return addFeature(data);
            case "redeemCoins":
                return redeemCoins(data);
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null);
        }
    }

    // ---- creating an event and entering it ----

    private static String uid() throws FirebaseFunctionsException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new FirebaseFunctionsException("UNAUTHENTICATED", FirebaseFunctionsException.Code.UNAUTHENTICATED, null);
        }
        return user.getUid();
    }

    /** The private record of the event whose field holds the value, or null. */
    private static String findEvent(String field, String value) {
        LocalStore store = LocalStore.current();
        for (String path : store.list("backend")) {
            Map<String, Object> record = store.read(path);
            if (path.startsWith("backend/event") && value.equals(String.valueOf(record.get(field)))) {
                return path;
            }
        }
        return null;
    }

    /** Eight digits whose last digit is odd for an organizer's code and even for a guest's. */
    private static String newCode(boolean odd) {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 7; i++) code.append(RANDOM.nextInt(10));
            code.append(2 * RANDOM.nextInt(5) + (odd ? 1 : 0));
            if (findEvent("adminPassword", code.toString()) == null && findEvent("guestPassword", code.toString()) == null) {
                return code.toString();
            }
        }
    }

    /**
     * Creates an event from the chosen sections: its menu, default colours and private record.
     * A user gets one free event; a second free one answers an error.
     */
    private static Map<String, Object> purchaseProfile(Map<String, Object> data) throws FirebaseFunctionsException {
        String uid = uid();
        LocalStore store = LocalStore.current();
        Map<String, Object> details = (Map<String, Object>) data.get("details");
        List<Map<String, Object>> purchase = (List<Map<String, Object>>) data.get("purchase");
        if (details == null || purchase == null) {
            throw new FirebaseFunctionsException("INVALID_ARGUMENT", FirebaseFunctionsException.Code.INVALID_ARGUMENT, "details and purchase");
        }
        double paid = Double.parseDouble(String.valueOf(details.get("paid")));
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> user = store.read("backend/user" + uid);
        if (paid == 0 && user != null && user.get("freeProfile") != null) {
            result.put("error", "free");
            return result;
        }

        Map<String, Object> counters = store.read("backend/counters");
        long next = counters == null ? 1001 : ((Number) counters.get("lastEvent")).longValue() + 1;
        Map<String, Object> counter = new HashMap<>();
        counter.put("lastEvent", next);
        store.set("backend/counters", counter, true);
        String eventNumber = next + String.format("%010d", System.currentTimeMillis() / 1000);

        List<Map<String, Object>> sections = new ArrayList<>();
        List<Object> purchases = new ArrayList<>();
        Set<String> download = new LinkedHashSet<>();
        download.add("design");
        for (Map<String, Object> item : purchase) {
            purchases.add(item.get("purchaseId"));
            if (item.get("download") != null && !"nothing".equals(item.get("download"))) {
                download.add(String.valueOf(item.get("download")));
            }
            if (Boolean.parseBoolean(String.valueOf(item.get("isSection")))) {
                sections.add(item);
            }
        }

        Map<String, Object> countdown = new HashMap<>();
        countdown.put("status", "hidden");
        countdown.put("day", "");
        countdown.put("date", "");
        countdown.put("position", "over");
        Map<String, Object> menu = new HashMap<>();
        menu.put("position", "standard");
        menu.put("countdown", countdown);
        menu.put("sections", sections);
        store.set("events/event" + eventNumber + "/design/menu", menu, false);
        Map<String, Object> colors = new HashMap<>();
        colors.put("menu", color(1, 1, 1, 0.76, 0.09, 0.36));
        colors.put("navbar", color(0.94, 0.62, 0.69, 1, 1, 1));
        colors.put("general", color(0.56, 0.14, 0.31, 1, 1, 1));
        store.set("events/event" + eventNumber + "/design/colors", colors, false);

        Map<String, Object> record = new HashMap<>();
        record.put("adminPassword", newCode(true));
        record.put("guestPassword", newCode(false));
        record.put("open", true);
        record.put("paid", paid);
        record.put("coins", 0);
        record.put("download", String.join(",", download));
        record.put("purchases", purchases);
        record.put("regenerations", 0);
        record.put("eventTitle", "");
        record.put("owner", uid);
        record.put("create", details.get("create") == null ? "event" : details.get("create"));
        store.set("backend/event" + eventNumber, record, false);
        if (paid == 0) {
            Map<String, Object> free = new HashMap<>();
            free.put("freeProfile", eventNumber);
            store.set("backend/user" + uid, free, true);
        }

        result.put("eventNumber", eventNumber);
        result.put("adminPassword", record.get("adminPassword"));
        result.put("guestPassword", record.get("guestPassword"));
        return result;
    }

    private static Map<String, Object> color(double backgroundRed, double backgroundGreen, double backgroundBlue,
                                             double textRed, double textGreen, double textBlue) {
        Map<String, Object> color = new LinkedHashMap<>();
        color.put("backgroundColorRed", backgroundRed);
        color.put("backgroundColorGreen", backgroundGreen);
        color.put("backgroundColorBlue", backgroundBlue);
        color.put("textColorRed", textRed);
        color.put("textColorGreen", textGreen);
        color.put("textColorBlue", textBlue);
        return color;
    }

    private static Map<String, Object> entry(String path, int userId) {
        Map<String, Object> record = LocalStore.current().read(path);
        Map<String, Object> result = new HashMap<>();
        result.put("eventNumber", path.substring("backend/event".length()));
        result.put("userId", userId);
        result.put("download", record.get("download"));
        result.put("paid", record.get("paid"));
        return result;
    }

    private static Map<String, Object> state(String profileState) {
        Map<String, Object> result = new HashMap<>();
        result.put("profileState", profileState);
        return result;
    }

    /** A guest's code: the event to download, or "wrong", or "closed" while the event is closed. */
    private static Map<String, Object> login(String code) {
        String path = findEvent("guestPassword", code);
        if (path == null) return state("wrong");
        if (!Boolean.TRUE.equals(LocalStore.current().read(path).get("open"))) return state("closed");
        return entry(path, 1);
    }

    /** "code;:;title": the organizer enters when both match the event. */
    private static Map<String, Object> loginAdmin(String codeAndTitle) {
        String[] parts = codeAndTitle.split(";:;", 2);
        String path = findEvent("adminPassword", parts[0]);
        if (path == null) return state("wrong");
        String title = String.valueOf(LocalStore.current().read(path).get("eventTitle"));
        if (title.trim().isEmpty() || "null".equals(title)) return state("eventTitle null");
        if (parts.length < 2 || !title.trim().equalsIgnoreCase(parts[1].trim())) return state("eventTitle wrong");
        Map<String, Object> result = entry(path, 2);
        result.put("eventTitle", title);
        return result;
    }

    // ---- rewards. An event's coins and its last check-in day (yyyy-MM-dd, in the
    // organizer's time zone) are kept in backend/event<N> {coins, checkedIn}. ----

    /** {coins, checkedIn} of the event named by the data (its number). */
    private static Map<String, Object> getCoins(Object data) throws FirebaseFunctionsException {
        Map<String, Object> rewards = rewardsOf(eventNumber(data));
        Map<String, Object> result = new HashMap<>();
        result.put("coins", rewards.get("coins"));
        result.put("checkedIn", rewards.get("checkedIn"));
        return result;
    }

    /**
     * Adds the check-in coins once a day: {eventNumber, coins, timezone} gives the new {coins,
     * checkedIn}, or {error: "already"} when the event has checked in today.
     */
    private static Map<String, Object> dailyCheckIn(Object data) throws FirebaseFunctionsException {
        if (!(data instanceof Map) || !(((Map<?, ?>) data).get("coins") instanceof Number)) {
            throw new FirebaseFunctionsException("coins", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null);
        }
        Map<?, ?> request = (Map<?, ?>) data;
        String eventNumber = eventNumber(request.get("eventNumber"));
        ZoneId zone;
        try {
            zone = ZoneId.of(String.valueOf(request.get("timezone")));
        } catch (Exception e) {
            throw new FirebaseFunctionsException("timezone", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null);
        }
        String today = LocalDate.now(zone).toString();
        Map<String, Object> rewards = rewardsOf(eventNumber);
        Map<String, Object> result = new HashMap<>();
        if (today.equals(rewards.get("checkedIn"))) {
            result.put("error", "already");
            return result;
        }
        long coins = ((Number) rewards.get("coins")).longValue() + ((Number) request.get("coins")).longValue();
        Map<String, Object> update = new HashMap<>();
        update.put("coins", coins);
        update.put("checkedIn", today);
        LocalStore.current().set("backend/event" + eventNumber, update, true);
        result.put("coins", coins);
        result.put("checkedIn", today);
        return result;
    }

    private static String eventNumber(Object data) throws FirebaseFunctionsException {
        if (data == null || String.valueOf(data).isEmpty()) {
            throw new FirebaseFunctionsException("eventNumber", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null);
        }
        return String.valueOf(data);
    }

    /** backend/event<N>'s coins (0 when none yet) and checkedIn (null when never). */
    private static Map<String, Object> rewardsOf(String eventNumber) {
        Map<String, Object> stored = LocalStore.current().read("backend/event" + eventNumber);
        Map<String, Object> rewards = new HashMap<>();
        rewards.put("coins", stored != null && stored.get("coins") instanceof Number ? stored.get("coins") : 0L);
        rewards.put("checkedIn", stored == null ? null : stored.get("checkedIn"));
        return rewards;
    }

    // ---- administration and purchases, on the event's private record backend/event<N>
    // {adminPassword, guestPassword, open, paid, coins, download, purchases, regenerations,
    // eventTitle} ----

    /** The path of the private record of the event named by the data (its number). */
    private static String recordPath(Object eventNumber) throws FirebaseFunctionsException {
        String path = "backend/event" + eventNumber;
        if (eventNumber == null || String.valueOf(eventNumber).isEmpty() || LocalStore.current().read(path) == null) {
            throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, "event " + eventNumber);
        }
        return path;
    }

    private static Map<String, Object> request(Object data) throws FirebaseFunctionsException {
        if (!(data instanceof Map)) {
            throw new FirebaseFunctionsException("INVALID_ARGUMENT", FirebaseFunctionsException.Code.INVALID_ARGUMENT, data);
        }
        return (Map<String, Object>) data;
    }

    private static long number(Object value) {
        return value instanceof Number ? Math.round(((Number) value).doubleValue()) : 0;
    }

    /** Both codes, whether guests may enter ("opened" or "closed") and the title once saved. */
    private static Map<String, Object> getPasswords(Object eventNumber) throws FirebaseFunctionsException {
        Map<String, Object> record = LocalStore.current().read(recordPath(eventNumber));
        Map<String, Object> result = new HashMap<>();
        result.put("adminPassword", record.get("adminPassword"));
        result.put("guestPassword", record.get("guestPassword"));
        result.put("profileState", Boolean.FALSE.equals(record.get("open")) ? "closed" : "opened");
        if (record.get("eventTitle") != null && !String.valueOf(record.get("eventTitle")).isEmpty()) {
            result.put("eventTitle", record.get("eventTitle"));
        }
        return result;
    }

    /** Opens or closes the event to guest codes. */
    private static Map<String, Object> setOpen(Object eventNumber, boolean open) throws FirebaseFunctionsException {
        Map<String, Object> change = new HashMap<>();
        change.put("open", open);
        LocalStore.current().update(recordPath(eventNumber), change);
        Map<String, Object> result = new HashMap<>();
        result.put("profileState", open ? "opened" : "closed");
        return result;
    }

    /** A new guest code, free once; after that the answer is {error: "purchase"}. */
    private static Map<String, Object> regenerateGuestPassword(Object eventNumber) throws FirebaseFunctionsException {
        String path = recordPath(eventNumber);
        Map<String, Object> record = LocalStore.current().read(path);
        Map<String, Object> result = new HashMap<>();
        if (number(record.get("regenerations")) >= 1) {
            result.put("error", "purchase");
            return result;
        }
        String code = newCode(false);
        Map<String, Object> change = new HashMap<>();
        change.put("guestPassword", code);
        change.put("regenerations", number(record.get("regenerations")) + 1);
        LocalStore.current().update(path, change);
        result.put("guestPassword", code);
        return result;
    }

    /** "N;:;title": the title (5 to 15 characters) that the organizer enters with the admin code. */
    private static Map<String, Object> saveEventTitle(Object data) throws FirebaseFunctionsException {
        String[] parts = String.valueOf(data).split(";:;", 2);
        String path = recordPath(parts[0]);
        Map<String, Object> result = new HashMap<>();
        String title = parts.length < 2 ? "" : parts[1].trim();
        if (title.length() < 5 || title.length() > 15) {
            result.put("error", "length");
            return result;
        }
        Map<String, Object> change = new HashMap<>();
        change.put("eventTitle", title);
        LocalStore.current().update(path, change);
        result.put("eventTitle", title);
        return result;
    }

    /**
     * What the event owns: its collections and purchase ids as one comma list, what was paid
     * ("free" when nothing) and its coins.
     */
    private static Map<String, Object> getPurchases(Object eventNumber) throws FirebaseFunctionsException {
        Map<String, Object> record = LocalStore.current().read(recordPath(eventNumber));
        Set<String> owned = new LinkedHashSet<>();
        for (String name : String.valueOf(record.get("download")).split(",")) {
            if (!name.trim().isEmpty() && !"null".equals(name)) owned.add(name.trim());
        }
        if (record.get("purchases") instanceof List) {
            for (Object id : (List<?>) record.get("purchases")) owned.add(String.valueOf(id));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("download", String.join(",", owned));
        double paid = record.get("paid") instanceof Number ? ((Number) record.get("paid")).doubleValue() : 0;
        result.put("paid", paid > 0 ? paid : "free");
        result.put("coins", number(record.get("coins")));
        return result;
    }

    /**
     * Records a purchase: its id joins the event's purchases, its collection (unless "nothing")
     * the download list, and a price paid in money (not coins) the paid total.
     */
    private static void recordPurchase(String path, Map<String, Object> item) {
        Map<String, Object> record = LocalStore.current().read(path);
        List<Object> purchases = record.get("purchases") instanceof List ? new ArrayList<>((List<?>) record.get("purchases")) : new ArrayList<>();
        if (!purchases.contains(item.get("purchaseId"))) purchases.add(item.get("purchaseId"));
        Set<String> download = new LinkedHashSet<>();
        for (String name : String.valueOf(record.get("download")).split(",")) {
            if (!name.trim().isEmpty() && !"null".equals(name)) download.add(name.trim());
        }
        if (item.get("download") != null && !"nothing".equals(item.get("download"))) download.add(String.valueOf(item.get("download")));
        Map<String, Object> change = new HashMap<>();
        change.put("purchases", purchases);
        change.put("download", String.join(",", download));
        if (number(item.get("coinsPrice")) == 0 && item.get("price") instanceof Number) {
            double paid = record.get("paid") instanceof Number ? ((Number) record.get("paid")).doubleValue() : 0;
            change.put("paid", paid + ((Number) item.get("price")).doubleValue());
        }
        LocalStore.current().update(path, change);
    }

    /**
     * Adds a bought section to the event: to its menu (design/menu "sections", with the number
     * sent: 200 keeps it hidden until the organizer places it) and to what it owns.
     */
    private static Map<String, Object> addSection(Object data) throws FirebaseFunctionsException {
        Map<String, Object> item = request(data);
        String path = recordPath(item.get("eventNumber"));
        Map<String, Object> record = LocalStore.current().read(path);
        Map<String, Object> result = new HashMap<>();
        if (record.get("purchases") instanceof List && ((List<?>) record.get("purchases")).contains(item.get("purchaseId"))) {
            result.put("error", "already");
            return result;
        }
        Map<String, Object> section = new LinkedHashMap<>();
        for (String key : new String[]{"titleEs", "titleEn", "titlePt", "storyboard", "storyboardId", "download",
                "isSection", "icon", "purchaseId", "title", "number"}) {
            section.put(key, item.get(key));
        }
        String menuPath = "events/event" + item.get("eventNumber") + "/design/menu";
        Map<String, Object> menu = LocalStore.current().read(menuPath);
        List<Object> sections = menu != null && menu.get("sections") instanceof List ? new ArrayList<>((List<?>) menu.get("sections")) : new ArrayList<>();
        sections.add(section);
        Map<String, Object> change = new HashMap<>();
        change.put("sections", sections);
        LocalStore.current().set(menuPath, change, true);
        recordPurchase(path, item);
        result.put("purchaseId", item.get("purchaseId"));
        return result;
    }

    /** Records a bought feature (a background, an administration item) by its purchase id. */
    private static Map<String, Object> addFeature(Object data) throws FirebaseFunctionsException {
        Map<String, Object> item = request(data);
        recordPurchase(recordPath(item.get("eventNumber")), item);
        Map<String, Object> result = new HashMap<>();
        result.put("purchaseId", item.get("purchaseId"));
        return result;
    }

    /** Spends the event's coins, or answers {error: "not enough", coins} when it has too few. */
    private static Map<String, Object> redeemCoins(Object data) throws FirebaseFunctionsException {
        Map<String, Object> request = request(data);
        String path = recordPath(request.get("eventNumber"));
        Map<String, Object> record = LocalStore.current().read(path);
        long coins = number(record.get("coins"));
        long price = number(request.get("coins"));
        Map<String, Object> result = new HashMap<>();
        if (price <= 0 || price > coins) {
            result.put("error", price <= 0 ? "price" : "not enough");
            result.put("coins", coins);
            return result;
        }
        Map<String, Object> change = new HashMap<>();
        change.put("coins", coins - price);
        LocalStore.current().update(path, change);
        result.put("coins", coins - price);
        if (record.get("checkedIn") != null) result.put("checkedIn", record.get("checkedIn"));
        return result;
    }
}
