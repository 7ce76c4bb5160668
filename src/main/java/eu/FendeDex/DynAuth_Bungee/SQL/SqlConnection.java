/*
 * Holds one JDBC connection built from a URL prefix, host, database name and credentials. It also
 * offers helpers that create, detect and key the user table. The table helpers use the connection
 * field directly, so connect has to succeed first. Every SQL error is printed and swallowed, so
 * failures show up as a null connection or a false result rather than an exception. createTable
 * leaves id without a key, and alterTable adds the primary key before making id auto-increment.
 */
package eu.FendeDex.DynAuth_Bungee.SQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlConnection {
	
	private Connection connection;
	/**
	 * urlbase is joined directly in front of host, so it must end with the scheme's separator.
	 */
	private String urlbase, host, database, user, pass;
	
	public SqlConnection(String urlbase, String host, String database, String user, String pass) {
		this.urlbase = urlbase;
		this.host = host;
		this.database = database;
		this.user = user;
		this.pass = pass;	
	}
	
	public void connect() {
		
		// isConnected only checks for null, so connect does nothing once any connection object has
		// been assigned.
		if(!isConnected()) {
			
			try {
				
				// The URL is urlbase + host + "/" + database plus a fixed query string that
				// enables autoReconnect and disables SSL.
				connection = DriverManager.getConnection(urlbase + host + "/"+ database + "?autoReconnect=true&useSSL=false", user, pass);
				
			} catch (SQLException e) {
				// On failure the field stays null, so isConnected keeps returning false.
				e.printStackTrace();
			}
			
		}
		
	}
	
	public void disconnect() {
		
		if(isConnected()) {
			
			try {
				
				// The field still holds the closed object afterwards, so isConnected keeps
				// reporting true.
				connection.close();
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	//Returns true if connection is not null
	public boolean isConnected() {
		
		return (connection != null);
		
	}
	
	public Connection getConnection() {
		
		return connection;
		
	}
	
	public void createTable(String tableName) {
		
		try {
			
			// IF NOT EXISTS lets this be called repeatedly. Both timestamp columns default to the
			// current time and refresh on every row update.
			PreparedStatement q = connection.prepareStatement(
					"CREATE TABLE IF NOT EXISTS `"+tableName+"` (\r\n" + 
					"  `id` int(11) NOT NULL,\r\n" + 
					"  `playername` varchar(255) NOT NULL,\r\n" + 
					"  `uuid` varchar(255) NOT NULL,\r\n" + 
					"  `password` varchar(255) NOT NULL,\r\n" + 
					"  `registration_ip` varchar(30) NOT NULL,\r\n" + 
					"  `registration_date` timestamp NOT NULL DEFAULT current_timestamp() ON UPDATE current_timestamp(),\r\n" + 
					"  `last_ip` varchar(30) NOT NULL,\r\n" + 
					"  `last_date` timestamp NOT NULL DEFAULT current_timestamp() ON UPDATE current_timestamp(),\r\n" + 
					"  `online` int(11) NOT NULL DEFAULT 0\r\n"+
					") ENGINE=InnoDB DEFAULT CHARSET=latin1;");
			
			
			q.executeUpdate();
			q.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean checkTable(String tableName) {
		
		try {
			
			PreparedStatement q = connection.prepareStatement("SHOW TABLES LIKE '" + tableName +"';");
			ResultSet rs = q.executeQuery();
			// A single returned row is enough to count the table as present. Any exception below
			// leads to the false at the end.
			boolean exist = rs.next();
			
			q.close();
		
			return exist;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void alterTable(String tableName) {
		
		try {
			
			// The key must exist first, because the following MODIFY makes id AUTO_INCREMENT,
			// which requires id to be indexed.
			PreparedStatement q = connection.prepareStatement("ALTER TABLE `"+tableName+"` ADD PRIMARY KEY (`id`);");
			
			q.executeUpdate();
			q.close();
			
			PreparedStatement q2 = connection.prepareStatement("ALTER TABLE `"+tableName+"` MODIFY `id` int(11) NOT NULL AUTO_INCREMENT;");
			
			q2.executeUpdate();
			q2.close();
			
		} catch (SQLException e) {
			
			e.printStackTrace();
			
		}
		
	}

}
