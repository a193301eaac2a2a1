// Stand-in for the host platform's database: the rows of each entity, read from a JSON data file.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public final class DataStore {
    private static JSONObject data = new JSONObject();

    private DataStore() {
    }

    public static void load(Path file) throws IOException {
        data = JSON.parseObject(Files.readString(file));
    }

    public static JSONObject section(String name) {
        return data.getJSONObject(name);
    }

    /** The entity's rows; an unknown entity throws. */
    public static List<DynamicObject> rows(String entityName) {
        return entity(entityName).stream().map(row -> new DynamicObject((Map<String, Object>) row)).collect(Collectors.toList());
    }

    /** Every field name that the entity's rows hold. */
    public static Set<String> propertyNames(String entityName) {
        Set<String> names = new LinkedHashSet<>();
        entity(entityName).forEach(row -> names.addAll(((Map<String, Object>) row).keySet()));
        return names;
    }

    private static JSONArray entity(String entityName) {
        JSONArray rows = data.getJSONArray(entityName);
        if (rows == null) {
            throw new KDException("Unknown entity " + entityName);
        }
        return rows;
    }
}
