package eu.FendeDex.DynAuth_Bungee.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Asks SpigotMC's update API for the latest version of a resource.
 * The API's address can be changed with the system property "spigotUpdater.api".
 */
public class SpigotUpdater {

    private final Plugin plugin;
    private final int resourceId;
    private String latestVersion;

    public SpigotUpdater(Plugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    /**
     * @return True if the latest version differs from the plugin's version
     */
    public boolean checkForUpdates() throws Exception {
        // The resource id is appended straight to the address, so an address from the property
        // must end where the id goes.
        final URLConnection con = new URL(System.getProperty("spigotUpdater.api", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId).openConnection();
        // Five seconds each for connecting and reading; on expiry the exception goes to the
        // caller.
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
            // Only the first line is read; an empty answer leaves null, which then counts as an
            // update.
            latestVersion = in.readLine();
        }
        return !plugin.getDescription().getVersion().equals(latestVersion);
    }

    public String getLatestVersion() { return latestVersion; }

    public String getResourceURL() { return "https://www.spigotmc.org/resources/" + resourceId + "/"; }
}
