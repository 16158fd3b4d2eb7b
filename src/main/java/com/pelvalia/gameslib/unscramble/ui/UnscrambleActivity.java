/*
 * Hosts the unscrambler. It first shows a navigation menu of levels, whose header asset comes from
 * the learnAndEarnUnscrambler module config. When a menu item is chosen, it shows an
 * UnscrambleFragment at the difficulty named by the item's link URL. Both screens go through the
 * inherited switchFragment.
 */
package com.pelvalia.gameslib.unscramble.ui;

import android.content.Intent;

import com.pelvalia.gameslib.common.GameActivity;
import com.pelvalia.gameslib.unscramble.model.UnscrambleGame;
import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.NavMenuItem;

public class UnscrambleActivity extends GameActivity implements NavMenuFragment.OnNavMenuItemSelectedListener {

    private static final String UNSCRAMBLER_LEVEL_MENU_KEY = "UnscramblerMenu";

    @Override
    protected void showFirstFragment() {

        Asset menuHeaderAsset = MobileAppRepository.getMobileApp()
                .getModuleConfigOrDefault("learnAndEarnUnscrambler").
                        getSetting("unscrambler_menu_screen_header_asset").Asset;

        NavMenuFragment frag = NavMenuFragment.newInstance(
                "menu-type-nav-menu", UNSCRAMBLER_LEVEL_MENU_KEY, null, menuHeaderAsset);
        switchFragment(frag, "CircusPuzzleLevelSelect");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNavMenuItemSelected(String menuType, String navMenuKey, NavMenuItem item) {
        super.onNavMenuItemSelected(menuType, navMenuKey, item);

        // Only these three link URLs open a game; any other item gets just the superclass
        // handling.
        switch (item.LinkURL) {
            case "learnAndEarn:unscrambler:intermediate":
                showGameFragment(UnscrambleGame.UnscrambleDifficulty.INTERMEDIATE);
                break;
            case "learnAndEarn:unscrambler:advanced":
                showGameFragment(UnscrambleGame.UnscrambleDifficulty.ADVANCED);
                break;
            case "learnAndEarn:unscrambler:beginner":
                showGameFragment(UnscrambleGame.UnscrambleDifficulty.BEGINNER);
                break;
        }
    }

    /**
     * The difficulty is set before the fragment is shown because its onCreateView builds the game
     * and the level label from it.
     */
    private void showGameFragment(UnscrambleGame.UnscrambleDifficulty difficulty) {
        UnscrambleFragment gameFragment = new UnscrambleFragment();
        gameFragment.setDifficulty(difficulty);
        switchFragment(gameFragment, "UnscrambleFragment");
    }
}
