package com.pelvalia.commonlib.settings.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for providing sample content for user interfaces.
 */
public class DummyContent {

    /**
     * An array of sample (dummy) items.
     */
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    /**
     * A map of sample (dummy) items, by ID.
     */
    public static final Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

    static {
        // Add some sample items.
        addItem(new DummyItem("1", "Camera Access", "Allow access to take photos with your camera."));
        addItem(new DummyItem("2", "Camera Roll", "Allow access to save photos into your camera roll."));
        addItem(new DummyItem("3", "Push Notifications", "Allow access to receive exclusive Deals and Offers as well as 'Space Fleet' info while at the show."));
        addItem(new DummyItem("4", "Geolocation Services", "Allow access to you location to unlock exclusive content in your area and at the show."));
        addItem(new DummyItem("5", "Microphone", "Allow access to your microphone to unlock exclusive content at the show."));
    }

    /**
     * Keeps the list and the map in step. The list holds items in insertion order; a repeated id
     * replaces the map entry but leaves both items in the list.
     */
    private static void addItem(DummyItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    /**
     * A dummy item representing a piece of content.
     */
    public static class DummyItem {
        public final String id;
        public final String content;
        public final String details;

        public DummyItem(String id, String content, String details) {
            this.id = id;
            this.content = content;
            this.details = details;
        }

        /**
         * Returns only the content text, so anything that lists items by toString shows the title,
         * not the description.
         */
        @Override
        public String toString() {
            return content;
        }
    }
}
