// Stand-in for the ERP framework's DB access: one column of the first row that meets the
// caller's SQL condition.
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBAccessEJB
{
	public String getDBColumnValue(String table, String column, String condition, String transDB) throws Exception
	{
		try (Connection conn = new ConnDriver().getConnectDB(transDB); Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT " + column + " FROM " + table + " WHERE " + condition))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
