/*
 * Handles the register command for a player in the registration phase. It checks that the password
 * and its confirmation match, then stores an MD5 hash of the password joined with the player's
 * current IP address. It moves the player out of the phase map, cancels its reminder task and adds
 * it to the authenticated list. It then sends the player to the configured server, if one is set.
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
 * Command that allows the player to register on the server
 *
 */
public class RegisterCommand extends Command {

    /**
     * Constructor
     */
    public RegisterCommand() {
        super("register");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders that are not players get no reply.
        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer player = (ProxiedPlayer) sender;
            // Only players in phase 1 may register; others, including players missing from the
            // map, get the already-registered message.
            if (Main.getInstance().getAuthPhase().containsKey(player) && Main.getInstance().getAuthPhase().get(player) == 1) {
                // This address string is the salt; LoginCommand rehashes with the stored
                // registration IP, so a later login matches only while that stored value equals
                // this string.
                final String playerIP = player.getAddress().getAddress().getHostAddress();
                // Both the password and its confirmation are required; any further arguments are
                // ignored.
                if (args.length >= 2) {
                    // The two entries must match exactly, including case.
                    if (args[0].equals(args[1])) {

                        /* --------------------------------- UPDATES THE CONNECTION -------------------------------*/
                        new UserData(Main.getInstance().getConnection()).registerPlayer(player, new EncryptUtils().encryptMd5(args[0] + playerIP));
                        player.sendMessage(Main.getInstance().getConfig().getString("messages.success_register").replaceAll("&", "\u00a7"));
                        // Clearing the phase and passing null to setAuthTask cancels the
                        // registration reminder task before the player joins the authenticated
                        // list.
                        Main.getInstance().getAuthPhase().remove(player);
                        Main.getInstance().setAuthTask(player, null);
                        Main.getInstance().getConnectedPlayers().add(player);
                        /* ----------------------------------------------------------------------------------------*/

                        final String sendToServer = Main.getInstance().getConfig().getString("servers.success_auth");
                        // The player is moved only if the setting exists and names a server the
                        // proxy knows.
                        if (sendToServer != null && ProxyServer.getInstance().getServerInfo(sendToServer) != null)
                            player.connect(ProxyServer.getInstance().getServerInfo(sendToServer));
                    } else
                        player.sendMessage(Main.getInstance().getConfig().getString("messages.password_does_not_match").replaceAll("&", "\u00a7"));
                } else
                    player.sendMessage(Main.getInstance().getConfig().getString("messages.register_usage").replaceAll("&", "\u00a7"));
            } else
                player.sendMessage(Main.getInstance().getConfig().getString("messages.already_registered").replaceAll("&", "\u00a7"));
        }
    }
}
