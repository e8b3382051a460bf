/*
 * Holds the fixed list of app sections, each an id with a display label, filled once by a static
 * initialiser. ITEMS keeps the sections in the order they are added, and ITEM_MAP finds the same
 * objects by id. addItem updates both so they stay in step.
 */
package eu.torrivan.annalisaremote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyContent {

    /**
     * An array of items.
     */
    public static List<MyItem> ITEMS = new ArrayList<MyItem>(16);

    /**
     * A map of items, by ID.
     */
    public static Map<String, MyItem> ITEM_MAP = new HashMap<String, MyItem>(16);

    static {
        addItem(new MyItem("status", "MADI Status"));
        addItem(new MyItem("levels", "Levels"));
        addItem(new MyItem("bitscope", "BitScope"));
        addItem(new MyItem("madi", "MADI Config"));
        addItem(new MyItem("routing", "Routing"));
        addItem(new MyItem("gains", "Gains"));
        addItem(new MyItem("presets", "Presets"));
        addItem(new MyItem("channelstatus", "Channel Status"));
        addItem(new MyItem("sfp", "SFP"));
        addItem(new MyItem("about", "About"));
    }

    private static void addItem(MyItem item) {
        ITEMS.add(item);
        // A repeated id would replace the map entry while the list kept both items.
        ITEM_MAP.put(item.id, item);
    }

    /**
     * An item representing a piece of content.
     */
    public static class MyItem {
        public String id;
        public String content;

        public MyItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            // The label is the string form, so anything that shows items through toString displays
            // the content text.
            return content;
        }
    }
}
