// Stand-in for the ERP framework's logger: prints each message.
package ibase.utility;

public class BaseLogger
{
	public static void log(String level, Object source, Object userInfo, String message)
	{
		System.out.println("[" + level + "] " + message);
	}
}
