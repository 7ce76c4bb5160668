package eu.FendeDex.DynAuth_Bungee;

import eu.FendeDex.DynAuth_Bungee.Commands.LoginCommand;
import eu.FendeDex.DynAuth_Bungee.Commands.LogoutCommand;
import eu.FendeDex.DynAuth_Bungee.Commands.RegisterCommand;
import eu.FendeDex.DynAuth_Bungee.Listener.AuthPhaseListener;
import eu.FendeDex.DynAuth_Bungee.Listener.LoginListener;
import eu.FendeDex.DynAuth_Bungee.Listener.RegisterListener;
import eu.FendeDex.DynAuth_Bungee.SQL.SqlConnection;
import eu.FendeDex.DynAuth_Bungee.Utils.ConfigurationUtils;
import eu.FendeDex.DynAuth_Bungee.Utils.SpigotUpdater;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;

/**
 * Authentication plugin that uses a database
 * to store the data of the players that can log on
 * the Server.
 *
 * Users can be registered directly from the Server.
 *
 */
public class Main extends Plugin {

    /**
     * Static so commands and listeners reach the plugin and config through getInstance.
     */
    private static Main instance;
    private static Configuration config;
    private static File configFile;

    /**
     * These collections stay null until setup runs at the end of onEnable.
     */
    private List<ProxiedPlayer> connectedPlayers;
    private Map<ProxiedPlayer, Integer> authPhase;
    private Map<ProxiedPlayer, Integer> authTimeout;
    private Map<ProxiedPlayer, ScheduledTask> authTasks;

    private static SqlConnection sql;
    private static Connection sqlConnection;

    /**
     * Checked exceptions from the database setup escape onEnable undeclared and abort enabling.
     */
    @Override
    @SneakyThrows
    public void onEnable() {
        // Set first, since everything below and every command reads it through getInstance.
        instance = this;
        final SpigotUpdater spigotUpdater = new SpigotUpdater(this, 62037);
        // A failed update check is only logged and does not stop the plugin from enabling.
        try {
            if (spigotUpdater.checkForUpdates()) {
                getLogger().info("An update was found! New version: " + spigotUpdater.getLatestVersion() + " download: " + spigotUpdater.getResourceURL());
            }
        } catch (Exception ex) {
            getLogger().warning("Could not check for updates! Stacktrace:");
            ex.printStackTrace();
        }

        if (!this.getDataFolder().exists())
            this.getDataFolder().mkdir();

        configFile = new File(this.getDataFolder(), "config.yml");

        // The bundled default is copied only when no file exists, so edits to the file survive
        // restarts.
        if (!configFile.exists()) {
            try (final InputStream in = this.getResourceAsStream("config.yml")) {
                Files.copy(in, configFile.toPath());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The configuration must be loaded here, before the storage keys below are read.
        final ConfigurationUtils configUtils = new ConfigurationUtils(instance);
        configUtils.reloadConfig();

        /* ------------------------------ SET UP SQL CONNECTION -----------------------------*/
        sql = new SqlConnection(
                config.getString("storage.driver"),
                config.getString("storage.host"),
                config.getString("storage.database"),
                config.getString("storage.username"),
                config.getString("storage.password"));
        sql.connect();
        sqlConnection = sql.getConnection();
        // Create and alter run only for a missing table; an existing table is left unchanged.
        if (!sql.checkTable(config.getString("storage.table_name"))) {
            sql.createTable(config.getString("storage.table_name"));
            sql.alterTable(config.getString("storage.table_name"));
        }
        /* ----------------------------------------------------------------------------------*/

        setup();
    }

    @Override
    public void onDisable() {
        // Writes the in-memory configuration back to the file before the database is closed.
        final ConfigurationUtils configUtils = new ConfigurationUtils(instance);
        configUtils.saveConfig();
        sql.disconnect();
    }

    /**
     * Loads the plugin
     * Registers listeners and commands
     */
    private void setup() {
        /* statistics */
        new Metrics(this);
        /* events */
        registerEvents();
        /* server commands */
        registerCommands();
        // Concurrent collections, since reminder tasks run on scheduler threads while commands run
        // elsewhere.
        authPhase = new ConcurrentHashMap<>();
        authTimeout = new ConcurrentHashMap<>();
        authTasks = new ConcurrentHashMap<>();
        connectedPlayers = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Registers listeners
     */
    private void registerEvents() {
        final PluginManager pm = this.getProxy().getPluginManager();
        pm.registerListener(this, new LoginListener());
        pm.registerListener(this, new RegisterListener());
        pm.registerListener(this, new AuthPhaseListener());
    }

    /**
     * Registers commands
     */
    private void registerCommands() {
        final PluginManager pm = this.getProxy().getPluginManager();
        pm.registerCommand(this, new RegisterCommand());
        pm.registerCommand(this, new LoginCommand());
        pm.registerCommand(this, new LogoutCommand());
    }

    /**
     * @return The Main class instance
     */
    public static Main getInstance() { return instance; }

    /**
     * @return Connection to the loaded database
     */
    public Connection getConnection() {
        // One shared connection opened in onEnable; each UserData is built around it.
        return sqlConnection;
    }

    /**
     * @return The configuration used by the plugin
     */
    public Configuration getConfig() { return config; }

    /**
     * Updates the configuration of the plugin
     * @param conf Configuration to load
     */
    public void setConfig(Configuration conf) { config = conf; }

    /**
     * @return The file object of the configuration file
     */
    public File getConfigFile() { return configFile; }

    /**
     * @return The players on the authentication phase
     *         1 = Registration
     *         2 = Login
     */
    public Map<ProxiedPlayer, Integer> getAuthPhase() { return authPhase; }

    /**
     * @return The timeout a player has before it's cancelled
     */
    public Map<ProxiedPlayer, Integer> getAuthTimeout() { return authTimeout; }

    /**
     * Cancels the reminder task a player had and keeps its new one
     * @param player The player
     * @param task Its new reminder task, or null when it has none
     */
    public void setAuthTask(ProxiedPlayer player, ScheduledTask task) {
        // A null task removes the entry, a new one replaces it; either way the previous task is
        // cancelled, e.g. logging in twice never leaves two reminders.
        final ScheduledTask old = task == null ? authTasks.remove(player) : authTasks.put(player, task);
        if (old != null) old.cancel();
    }

    /**
     * @return A list of the players that have been authenticated
     */
    public List<ProxiedPlayer> getConnectedPlayers() { return connectedPlayers; }

}
