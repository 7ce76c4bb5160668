/*
 * Handles the logout command for an authenticated player. It sends the player back to the
 * configured login server and sets its database status to 0. It takes the player out of the
 * connected list and puts it back into phase 2 with a zeroed timeout counter. It then registers,
 * through Main.setAuthTask, a repeating reminder task that keeps prompting the player to log in
 * and disconnects it after ten runs.
 */
package eu.FendeDex.DynAuth_Bungee.Commands;

import eu.FendeDex.DynAuth_Bungee.Main;
import eu.FendeDex.DynAuth_Bungee.SQL.UserData;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Performs the logout from the server
 * using the logout command
 *
 */
public class LogoutCommand extends Command {

    /**
     * Constructor
     */
    public LogoutCommand() { super("logout"); }

    @Override
    public void execute(final CommandSender sender, String[] args) {
        // Senders that are not players, such as the console, get no reply.
        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer player = (ProxiedPlayer) sender;

            // Only players in the authenticated list can log out; everyone else gets the
            // already-logout message.
            if (Main.getInstance().getConnectedPlayers().contains(player)) {

                /* ------------------------------- UPDATES THE CONNECTION -------------------------------*/
                player.sendMessage(Main.getInstance().getConfig().getString("messages.success_logout").replaceAll("&", "\u00a7"));
                final String sendToServer = Main.getInstance().getConfig().getString("servers.login_server");
                // The redirect is skipped if the setting is missing or names a server the proxy
                // does not know.
                if (sendToServer != null && ProxyServer.getInstance().getServerInfo(sendToServer) != null)
                    player.connect(ProxyServer.getInstance().getServerInfo(sendToServer));
                new UserData(Main.getInstance().getConnection()).setStatus(player, 0);
                Main.getInstance().getConnectedPlayers().remove(player);
                // Phase 2 makes LoginCommand accept this player again, and the counter restarts at
                // zero for the new reminder task.
                Main.getInstance().getAuthPhase().put(player, 2);
                Main.getInstance().getAuthTimeout().put(player, 0);
                /* --------------------------------------------------------------------------------------*/

                Main.getInstance().setAuthTask(player, ProxyServer.getInstance().getScheduler().schedule(Main.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        // The task runs at once and then every 5 seconds; it does nothing while
                        // the player is out of phase 2, and a successful login cancels it through
                        // setAuthTask.
                        if (Main.getInstance().getAuthPhase().containsKey(player) && Main.getInstance().getAuthPhase().get(player) == 2) {
                            // Each run adds one to the player's counter before the prompt is sent.
                            Main.getInstance().getAuthTimeout().replace(player, Main.getInstance().getAuthTimeout().get(player) + 1);
                            player.sendMessage(Main.getInstance().getConfig().getString("messages.login").replaceAll("&", "\u00a7").replaceAll("%player%", player.getName()));
                            // The counter reaches 10 on the run at 45 seconds (runs at 0, 5, ...,
                            // 45), so the player is disconnected with the timeout message about 45
                            // seconds after logging out.
                            if (Main.getInstance().getAuthTimeout().get(player) >= 10) {
                                player.disconnect(Main.getInstance().getConfig().getString("messages.login_timeout").replaceAll("&", "\u00a7"));
                            }
                        }
                    }
                }, 0L, 5L, TimeUnit.SECONDS));
            } else
                player.sendMessage(Main.getInstance().getConfig().getString("messages.already_logout").replaceAll("&", "\u00a7"));
        }
    }
}
