/*
 * Reads and writes one player's row in the table named by storage.table_name, matching rows by
 * player name rather than UUID. Each method prepares a statement on the shared connection, runs it
 * and closes it. On SQLException it prints the trace and returns its default of false, 0 or null.
 * The getters read every matching row and keep the last value. registerPlayer writes the current
 * address as both registration and last IP with status 1, and setStatus and updateIP change those
 * columns later.
 */
package eu.FendeDex.DynAuth_Bungee.SQL;

import eu.FendeDex.DynAuth_Bungee.Main;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class UserData {
	
	/**
	 * Every instance uses the connection Main returns at the moment the object is created.
	 */
	private Connection connection = Main.getInstance().getConnection();
	
	public UserData(Connection connection) {
	}
	
	public boolean isRegistered(ProxiedPlayer player) {
		
		try {
			PreparedStatement q = connection.prepareStatement("SELECT `playername` FROM `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` WHERE `playername` = ?");
			// This is an exact match on the name column; the player's UUID plays no part.
			q.setString(1, player.getName());
			
			ResultSet resultat = q.executeQuery();
			
			boolean isRegistered = resultat.next(); //True if a matching row exists
			
			q.close();
			
			return isRegistered;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void registerPlayer(ProxiedPlayer player, String password) {
		
		try {
			
			// id, registration_date and last_date are left out, so the table defaults fill them,
			// with id coming from the auto-increment that alterTable adds.
			PreparedStatement q = connection.prepareStatement("INSERT INTO `"+Main.getInstance().getConfig().getString("storage.table_name")+"` (playername, uuid, password, registration_ip, last_ip, online) VALUES (?, ?, ?, ?, ?, ?)");
			q.setString(1, player.getName());
			q.setString(2, player.getUniqueId().toString());
			q.setString(3, password);
			q.setString(4, player.getAddress().getAddress().getHostAddress());
			q.setString(5, player.getAddress().getAddress().getHostAddress());
			// online starts at 1, so a freshly registered player already reads as authenticated in
			// getStatus.
			q.setInt(6, 1);
			q.executeUpdate();
			q.close();
			
			return;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return;
		
	}
	
	public void setStatus(ProxiedPlayer player, int status) {
		
		try {
			
			// This updates every row with the given name. With no row, nothing changes and no
			// error is raised. A change also refreshes both ON UPDATE timestamp columns.
			PreparedStatement q = connection.prepareStatement("UPDATE `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` SET online=? WHERE `playername` = ?");
			q.setInt(1, status);
			q.setString(2, player.getName());
			q.executeUpdate();
			q.close();
			
			return;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return;
		
	}
	
	/**
	 * Stores the current host address as last_ip, the value LoginListener compares against for
	 * auto-login.
	 */
	public void updateIP(ProxiedPlayer player) {
		
		try {
			
			PreparedStatement q = connection.prepareStatement("UPDATE `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` SET last_ip=? WHERE `playername` = ?");
			q.setString(1, player.getAddress().getAddress().getHostAddress());
			q.setString(2, player.getName());
			q.executeUpdate();
			q.close();
			
			return;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return;
		
	}
	
	public int getStatus(ProxiedPlayer player) {
		
		// 0 is returned when no row exists or the query fails, which AuthPhaseListener treats the
		// same as logged out.
		int status = 0;
		
		try {
			PreparedStatement q = connection.prepareStatement("SELECT `online` FROM `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` WHERE `playername` = ?");
			q.setString(1, player.getName());
			ResultSet rs = q.executeQuery();
			
			// If several rows share the name, the last one read decides the status.
			while (rs.next())
			{
				status = rs.getInt("online");
			}
			
			q.close();
			
			return status;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
		return status;
		
	}
	
	public String getRegistrationIP(ProxiedPlayer player) {
		
		// Stays null when no row matches or the query fails.
		String registrationIP = null;
		
		try {
			PreparedStatement q = connection.prepareStatement("SELECT `registration_ip` FROM `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` WHERE `playername` = ?");
			q.setString(1, player.getName());
			ResultSet rs = q.executeQuery();
			
			while (rs.next())
			{
				registrationIP = rs.getString("registration_ip");
			}
			
			q.close();
			
			return registrationIP;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
		return registrationIP;
		
	}
	
	public String getLastIP(ProxiedPlayer player) {
		
		// LoginListener calls equalsIgnoreCase on this result, and it only calls getLastIP after
		// isRegistered has found a row.
		String lastIP = null;
		
		try {
			PreparedStatement q = connection.prepareStatement("SELECT `last_ip` FROM `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` WHERE `playername` = ?");
			q.setString(1, player.getName());
			ResultSet rs = q.executeQuery();
			
			while (rs.next())
			{
				lastIP = rs.getString("last_ip");
			}
			
			q.close();
			
			return lastIP;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
		return lastIP;
		
	}
	
	public String getPassword(ProxiedPlayer player) {
		
		// Stays null when no row matches or the query fails. Otherwise it holds the column exactly
		// as stored.
		String password = null;
		
		try {
			PreparedStatement q = connection.prepareStatement("SELECT `password` FROM `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` WHERE `playername` = ?");
			q.setString(1, player.getName());
			ResultSet rs = q.executeQuery();
			
			while (rs.next())
			{
				password = rs.getString("password");
			}
			
			q.close();
			
			return password;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
		return password;
		
	}

}
