// Stand-in for the ERP framework's connection driver: the JDBC URL, user and password of a
// transaction database come from the system properties <transDB>.url, .user and .password.
package ibase.system.config;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnDriver
{
	public Connection getConnectDB(String transDB) throws Exception
	{
		return DriverManager.getConnection(System.getProperty(transDB + ".url"), System.getProperty(transDB + ".user"), System.getProperty(transDB + ".password"));
	}
}
