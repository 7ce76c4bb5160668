package eu.FendeDex.DynAuth_Bungee.SQL;

import eu.FendeDex.DynAuth_Bungee.Main;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class UserData {
	
	private Connection connection = Main.getInstance().getConnection();
	
	public UserData(Connection connection) {
	}
	
	public boolean isRegistered(ProxiedPlayer player) {
		
		try {
			PreparedStatement q = connection.prepareStatement("SELECT `playername` FROM `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` WHERE `playername` = ?");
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
			
			PreparedStatement rs = connection.prepareStatement("INSERT INTO `"+Main.getInstance().getConfig().getString("storage.table_name")+"` (playername, uuid, password, registration_ip, last_ip, online) VALUES (?, ?, ?, ?, ?, ?)");
			rs.setString(1, player.getName());
			rs.setString(2, player.getUniqueId().toString());
			rs.setString(3, password);
			rs.setString(4, player.getAddress().getAddress().getHostAddress());
			rs.setString(5, player.getAddress().getAddress().getHostAddress());
			rs.setInt(6, 1);
			rs.executeUpdate();
			rs.close();
			
			return;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return;
		
	}
	
	public void setStatus(ProxiedPlayer player, int status) {
		
		try {
			
			PreparedStatement rs = connection.prepareStatement("UPDATE `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` SET online=? WHERE `playername` = ?");
			rs.setInt(1, status);
			rs.setString(2, player.getName());
			rs.executeUpdate();
			rs.close();
			
			return;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return;
		
	}
	
	public void updateIP(ProxiedPlayer player) {
		
		try {
			
			PreparedStatement rs = connection.prepareStatement("UPDATE `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` SET last_ip=? WHERE `playername` = ?");
			rs.setString(1, player.getAddress().getAddress().getHostAddress());
			rs.setString(2, player.getName());
			rs.executeUpdate();
			rs.close();
			
			return;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return;
		
	}
	
	public int getStatus(ProxiedPlayer player) {
		
		int status = 0;
		
		try {
			PreparedStatement q = connection.prepareStatement("SELECT `online` FROM `"+ Main.getInstance().getConfig().getString("storage.table_name") +"` WHERE `playername` = ?");
			q.setString(1, player.getName());
			ResultSet rs = q.executeQuery();
			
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
