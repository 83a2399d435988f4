// Stand-in for the ERP framework: the interface through which the scheduler runs a job.
package ibase.scheduler.utility.interfaces;

import java.util.HashMap;

public interface Schedule
{
	String schedule(HashMap arg0) throws Exception;

	String schedule(String scheduleXml) throws Exception;

	String schedulePriority(String arg0) throws Exception;
}
