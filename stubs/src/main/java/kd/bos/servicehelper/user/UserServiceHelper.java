// Stand-in for the host platform: users, kept in the store under entity bos_user (id, name, mainjob).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * User lookups by id.
 */
public class UserServiceHelper {

    /**
     * One map per found user, with keys "id" (Long) and "name".
     */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> infos = new ArrayList<>(16);
        for (DynamicObject user : queryUsers(userIds, "id, name")) {
            Map<String, Object> info = new LinkedHashMap<>(4);
            info.put("id", user.getLong("id"));
            info.put("name", user.getString("name"));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Main job of each found user.
     */
    public static Map<Long, String> getUserMainJob(List<Long> userIds) {
        Map<Long, String> jobs = new HashMap<>(16);
        for (DynamicObject user : queryUsers(userIds, "id, mainjob")) {
            jobs.put(user.getLong("id"), user.getString("mainjob"));
        }
        return jobs;
    }

    private static List<DynamicObject> queryUsers(List<Long> userIds, String fields) {
        List<DynamicObject> users = new ArrayList<>(16);
        if (userIds == null || userIds.isEmpty()) {
            return users;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_user", fields,
                new QFilter[]{new QFilter("id", "in", userIds)});
        for (DynamicObject row : rows) {
            users.add(row);
        }
        return users;
    }
}
