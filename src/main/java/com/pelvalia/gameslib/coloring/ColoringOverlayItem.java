package com.pelvalia.gameslib.coloring;

/**
 * ColoringOverlayItem class
 * Supporting class used when storing the data for the ColoringBook filtering mechanism
 */
public class ColoringOverlayItem {
    /**
     * Subscript ID of the list entry
     */
    public final String id;

    /**
     * Coloring Book Overlay File Name
     */
    public final String filename;

    /**
     * Constructor
     * @param id          ID of ColoringBook overlay in the list
     * @param overlayFile imagery filename of ColoringBook overlay
     */
    public ColoringOverlayItem(String id, String overlayFile) {
        // The selector sets the id to the list size before adding, so overlays get "0", "1", "2"
        // in arrival order.
        this.id = id;
        this.filename = overlayFile;
    }
}
