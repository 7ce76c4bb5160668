/*
 * Tests the built plug-in jar end to end on one shared Host and the security_auth database. The
 * static block clears the users table and the config, points the update check at a local HTTP
 * server that answers 9.9, starts a Host whose tasks run only when a test runs them, and loads
 * target/Security.jar. Tests drive players with HOST.join, chat and quit. They then read the
 * player's recorded messages, server and kick text, and the security_users rows over JDBC. Each
 * test uses its own player names and IPs, so the shared state never mixes. The stop test is
 * ordered last because it disables the plug-in; the others keep JUnit's default order value, which
 * is lower.
 */
package eu.FendeDex.DynAuth_Bungee;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Host;
import standin.Host.Player;
import standin.Scheduler;
import standin.UpdateApi;

/** The plug-in's jobs, run as the stand-in host loads the built jar, against the MariaDB of the README. */
@TestMethodOrder(OrderAnnotation.class)
class SecurityTest {

    /**
     * The plug-in's config path under the host folder; it is deleted before loading, so the
     * plug-in must write its default config there again.
     */
    static final File CONFIG = new File("target/host/plugins/Security/config.yml");
    /**
     * A thread-safe list, so records logged from any thread can be appended while a test reads it.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    static final Host HOST;
    static final Configuration MESSAGES;

    static {
        // The table is dropped and the config deleted before the plug-in loads, so startup has to
        // create both; startCopiesTheConfigAndCreatesTheTable checks this.
        try (Connection c = db()) {
            c.createStatement().execute("DROP TABLE IF EXISTS security_users");
            CONFIG.delete();
            // This is set before HOST.load, so an update check made while enabling reads
            // SpigotUpdater's property and asks the local server, which answers 9.9 for any
            // resource.
            System.setProperty("spigotUpdater.api", UpdateApi.start("9.9"));
            // False keeps every scheduled task without a timer, so reminders and timeouts advance
            // only when a test calls Task.run.
            HOST = new Host(new File("target/host"), false);
            // The handler is attached before loading, so lines logged while the plug-in enables
            // are captured too.
            HOST.getLogger().addHandler(new Handler() {
                @Override public void publish(LogRecord record) { LOG.add(record.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            HOST.load(new File("target/Security.jar"));
            // This is read after loading because the config is the one the plug-in wrote; expected
            // texts then follow whatever the messages section holds.
            MESSAGES = ConfigurationProvider.getProvider(YamlConfiguration.class).load(CONFIG).getSection("messages");
        } catch (Exception e) {
            // Any failure here fails the class's initialisation, so every test errors instead of
            // running half set up.
            throw new ExceptionInInitializerError(e);
        }
    }

    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/security_auth", "security", "security");
    }

    static String row(String player, String column) throws Exception {
        // The column goes into the SQL text so it can be an expression such as CONCAT_WS; the name
        // is bound. Null means no row, as for a player who never registered.
        try (Connection c = db(); PreparedStatement q = c.prepareStatement("SELECT " + column + " FROM security_users WHERE playername = ?")) {
            q.setString(1, player);
            final ResultSet rs = q.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static String message(String key, Player player) {
        // This builds the exact text expected from the plug-in: '&' codes become section signs and
        // %player% becomes the name.
        return MESSAGES.getString(key).replace('&', '\u00a7').replace("%player%", player.name);
    }

    static String last(Player player) {
        // This fails with an index error if the player has been sent nothing while online.
        return player.messages.get(player.messages.size() - 1);
    }

    static Scheduler.Task lastTask() {
        // The newest task, which is the one made by the join, logout or register call just before.
        return HOST.scheduler.tasks.get(HOST.scheduler.tasks.size() - 1);
    }

    static Player registered(String name, String ip) {
        final Player player = HOST.join(name, ip);
        HOST.chat(player, "/register secret secret");
        return player;
    }

    /** Whether the plug-in still holds the player among its connected players or on its authentication phase. */
    static boolean held(Player player) throws Exception {
        // Each collection is fetched by reflection; a missing getter throws, and any result that
        // is not a List is cast to Map, so another type fails the cast.
        final Object main = HOST.getPluginManager().getPlugin("Security");
        for (String collection : new String[] {"getConnectedPlayers", "getAuthPhase", "getAuthTimeout"}) {
            final Object players = main.getClass().getMethod(collection).invoke(main);
            if (players instanceof List ? ((List<?>) players).contains(player.proxy) : ((Map<?, ?>) players).containsKey(player.proxy))
                return true;
        }
        return false;
    }

