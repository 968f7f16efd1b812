// Stand-in for the app's REST backend (test and local runs only): the in-memory state it keeps.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

final class Store {

    static final class User {
        int id;
        String phone, email, password, nickName, avatarUrl, unionId, regId;
        int gender;
        LocalDateTime lastSeen;
    }

    static final class Device {
        String mac;
        int userId, productId, weight;
        String remarkName;
    }

    /** One uploaded bra frame: time, battery and the 30 temperatures as sent. */
    static final class Frame {
        String mac, battery, temps;
        LocalDateTime time;
        float[] values;
    }

    /** What a user recorded for one day of the cycle calendar. */
    static final class Day {
        Double temperature, weight;
        String memo, ovuWay;
        boolean period, ovulation;
        final TreeSet<Integer> symptoms = new TreeSet<>();
    }

    /** A timer rule; the field names are the JSON keys the app sends and reads. */
    static final class Rule {
        int tableid, hour, minute, workHours, vibrationMode, gearVibration;
        String ruleName, deviceName, macAddress, repetition;
        boolean isOpen;
        transient int userId;
    }

    static final class Message {
        int id, userId;
        String title, text, insertDate, mac;
        boolean read;
    }

    final JsonObject seed;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** Last one-time code sent to each phone or e-mail. */
    final Map<String, String> codes = new HashMap<>();
    /** Bound devices by upper-case MAC. */
    final Map<String, Device> devices = new LinkedHashMap<>();
    /** Firmware version (tableId) each MAC reported after an update. */
    final Map<String, Integer> firmwareByMac = new HashMap<>();
    final Map<Integer, List<Frame>> frames = new HashMap<>();
    final Map<Integer, TreeMap<LocalDate, Day>> days = new HashMap<>();
    final Map<Integer, Rule> rules = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    int nextId = 1;

    Store(JsonObject seed) {
        this.seed = seed;
    }

    User userBy(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (User u : users.values()) {
            String v = field.equals("phone") ? u.phone : field.equals("email") ? u.email : u.unionId;
            if (value.equalsIgnoreCase(v)) return u;
        }
        return null;
    }

    List<Frame> frames(User u) {
        return frames.computeIfAbsent(u.id, k -> new ArrayList<>());
    }

    TreeMap<LocalDate, Day> days(User u) {
        return days.computeIfAbsent(u.id, k -> new TreeMap<>());
    }

    JsonArray list(String key) {
        return seed.getAsJsonArray(key);
    }

    JsonObject find(String key, int tableId) {
        for (JsonElement e : list(key)) {
            if (e.getAsJsonObject().get("tableId").getAsInt() == tableId) return e.getAsJsonObject();
        }
        return null;
    }
}
