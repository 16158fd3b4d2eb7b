/*
 * Factories that give a CustomHomeFragment the same arguments NavMenuFragment's own factories
 * would build. Each overload calls the matching base factory only to obtain a filled argument
 * Bundle. It copies that Bundle onto a new CustomHomeFragment and discards the temporary base
 * instance. The overloads mirror the base options: layout type and menu key, plus an optional
 * column count and optional background and header assets.
 */
package com.torritor.circusapp;

import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.models.Asset;

public class CustomHomeFragment extends NavMenuFragment {

    public static CustomHomeFragment newInstance(String layoutType, String navMenuKey) {
        // The base instance is never added to a fragment manager; only its arguments are reused.
        NavMenuFragment fragment = NavMenuFragment.newInstance(layoutType, navMenuKey);
        CustomHomeFragment customHomeFragment = new CustomHomeFragment();
        customHomeFragment.setArguments(fragment.getArguments());
        return customHomeFragment;
    }

    public static CustomHomeFragment newInstance(String layoutType, String navMenuKey, Asset backgroundAsset, Asset headerAsset) {
        NavMenuFragment fragment = NavMenuFragment.newInstance(layoutType, navMenuKey, backgroundAsset, headerAsset);
        CustomHomeFragment customHomeFragment = new CustomHomeFragment();
        customHomeFragment.setArguments(fragment.getArguments());
        return customHomeFragment;
    }

    public static CustomHomeFragment newInstance(String layoutType, String navMenuKey, int columnCount) {
        NavMenuFragment fragment = NavMenuFragment.newInstance(layoutType, navMenuKey, columnCount);
        CustomHomeFragment customHomeFragment = new CustomHomeFragment();
        customHomeFragment.setArguments(fragment.getArguments());
        return customHomeFragment;
    }

    public static CustomHomeFragment newInstance(String layoutType, String navMenuKey, int columnCount, Asset backgroundAsset, Asset headerAsset) {
        NavMenuFragment fragment = NavMenuFragment.newInstance(layoutType, navMenuKey, columnCount, backgroundAsset, headerAsset);
        CustomHomeFragment customHomeFragment = new CustomHomeFragment();
        customHomeFragment.setArguments(fragment.getArguments());
        return customHomeFragment;
    }

}