    /** Runs the newest task's periods and checks the reminder, then the kick at the 10th, which ends the task. */
    static void remindedThenKicked(Player player, String reminder, String timeout) {
        final Scheduler.Task task = lastTask();
        // For example, nine periods leave the reminder as the last message and no kick, and the
        // tenth period kicks.
        for (int i = 0; i < 9; i++) task.run();
        assertEquals(message(reminder, player), last(player));
        assertNull(player.kick);
        task.run();
        assertEquals(message(timeout, player), player.kick);
        // Host's scheduler drops a task from its list only when the task is cancelled, so this
        // shows the plug-in cancelled it.
        assertFalse(HOST.scheduler.tasks.contains(task));
    }

    @Test
    void startCopiesTheConfigAndCreatesTheTable() throws Exception {
        assertTrue(CONFIG.isFile());
        try (Connection c = db()) {
            // The table name is passed as a pattern; next() is true only when a matching table
            // exists.
            assertTrue(c.getMetaData().getTables(null, null, "security_users", null).next());
        }
    }

    @Test
    void startLogsTheUpdateThatTheUpdateApiAnswers() {
        // LOG.toString is the failure message, so a failed run shows every captured line.
        assertTrue(LOG.stream().anyMatch(line -> line.contains("An update was found! New version: 9.9")), LOG.toString());
    }

    @Test
    void unregisteredPlayerIsHeldRemindedAndKicked() {
        final Player player = HOST.join("Newcomer", "127.0.0.2");
        // A player without a row is sent to auth instead of the default lobby.
        assertEquals("auth", player.server);
        remindedThenKicked(player, "register", "register_timeout");
    }

    @Test
    void registerStoresThePlayerAndSendsItOn() throws Exception {
        final Player player = registered("Rita", "127.0.0.19");
        assertEquals(message("success_register", player), last(player));
        assertEquals("lobby", player.server);
        // the MD5 of "secret127.0.0.19", whose hex starts with a zero
        assertEquals("07fc8a4533348938c26ab388a24c3469", row("Rita", "password"));
        // CONCAT_WS joins the registration IP, last IP and online flag with spaces; 1 means stored
        // as online.
        assertEquals("127.0.0.19 127.0.0.19 1", row("Rita", "CONCAT_WS(' ', registration_ip, last_ip, online)"));
        // True means the chat guard did not cancel the message.
        assertTrue(HOST.chat(player, "hello"));
    }

    @Test
    void playerBackFromItsLastIpIsLoggedInAutomatically() throws Exception {
        // The player quits from the IP it registered with, and then joins again from that same IP.
        HOST.quit(registered("Alice", "127.0.0.4"));
        final Player player = HOST.join("Alice", "127.0.0.4");
        assertEquals(message("auto_login", player), last(player));
        assertEquals("lobby", player.server);
        assertEquals("1", row("Alice", "online"));
        assertTrue(HOST.chat(player, "hello"));
        HOST.chat(player, "/logout");
        assertEquals(message("success_logout", player), last(player));
    }

    @Test
    void playerFromAnotherIpIsHeldRemindedAndKicked() throws Exception {
        HOST.quit(registered("Bob", "127.0.0.5"));
        // A different IP than the stored one gives no automatic login.
        final Player player = HOST.join("Bob", "127.0.0.6");
        assertEquals("auth", player.server);
        remindedThenKicked(player, "login", "login_timeout");
    }

    @Test
    void loginChecksThePasswordAndSendsThePlayerOn() throws Exception {
        HOST.quit(registered("Carol", "127.0.0.7"));
        final Player player = HOST.join("Carol", "127.0.0.8");
        // The reminder task is taken before any command, so its removal after login can be
        // checked.
        final Scheduler.Task task = lastTask();
        HOST.chat(player, "/login wrong");
        assertEquals(message("wrong_password", player), last(player));
        // No argument gives the usage message, not a password check.
        HOST.chat(player, "/login");
        assertEquals(message("login_usage", player), last(player));
        HOST.chat(player, "/login secret");
        assertEquals(message("success_login", player), last(player));
        assertEquals("lobby", player.server);
        // last_ip moves to the IP of this session, 127.0.0.8.
        assertEquals("127.0.0.8 1", row("Carol", "CONCAT_WS(' ', last_ip, online)"));
        assertFalse(HOST.scheduler.tasks.contains(task));
        HOST.chat(player, "/login secret");
        assertEquals(message("already_logged", player), last(player));
    }

