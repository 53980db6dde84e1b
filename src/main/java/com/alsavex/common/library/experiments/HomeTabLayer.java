/*
 * Layer 5 holds two home-tab flags, and getFlags merges them with user preferences. The result
 * starts as a copy of the layer's current flags, then each flag is forced to true if its
 * preference is set. The preferences are keyed by string resources. A preference can turn a flag
 * on but never off, so an experiment that enables a flag wins over a false preference.
 */
package com.alsavex.common.library.experiments;

import android.support.annotation.Keep;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.R;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.fasterxml.jackson.annotation.JsonProperty;

public class HomeTabLayer extends ExperimentLayer<HomeTabLayer.LayerExperimentFlags> {

    HomeTabLayer() {
        super(5, LayerExperimentFlags.class);
    }

    @Keep
    public static class LayerExperimentFlags {
        @JsonProperty("aft")
        public boolean add_folder_tab;

        @JsonProperty("ftaht")
        public boolean folder_tab_as_home_tab;

        public LayerExperimentFlags() {
            add_folder_tab = false;
            folder_tab_as_home_tab = false;
        }
    }

    /**
     * Builds a new object on each call, so callers never get or change the layer's own flags; the
     * id 5 must match the one passed to super in the constructor.
     */
    public static LayerExperimentFlags getFlags() {
        HomeTabLayer homeTabLayer = (HomeTabLayer)ExperimentManager.getInstance().getLayer(5);
        LayerExperimentFlags layerExperimentFlags = new LayerExperimentFlags();
        layerExperimentFlags.add_folder_tab = homeTabLayer.flags.add_folder_tab;
        layerExperimentFlags.folder_tab_as_home_tab = homeTabLayer.flags.folder_tab_as_home_tab;
        if(readAddFolderTab()) {
            layerExperimentFlags.add_folder_tab = true;
        }
        if(readFolderTabAsHomeTab()) {
            layerExperimentFlags.folder_tab_as_home_tab = true;
        }
        return layerExperimentFlags;
    }

    /**
     * A missing preference reads as false, which leaves the experiment value unchanged.
     */
    private static boolean readAddFolderTab() {
        String pref_key_add_folder_tab = CommonApplicationDelegate.getInstance().context.getResources().getString(R.string.pref_key_add_folder_tab);
        boolean addFolderTab = AppPreferences.getInstance(null).getBoolean(pref_key_add_folder_tab,  /*defaultValue=*/ false);
        Logger.logVerbose("HomeTabLayer", "addFolderTab: " + addFolderTab);
        return addFolderTab;
    }

    private static boolean readFolderTabAsHomeTab() {
        String pref_key = CommonApplicationDelegate.getInstance().context.getResources().getString(R.string.pref_key_folder_tab_as_home_tab);
        boolean folderTabAsHomeTab = AppPreferences.getInstance(null).getBoolean(pref_key, /*defaultValue=*/ false);
        Logger.logVerbose("HomeTabLayer", "folderTabAsHomeTab: " + folderTabAsHomeTab);
        return folderTabAsHomeTab;
    }
}
