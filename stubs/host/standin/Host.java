/*
 * Loads plug-in jars through BungeeCord's PluginManager, but players, servers and the proxy config
 * are reflection proxies that answer a few calls and throw UnsupportedOperationException for the
 * rest, where BungeeCord answers them all. Unlike BungeeCord, a join fires only PostLoginEvent and
 * then ServerConnectEvent, and servers have names but no address.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy, not the real one: it loads plug-in jars through the API's own
 * PluginManager and plays the proxy's part for players given by typed lines
 * (join NAME IP, chat NAME TEXT, quit NAME, stop). Servers are names only: lobby (the default) and auth.
 */
public class Host extends ProxyServer {

    private final Logger logger = Logger.getLogger("Host");
    private final File folder;
    private final PluginManager pluginManager;
    public final Scheduler scheduler;
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, ServerInfo> servers = new TreeMap<>();
    /**
     * Only isLogCommands answers, with false; every other ProxyConfig getter throws, unlike
     * BungeeCord's config.
     */
    private final ProxyConfig config = fake(ProxyConfig.class, (self, m, a) -> m.getName().equals("isLogCommands") ? false : identity(self, m, a, "config"));

    /**
     * @param folder Folder that holds the plugins folder
     * @param realTime False lets a test run the scheduled tasks itself
     */
    public Host(File folder, boolean realTime) {
        ProxyServer.setInstance(this);
        this.folder = folder;
        this.scheduler = new Scheduler(realTime);
        this.pluginManager = new PluginManager(this);
        for (String name : new String[]{"lobby", "auth"})
            servers.put(name, fake(ServerInfo.class, (self, m, a) -> identity(self, m, a, name)));
    }

    /** Copies the jar into the plugins folder, then loads and enables the plugins as BungeeCord does. */
    public void load(File jar) throws Exception {
        final File plugins = getPluginsFolder();
        plugins.mkdirs();
        Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Carries out one typed line; answers false for stop, which the caller then carries out. */
    public boolean command(String line) {
        final String[] words = line.trim().split(" ", 3);
        try {
            switch (words[0]) {
                case "join": join(words[1], words[2]); return true;
                case "chat": chat(players.get(words[1]), words[2]); return true;
                case "quit": quit(players.get(words[1])); return true;
                case "stop": return false;
            }
        } catch (RuntimeException ex) {
            // a name that is not online, or a word missing
        }
        System.out.println("Typed lines: join NAME IP | chat NAME TEXT | quit NAME | stop");
        return true;
    }

    public Player join(String name, String ip) {
        final Player player = new Player(name, new InetSocketAddress(ip, 25565));
        players.put(name, player);
        System.out.println(name + " joins from " + ip);
        pluginManager.callEvent(new PostLoginEvent(player.proxy, servers.get("lobby"), (event, error) -> player.connect(event.getTarget(), ServerConnectEvent.Reason.JOIN_PROXY)));
        return player;
    }

    /** Chat goes through ChatEvent; a command not cancelled goes to the PluginManager. @return False when cancelled */
    public boolean chat(Player player, String message) {
        // The receiver is null, whereas BungeeCord passes the player's server connection.
        if (pluginManager.callEvent(new ChatEvent(player.proxy, null, message)).isCancelled()) {
            System.out.println(player.name + "'s chat was cancelled: " + message);
            return false;
        }
        if (!message.startsWith("/") || !pluginManager.dispatchCommand(player.proxy, message.substring(1)))
            System.out.println("<" + player.name + "> " + message);
        return true;
    }

    public void quit(Player player) {
        if (players.remove(player.name, player)) {
            System.out.println(player.name + " leaves");
            pluginManager.callEvent(new PlayerDisconnectEvent(player.proxy));
        }
    }

    /** A player, as a ProxiedPlayer answering the calls that a plugin makes, and what it was sent while online. */
    public class Player implements InvocationHandler {
        public final String name;
        private final InetSocketAddress address;
        public final ProxiedPlayer proxy = fake(ProxiedPlayer.class, this);
        public final List<String> messages = new CopyOnWriteArrayList<>();
        public volatile String server, kick;

        Player(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        public void connect(ServerInfo target, ServerConnectEvent.Reason reason) {
            final ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(proxy, target, reason));
            if (!event.isCancelled()) {
                server = event.getTarget().getName();
                System.out.println(name + " is sent to " + server);
            }
        }

        @Override
        public Object invoke(Object self, Method m, Object[] a) {
            final boolean online = players.get(name) == this;
            switch (m.getName()) {
                case "getUniqueId": return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                case "getAddress": case "getSocketAddress": return address;
                case "connect": connect((ServerInfo) a[0], ServerConnectEvent.Reason.PLUGIN); return null;
                case "disconnect":
                    if (!online) return null;
                    kick = String.valueOf(a[0]);
                    System.out.println(name + " is kicked: " + kick);
                    quit(this);
                    return null;
                case "sendMessage":
                    if (a.length == 1 && a[0] instanceof String) {
                        if (!online) return null;
                        messages.add((String) a[0]);
                        System.out.println("to " + name + ": " + a[0]);
                        return null;
                    }
            }
            // Any other ProxiedPlayer call, such as hasPermission or getServer, throws here,
            // unlike a real player.
            return identity(self, m, a, name);
        }
    }

    static <T> T fake(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /** Answers equals, hashCode, toString and getName of a fake; any other call fails loudly. */
    static Object identity(Object self, Method m, Object[] a, String name) {
        switch (m.getName()) {
            case "equals": return self == a[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": case "getName": return name;
            default: throw new UnsupportedOperationException(m.getName() + " is not played by the stand-in host");
        }
    }

    /** Starts the host in the folder "run" with the jar given, and the update API stand-in answering the version given. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        System.setProperty("spigotUpdater.api", UpdateApi.start(args.length > 1 ? args[1] : "1.0"));
        final Host host = new Host(new File("run"), true);
        host.load(new File(args[0]));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.command(line)) ;
        host.stop();
        System.exit(0);
    }

    /**
     * This only disables plugins and stops the timer. Unlike BungeeCord, players are not
     * disconnected, so no PlayerDisconnectEvent fires, and the reason given to stop(String) is
     * ignored.
     */
    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins())
            plugin.onDisable();
        scheduler.shutdown();
    }

    @Override public void stop(String reason) { stop(); }
    @Override public String getName() { return "Stand-in host"; }
    @Override public String getVersion() { return "1.0"; }
    /**
     * This returns the key itself instead of a translated message.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    /**
     * These throw instead of looking up online players, as BungeeCord does.
     */
    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override public File getPluginsFolder() { return new File(folder, "plugins"); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() { return config; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
