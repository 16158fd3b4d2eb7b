/*
 * Shows a level menu first, then opens a MatchGameFragment sized by the level picked from that
 * menu.
 */
package com.pelvalia.gameslib.matchgame.ui;

import com.pelvalia.gameslib.common.GameActivity;
import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.NavMenuItem;

public class MatchGameActivity
    extends GameActivity
    implements NavMenuFragment.OnNavMenuItemSelectedListener {

    /**
     * Each level is a count of suits. With two cards per suit, beginner, intermediate and advanced
     * deal 12, 16 and 20 cards.
     */
    public static final int BEGINNER = 6;
    public static final int INTERMEDIATE = 8;
    public static final int ADVANCED = 10;

    private static final String MEMORY_MATCH_LEVEL_MENU_KEY = "MemoryMatchMenu";

    @Override
    protected void showFirstFragment() {
        // The menu header image comes from a learnAndEarnMemoryMatch module setting read through
        // MobileAppRepository.
        Asset menuHeaderAsset = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("learnAndEarnMemoryMatch").getSetting("memory_match_menu_screen_header_asset").Asset;
        NavMenuFragment frag = NavMenuFragment.newInstance("menu-type-nav-menu", MEMORY_MATCH_LEVEL_MENU_KEY, null, menuHeaderAsset);
        switchFragment(frag, "MatchGameLevelSelect");
    }

    @Override
    public void onNavMenuItemSelected(String menuType, String navMenuKey, NavMenuItem item) {
        // The superclass handler runs first, for every item.
        super.onNavMenuItemSelected(menuType, navMenuKey, item);

        // Items are told apart by LinkURL. Any other link opens no game here.
        switch(item.LinkURL) {
            case "learnAndEarn:memoryMatch:intermediate":
                showMatchGameFragment(INTERMEDIATE);
                break;
            case "learnAndEarn:memoryMatch:advanced":
                showMatchGameFragment(ADVANCED);
                break;
            case "learnAndEarn:memoryMatch:beginner":
                showMatchGameFragment(BEGINNER);
                break;
            default:
                break;
        }
    }

    private void showMatchGameFragment(int numberOfSuits) {
        MatchGameFragment gameFragment = MatchGameFragment.newInstance(numberOfSuits);
        switchFragment(gameFragment, "MatchGameFragment");
    }
}
