/*
 * Saves the plugin's YAML configuration to its file and reloads it from there, using the Main
 * instance for both.
 */
package eu.FendeDex.DynAuth_Bungee.Utils;

import eu.FendeDex.DynAuth_Bungee.Main;

import java.io.IOException;

import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigurationUtils {
    /**
     * Static, so every ConfigurationUtils shares the Main from the latest constructor call.
     */
    private static Main instance;

    public ConfigurationUtils(Main m) {
        instance = m;
    }

    public void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(instance.getConfig(), instance.getConfigFile());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void reloadConfig() {
        try {
            // If loading throws, setConfig is skipped and the previous configuration stays.
            instance.setConfig(ConfigurationProvider.getProvider(YamlConfiguration.class).load(instance.getConfigFile()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
