// Stand-in for Baidu's ad SDK (an ad service that can't be had here): the landing-page theme,
// which has no landing page to colour here.
package com.baidu.mobads;

public class AppActivity {

    public enum ActionBarColorTheme {
        ACTION_BAR_BLUE_THEME
    }

    public static void setActionBarColorTheme(ActionBarColorTheme colorTheme) {
    }
}
