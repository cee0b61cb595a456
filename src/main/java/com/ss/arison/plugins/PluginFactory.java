/*
 * Builds the console plugin catalogue from a fixed table of ids and preview drawables, and marks
 * ids up to FREE_UP_TO as free. Each call makes a fresh list of new objects, so callers may change
 * it without affecting the next call.
 */
package com.ss.arison.plugins;

import com.ss.berries.R;

import java.util.ArrayList;
import java.util.List;

public class PluginFactory {
    /**
     * Ids 1 to 4 are free. Raising this value frees more plugins by id, not by position.
     */
    private static final int FREE_UP_TO = 4;
    /** Plugin id, preview (ids as in GoPremiumFreeActivity's tiers). */
    private static final int[][] PLUGINS = {
            {1, R.drawable.plugin_my_location}, {2, R.drawable.plugin_globe},
            {3, R.drawable.plugin_folder}, {4, R.drawable.plugin_map},
            {5, R.drawable.plugin_matrix}, {6, R.drawable.plugin_memory},
            {7, R.drawable.plugin_code}, {8, R.drawable.plugin_terminal},
            {9, R.drawable.plugin_hacker}, {10, R.drawable.plugin_radar},
            {11, R.drawable.plugin_beth}, {12, R.drawable.plugin_cyber},
            {13, R.drawable.plugin_seth}, {14, R.drawable.plugin_blue},
            {15, R.drawable.plugin_h2d}, {16, R.drawable.plugin_h2d0},
            {17, R.drawable.plugin_h2d1}, {18, R.drawable.plugin_h3d},
            {19, R.drawable.plugin_hud}, {20, R.drawable.plugin_linear0},
            {21, R.drawable.plugin_linear1}, {22, R.drawable.plugin_h2ck},
            {23, R.drawable.plugin_tech}, {24, R.drawable.plugin_irm2},
            {25, R.drawable.plugin_ironman}, {26, R.drawable.plugin_agent},
            {27, R.drawable.plugin_bat}, {28, R.drawable.plugin_bat_plane},
            {29, R.drawable.plugin_bat_suit}, {30, R.drawable.plugin_wakanda},
            {31, R.drawable.plugin_bp}, {33, R.drawable.plugin_scan_body},
            {34, R.drawable.plugin_encrypt}, {35, R.drawable.plugin_edex},
            {36, R.drawable.plugin_world_map}, {37, R.drawable.plugin_camo},
            {38, R.drawable.plugin_p38}, {39, R.drawable.plugin_p39},
            {40, R.drawable.plugin_p40}, {41, R.drawable.plugin_p41},
    };

    /** Every plugin, by id; ids up to FREE_UP_TO are free. */
    public static List<PluginObj> getAll() {
        List<PluginObj> list = new ArrayList<>();
        // The list keeps table order and the ids skip 32, so from id 33 on the position is not id
        // minus one (index 31 holds id 33). Look plugins up by id.
        for (int[] p : PLUGINS) list.add(new PluginObj(p[0], p[1], p[0] <= FREE_UP_TO));
        return list;
    }
}
