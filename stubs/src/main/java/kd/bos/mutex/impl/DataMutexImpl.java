// Stand-in for the Kingdee Cosmic platform (kd.bos): in-memory data locks, keyed by lock group, entity and object id.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;

public class DataMutexImpl {
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    private static String key(String groupId, String entityNumber, String objectId) {
        return groupId + "|" + entityNumber + "|" + objectId;
    }

    /** The lock's info (userid, opkey) or null when the object is not locked. */
    public Map<String, String> getLockInfo(String objectId, String groupId, String entityNumber) {
        synchronized (LOCKS) {
            Map<String, String> info = LOCKS.get(key(groupId, entityNumber, objectId));
            return info == null ? null : new HashMap<>(info);
        }
    }

    /** Stand-in only: takes the lock for the user; true if it was free or already the user's. */
    public static boolean lock(String groupId, String entityNumber, String objectId, String opKey, String userId) {
        synchronized (LOCKS) {
            Map<String, String> info = LOCKS.get(key(groupId, entityNumber, objectId));
            if (info != null && !info.get("userid").equals(userId)) {
                return false;
            }
            info = new HashMap<>();
            info.put("userid", userId);
            info.put("opkey", opKey);
            LOCKS.put(key(groupId, entityNumber, objectId), info);
            return true;
        }
    }

    /** Stand-in only: drops the lock; true if there was one. */
    public static boolean unlock(String groupId, String entityNumber, String objectId) {
        synchronized (LOCKS) {
            return LOCKS.remove(key(groupId, entityNumber, objectId)) != null;
        }
    }
}
