/*
 * Keeps players who are not in Main's connected set confined while they authenticate, and clears
 * their auth state when they leave. Their chat is blocked except for /login and /register
 * commands. Their server switches are sent to the configured login server while their stored
 * status is 0. LoginListener adds auto-logged-in players to that set, and onDisconnect removes
 * them and resets their stored status.
 */
package eu.FendeDex.DynAuth_Bungee.Listener;

import eu.FendeDex.DynAuth_Bungee.Main;
import eu.FendeDex.DynAuth_Bungee.SQL.UserData;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class AuthPhaseListener implements Listener {
	
	@EventHandler
	public void onChat(ChatEvent e) {
		
		ProxiedPlayer player = (ProxiedPlayer) e.getSender();
		
		// Only players outside the connected set are restricted; everyone in it chats and runs
		// commands freely.
		if(!Main.getInstance().getConnectedPlayers().contains(player)) {
			// Plain chat, meaning any message not starting with '/', is always dropped.
			if(e.getMessage().toCharArray()[0] != '/') {
				e.setCancelled(true);
			}else
			{
				// This is a prefix match, so "/login abc" and "/register abc" pass while "/spawn"
				// is cancelled.
				if(!e.getMessage().startsWith("/login") && !e.getMessage().startsWith("/register"))
				e.setCancelled(true);
			}
		}		
	}
	
	@EventHandler
	public void onConnect(ServerConnectEvent e) {
		
		ProxiedPlayer player = e.getPlayer();
		
		if(e.getTarget() != null) {
		
    		String authServer = Main.getInstance().getConfig().getString("servers.login_server");
    		
    		// If the configured login server name does not resolve, the connection continues to
    		// its original target.
    		if(ProxyServer.getInstance().getServerInfo(authServer) != null) {

    			// Status 0 is also what getStatus returns when no row exists, so unregistered
    			// players are redirected too.
    			if(new UserData(Main.getInstance().getConnection()).getStatus(player) == 0) {

    				e.setTarget(ProxyServer.getInstance().getServerInfo(authServer));

    			}
    			
    		}
    			
		}
		
	}
	
	@EventHandler
	public void onDisconnect(PlayerDisconnectEvent e) {
		ProxiedPlayer player = e.getPlayer();
		
		// Writing 0 makes the next server connection redirect again until the status is set back
		// to 1.
		new UserData(Main.getInstance().getConnection()).setStatus(player, 0);
		Main.getInstance().setAuthTask(player, null);
		// With the phase entry gone, both reminder tasks skip their message and kick, because each
		// checks the phase first.
		Main.getInstance().getAuthPhase().remove(player);
		Main.getInstance().getAuthTimeout().remove(player);
		Main.getInstance().getConnectedPlayers().remove(player);
	}

}
