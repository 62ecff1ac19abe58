// Stand-in for the app's backend of callable functions (a server that can't be had here): each
// operation does its work on the Firestore stand-in. Its private data (codes, purchases, paid
// state, open or closed) lives in the "backend" collection, which the app never reads.
package com.google.firebase.functions;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.firestore.SetOptions;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

final class LocalBackend {
    private LocalBackend() {
    }

    static Object run(String name, Object data) throws FirebaseFunctionsException {
        switch (name) {
            // issue 5: rewards
            case "getCoins":
                return getCoins(data);
            case "dailyCheckIn":
                return dailyCheckIn(data);
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null);
        }
    }

    // ---- issue 5: rewards. An event's coins and its last check-in day (yyyy-MM-dd, in the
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
        FirebaseFirestore.getInstance().document("backend/event" + eventNumber).set(update, SetOptions.merge());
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
        Map<String, Object> stored = LocalStore.read("backend/event" + eventNumber);
        Map<String, Object> rewards = new HashMap<>();
        rewards.put("coins", stored != null && stored.get("coins") instanceof Number ? stored.get("coins") : 0L);
        rewards.put("checkedIn", stored == null ? null : stored.get("checkedIn"));
        return rewards;
    }
}
