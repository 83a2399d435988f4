// Stand-in for the ERP framework's scheduler: runs one Schedule class on a schedule XML file.
package ibase.scheduler;

import ibase.scheduler.utility.interfaces.Schedule;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Scheduler
{
	// args: the Schedule class name, the schedule XML file
	public static void main(String[] args) throws Exception
	{
		Schedule schedule = (Schedule) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		schedule.schedule(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
	}
}