    @Test
    void logoutSendsThePlayerBackToTheLoginPhase() throws Exception {
        // A snapshot of the tasks that exist before Dave joins.
        final List<Scheduler.Task> others = new ArrayList<>(HOST.scheduler.tasks);
        final Player player = registered("Dave", "127.0.0.9");
        // the registration's reminder task ended with it
        assertTrue(others.containsAll(HOST.scheduler.tasks));
        HOST.chat(player, "/logout");
        assertEquals(message("success_logout", player), last(player));
        assertEquals("auth", player.server);
        assertEquals("0", row("Dave", "online"));
        assertFalse(HOST.chat(player, "hello"));
        // The command is dispatched directly because the chat guard cancels /logout for a
        // logged-out player.
        HOST.getPluginManager().dispatchCommand(player.proxy, "logout");
        assertEquals(message("already_logout", player), last(player));
        // Logout starts a fresh login reminder, which lastTask now returns.
        remindedThenKicked(player, "login", "login_timeout");
    }

    @Test
    void registerRefusesDifferentPasswordsUsageAndRegisteredPlayers() throws Exception {
        final Player player = HOST.join("Erin", "127.0.0.10");
        HOST.chat(player, "/register secret other");
        assertEquals(message("password_does_not_match", player), last(player));
        HOST.chat(player, "/register secret");
        assertEquals(message("register_usage", player), last(player));
        // Neither failed attempt wrote a row.
        assertNull(row("Erin", "online"));
        HOST.chat(player, "/register secret secret");
        // The second identical registration reaches the check for an existing row.
        HOST.chat(player, "/register secret secret");
        assertEquals(message("already_registered", player), last(player));
    }

    @Test
    void chatGuardLetsOnlyLoginAndRegisterThrough() {
        final Player player = HOST.join("Frank", "127.0.0.11");
        assertFalse(HOST.chat(player, "hello"));
        assertFalse(HOST.chat(player, "/spawn"));
        // The bare commands pass the guard; they then only reach the usage messages.
        assertTrue(HOST.chat(player, "/login"));
        assertTrue(HOST.chat(player, "/register"));
    }

    @Test
    void serverGuardSendsOfflinePlayersToTheLoginServer() throws Exception {
        final Player player = registered("Grace", "127.0.0.12");
        player.connect(HOST.getServerInfo("lobby"), ServerConnectEvent.Reason.PLUGIN);
        assertEquals("lobby", player.server);
        // This changes the stored online flag behind the plug-in's back; the next connect shows
        // the server guard reads it from the database.
        try (Connection c = db(); PreparedStatement q = c.prepareStatement("UPDATE security_users SET online = 0 WHERE playername = ?")) {
            q.setString(1, "Grace");
            q.executeUpdate();
        }
        player.connect(HOST.getServerInfo("lobby"), ServerConnectEvent.Reason.PLUGIN);
        assertEquals("auth", player.server);
    }

    @Test
    void disconnectStoresThePlayerOfflineAndForgetsIt() throws Exception {
        final Player player = registered("Heidi", "127.0.0.13");
        assertEquals("1", row("Heidi", "online"));
        assertTrue(held(player));
        HOST.quit(player);
        assertEquals("0", row("Heidi", "online"));
        assertFalse(held(player));
        // Ivan never registered, so this checks that quitting also clears a player who is still in
        // the authentication phase.
        final Player newcomer = HOST.join("Ivan", "127.0.0.14");
        HOST.quit(newcomer);
        assertFalse(held(newcomer));
    }

    @Test
    @Order(Integer.MAX_VALUE) // the plug-in is stopped for good
    void stopWritesTheLoadedConfigurationBack() throws Exception {
        // This overwrites the file with an empty storage section just before stopping, so the
        // table name can only come back from the configuration the plug-in held in memory.
        Files.write(CONFIG.toPath(), "storage: {}\n".getBytes(StandardCharsets.UTF_8));
        HOST.stop();
        assertEquals("security_users", ConfigurationProvider.getProvider(YamlConfiguration.class).load(CONFIG).getString("storage.table_name"));
    }
}
