package com.pelvalia.gameslib.coloring;

import com.pelvalia.gameslib.common.GameActivity;

/**
 * ColoringActivity class
 * This is a wrapper for the fragments presented in the Coloring game play experience.
 */
public class ColoringActivity extends GameActivity {

    /**
     * Sets up and loads the initial Fragment Experience
     */
    @Override
    protected void showFirstFragment() {
        // *** Coloring Book Overlay Selector Screen ***
        ColoringOverlaySelectorFragment frag = ColoringOverlaySelectorFragment.newInstance();
        // The tag matches the one ColoringShareFragment uses when returning to this selector from
        // its start-again button.
        switchFragment(frag, "ColoringOverlaySelector");
    }
}
