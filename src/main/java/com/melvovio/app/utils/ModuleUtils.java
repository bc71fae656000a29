package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

import database.Database;

/**
 * The event's modules: each is opened by a launcher (launchers table, one per module type).
 */
public class ModuleUtils {

    /**
     * The launcher of the module type (an event has one launcher per module type, whichever view
     * and item of it a screen shows).
     */
    public static DataRow findModule(String moduleTypeId, String view, String itemId) {
        return Database.queryFirst("launchers", "moduletypeid", moduleTypeId);
    }

    /**
     * Ties the screen to its module: a screen opened without a launcher id takes the module's, so
     * that what it reports names its launcher.
     */
    public static void attachModule(Fragment fragment, DataRow module) {
        if (!fragment.getArguments().containsKey("launcherid") && module.has("id")) {
            fragment.getArguments().putString("launcherid", module.get("id"));
        }
    }
}
