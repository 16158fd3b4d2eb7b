package com.pelvalia.gallerylib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple in-memory list of gallery items.
 */
public class GalleryList {

    /**
     * All added items, in insertion order.
     */
    public static final List<GalleryListItem> ITEMS = new ArrayList<GalleryListItem>();

    /**
     * A map of the items, by ID.
     */
    public static final Map<String, GalleryListItem> ITEM_MAP = new HashMap<String, GalleryListItem>();

    /**
     * Adds to both collections. A repeated id replaces the map entry but leaves both items in
     * ITEMS, so the two can disagree in size.
     */
    public static void addItem(GalleryListItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    /**
     * An item representing a piece of content.
     */
    public static class GalleryListItem {
        public final String id;
        public final String content;

        public GalleryListItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            // List widgets that render items as text show the content, not the id.
            return content;
        }
    }
}
