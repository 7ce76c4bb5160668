/*
 * Starts the registration phase for players with no stored row. It sets phase 1 and a zero tick
 * counter. It then schedules a reminder that runs at once and every 5 seconds, messages the player
 * while they remain in phase 1, and disconnects them once the counter reaches 10. Unlike the login
 * reminder, this one raises the counter before checking the phase.
 */
package eu.FendeDex.DynAuth_Bungee.Listener;

import eu.FendeDex.DynAuth_Bungee.Main;
import eu.FendeDex.DynAuth_Bungee.SQL.UserData;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class RegisterListener implements Listener {
	
	@EventHandler
	public void onJoin(PostLoginEvent e) {
		
		ProxiedPlayer player = e.getPlayer();
		
		if(!new UserData(Main.getInstance().getConnection()).isRegistered(player)) {
			
			Main.getInstance().getAuthPhase().put(player, 1);
			Main.getInstance().getAuthTimeout().put(player, 0);
			
			// The task handle is kept per player through setAuthTask, and AuthPhaseListener
			// replaces it with null on disconnect.
			Main.getInstance().setAuthTask(player, ProxyServer.getInstance().getScheduler().schedule(Main.getInstance(), new Runnable() {
				
				@Override
				public void run() {
					
					// Runs at 0, 5, …, 45 seconds give counts 1 to 10, so the kick comes on the
					// tenth run, about 45 seconds after joining.
					Main.getInstance().getAuthTimeout().replace(player, Main.getInstance().getAuthTimeout().get(player)+1);
					
					//Checks in place to verify that players authphase hasn't switched
					if(Main.getInstance().getAuthPhase().containsKey(player) && Main.getInstance().getAuthPhase().get(player) == 1) {
						
						//Send register reminder
						player.sendMessage(Main.getInstance().getConfig().getString("messages.register").replaceAll("&", "\u00a7").replaceAll("%player%", player.getName()));
						
						//Kick player after 10*5 seconds
						if(Main.getInstance().getAuthTimeout().get(player) >= 10) {
							
							player.disconnect(Main.getInstance().getConfig().getString("messages.register_timeout").replaceAll("&", "\u00a7"));
							
						}
						
					}
					
				}
			}, 0, 5, TimeUnit.SECONDS));
			
		}
		
	}
	
}
