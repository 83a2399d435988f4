// Stand-in for the ERP framework's user info: the user's transaction database name.
package ibase.utility;

public class UserInfoBean
{
	private String transDB = "";

	public UserInfoBean()
	{
	}

	public UserInfoBean(String userInfoXml) throws Exception
	{
		transDB = new E12GenericUtility().parseString(userInfoXml).getElementsByTagName("transDB").item(0).getTextContent().trim();
	}

	public String getTransDB()
	{
		return transDB;
	}
}
