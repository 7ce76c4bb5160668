/*
 * Handles the login command for a player waiting in the login phase. It hashes the given password
 * together with the player's stored registration IP and compares the result with the stored hash.
 * On a match it marks the player as logged in, both in the database and in Main's shared maps and
 * list, and cancels the player's reminder task. It then moves the player to the configured server,
 * if that server exists.
 */
package eu.FendeDex.DynAuth_Bungee.Commands;

import eu.FendeDex.DynAuth_Bungee.Main;
import eu.FendeDex.DynAuth_Bungee.SQL.UserData;
import eu.FendeDex.DynAuth_Bungee.Utils.EncryptUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Command used by the players to log on the Server
 * using a password
 *
 */
public class LoginCommand extends Command {

    /**
     * Constructor
     */
    public LoginCommand() { super("login"); }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders that are not players, such as the console, get no reply at all.
        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer player = (ProxiedPlayer) sender;
            // Only players whose phase is 2 may log in; a player absent from the map or in phase 1
            // gets the already-logged message instead.
            if (Main.getInstance().getAuthPhase().containsKey(player) && Main.getInstance().getAuthPhase().get(player) == 2) {
                final String registrationIP = new UserData(Main.getInstance().getConnection()).getRegistrationIP(player);
                if (args.length >= 1) {
                    final String tryPassword = new EncryptUtils().encryptMd5(args[0] + registrationIP);
                    // The comparison ignores case, so a stored hash written in upper-case hex
                    // still matches.
                    if (tryPassword.equalsIgnoreCase(new UserData(Main.getInstance().getConnection()).getPassword(player))) {

                        /* --------------------------------- UPDATES THE CONNECTION -------------------------------*/
                        player.sendMessage(Main.getInstance().getConfig().getString("messages.success_login").replaceAll("&", "\u00a7"));
                        new UserData(Main.getInstance().getConnection()).setStatus(player, 1);
                        // Removing the phase and then passing null to setAuthTask cancels the
                        // reminder task that was scheduled for this player, which ends its
                        // repeated prompts and its timeout.
                        Main.getInstance().getAuthPhase().remove(player);
                        Main.getInstance().setAuthTask(player, null);
                        Main.getInstance().getConnectedPlayers().add(player);
                        new UserData(Main.getInstance().getConnection()).updateIP(player);
                        /* ----------------------------------------------------------------------------------------*/

                        final String sendToServer = Main.getInstance().getConfig().getString("servers.success_auth");
                        // If no server is configured, or the proxy does not know that name, the
                        // player stays on its current server.
                        if (sendToServer != null && ProxyServer.getInstance().getServerInfo(sendToServer) != null)
                            player.connect(ProxyServer.getInstance().getServerInfo(sendToServer));
                    } else
                        player.sendMessage(Main.getInstance().getConfig().getString("messages.wrong_password").replaceAll("&", "\u00a7"));
                } else
                    player.sendMessage(Main.getInstance().getConfig().getString("messages.login_usage").replaceAll("&", "\u00a7"));
            } else
                player.sendMessage(Main.getInstance().getConfig().getString("messages.already_logged").replaceAll("&", "\u00a7"));
        }
    }
}
