/*
 * Opens JDBC connections from the settings in config.properties and closes resources quietly.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to the database named by url, user and password in config.properties.
 */
public class DBUtils {
	private static final String FILE="config.properties";

	/**
	 * Reads the settings anew on each call and rethrows SQL failures unchecked.
	 */
	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(PropertiesUtils.getValue("url", FILE), PropertiesUtils.getValue("user", FILE), PropertiesUtils.getValue("password", FILE));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Skips nulls and prints any close failure, so the remaining resources still close.
	 */
	public static void closeAll(AutoCloseable... all) {
		for (AutoCloseable c : all) {
			try {
				if(c!=null)
					c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
