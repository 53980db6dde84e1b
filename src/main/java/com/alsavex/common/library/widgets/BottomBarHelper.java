package com.alsavex.common.library.widgets;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarBadge;

//
// The gallery/messaging bottom bar. This is a player-only build without the messaging tab, so no bar is
// attached; every other call accepts the resulting null bar and does nothing.
//
public class BottomBarHelper {

    public enum MasterTab { GALLERY, MESSAGING }

    public static BottomBar attachBottomBar(CoordinatorLayout coordinatorLayout, View topContentContainer,
                                            Bundle savedState, MasterTab selectedTab, boolean showLabels) {
        return null;
    }

    public static BottomBarBadge makeTabBadge(BottomBar bottomBar, MasterTab tab) {
        return null;
    }

    public static void flingBottomBar(CoordinatorLayout coordinatorLayout, BottomBar bottomBar) {
    }

    public static void selectTab(BottomBar bottomBar, MasterTab tab) {
    }
}
