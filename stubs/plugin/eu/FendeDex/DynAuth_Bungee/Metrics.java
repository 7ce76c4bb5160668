package eu.FendeDex.DynAuth_Bungee;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Stand-in for bStats' statistics class (1.x form, which no reachable registry serves).
 * It is compiled with the plug-in and sends nothing.
 */
public class Metrics {

    public Metrics(Plugin plugin) {
    }
}
