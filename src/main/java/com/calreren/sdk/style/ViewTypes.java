/*
 * Maps lowercase component type names to integer ids in one shared static map; initTypeIds must
 * run before getTypeId, which returns 0 for every name while the map is empty.
 */
package com.calreren.sdk.style;

import com.calreren.sdk.media.StringUtils;

import java.util.HashMap;
import java.util.Map;

public final class ViewTypes {
    private static Map<String, Integer> typeIds = new HashMap<String, Integer>();

    /**
     * Lowercases the name, so lookups ignore case; an empty or unknown name gives 0, which is also
     * the id of box.
     */
    public static int getTypeId(String typeName) {
        int result = 0;
        if (StringUtils.isNotEmpty(typeName)) {
            Integer id = typeIds.get(typeName.toLowerCase());
            result = id == null ? 0 : id.intValue();
        }
        return result;
    }

    public static void initTypeIds() {
        // Keys are stored lowercased, so hiddenField is kept as hiddenfield; calling this again
        // overwrites the same entries.
        typeIds.put("annulus".toLowerCase(), 1);
        typeIds.put("box".toLowerCase(), 0);
        typeIds.put("environment", 2);
        typeIds.put("gradient".toLowerCase(), 3);
        typeIds.put("hiddenField".toLowerCase(), 4);
        typeIds.put("image".toLowerCase(), 5);
        typeIds.put("pull".toLowerCase(), 6);
        typeIds.put("replicator".toLowerCase(), 7);
        typeIds.put("shake".toLowerCase(), 8);
        typeIds.put("submitButton".toLowerCase(), 9);
        typeIds.put("swipe".toLowerCase(), 10);
        typeIds.put("text".toLowerCase(), 11);
        typeIds.put("textarea".toLowerCase(), 13);
        typeIds.put("textfield".toLowerCase(), 12);
        typeIds.put("timer".toLowerCase(), 14);
        typeIds.put("webview".toLowerCase(), 15);
    }

    /**
     * True only for ids 12 and 13, the textfield and textarea entries.
     */
    public static boolean isTextType(int componentId) {
        return componentId == 12 || componentId == 13;
    }
}
