/*
 * Turns the note list into JSON with one shared Gson and back again; the TypeToken keeps the
 * element type so parsing yields ItemBean objects.
 */
package lib.common.base.storage;

import com.galrovel.hnjc.bean.ItemBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Converts the stored note list to and from JSON.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(List<ItemBean> items) {
        return GSON.toJson(items);
    }

    public static List<ItemBean> parseItemList(String json) {
        return GSON.fromJson(json, new TypeToken<List<ItemBean>>() { }.getType());
    }
}
