// Stand-in for the ERP framework's checked exception.
package ibase.webitm.utility;

public class ITMException extends Exception
{
	public ITMException(Exception e)
	{
		super(e);
	}
}
