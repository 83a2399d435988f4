/*
 * Drives ScheduledSFTPUploader against a fresh in-memory H2 database and temporary folders. Some
 * tests also use a local SFTP server. The tests check three cases: missing payment files are
 * written when fewer files than confirmed payments exist, files are uploaded when the counts are
 * equal, and nothing is uploaded when files outnumber payments. A further test pins how
 * findMissingGeneratedFiles matches file names to payment ids.
 */
package ibase.bankIntegration.scheduledSFTP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bank.sftp.BankSftpServer;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScheduledSFTPUploaderTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Static so that each setUp names a new database (erp0, erp1, …) and no test sees another
	 * test's rows. DB_CLOSE_DELAY=-1 keeps each database alive between the separate connections
	 * sql() opens.
	 */
	private static int dbCount = 0;
	private File bankFolder;
	private File xmlFolder;

	@Before
	public void setUp() throws Exception
	{
		// The ConnDriver stub reads erp.url, erp.user and erp.password for transDB "erp".
		System.setProperty("erp.url", "jdbc:h2:mem:erp" + dbCount++ + ";DB_CLOSE_DELAY=-1");
		System.setProperty("erp.user", "sa");
		System.setProperty("erp.password", "");
		bankFolder = temp.newFolder("bank");
		xmlFolder = new File(bankFolder, "XML_files");
		sql("RUNSCRIPT FROM 'src/main/resources/schema.sql'");
		// The log time is one hour back, earlier than the ten-minutes-old timestamps that
		// payments() gives each payment.
		sql("INSERT INTO schedule_log VALUES ('sch-1310637816', ?)", new Timestamp(System.currentTimeMillis() - 3600000));
	}

	private void sql(String sql, Object... params) throws Exception
	{
		try (Connection conn = new ConnDriver().getConnectDB("erp"); PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				pstmt.setObject(i + 1, params[i]);
			}
			pstmt.execute();
		}
	}

	private void bank(int sftpPort) throws Exception
	{
		// The port is written as a JSON string because getValueFromJson reads only string values.
		// No company_account or bank_bic is set, so those elements are written empty.
		sql("INSERT INTO BANK VALUES ('HSBC', ?)", "{\"bank_specific_folder\":\"" + bankFolder.getPath() + "\",\"company_name\":\"Acme\",\"sftp_host\":\"localhost\",\"sftp_port\":\""
			+ sftpPort + "\",\"sftp_user\":\"bank\",\"sftp_password\":\"secret\",\"sftp_remote_folder\":\"/\"}");
	}

	private void payments(String... idAndAmounts) throws Exception
	{
		// The arguments come in pairs of id and amount: ("ABC1", "10") is one payment.
		for (int i = 0; i < idAndAmounts.length; i += 2)
		{
			sql("INSERT INTO misc_payment VALUES (?, 'HSBC', 'Y', ?, ?, 'GBP', 'Payee', 'GB01')", idAndAmounts[i], new Timestamp(System.currentTimeMillis() - 600000), idAndAmounts[i + 1]);
		}
	}

	private void files(String... names) throws Exception
	{
		xmlFolder.mkdirs();
		for (String name : names)
		{
			// The files are empty, because only their names matter to the uploader.
			new File(xmlFolder, name).createNewFile();
		}
	}

	private void schedule() throws Exception
	{
		new ScheduledSFTPUploader().schedule(new String(Files.readAllBytes(Paths.get("stubs/schedule.xml")), "UTF-8"));
	}

	@Test
	public void fewerFilesThanPaymentsWritesMissingPaymentFiles() throws Exception
	{
		bank(0);
		// ZERO1 has amount 0, which the generator rejects, so no file is expected for it. ABC1's
		// 100.5 appears as 100.50.
		payments("ABC1", "100.5", "ZERO1", "0", "ABC2", "20");
		schedule();
		String abc1 = new String(Files.readAllBytes(new File(xmlFolder, "ABC1.xml").toPath()), "UTF-8");
		assertTrue(abc1, abc1.contains("<EndToEndId>ABC1</EndToEndId>") && abc1.contains("<InstdAmt Ccy=\"GBP\">100.50</InstdAmt>"));
		assertTrue(new File(xmlFolder, "ABC2.xml").exists());
		assertFalse(new File(xmlFolder, "ZERO1.xml").exists());
	}

	@Test
	public void equalCountUploadsFilesAndMoreFilesThanPaymentsUploadsNothing() throws Exception
	{
		File serverFolder = temp.newFolder("server");
		SshServer sshd = BankSftpServer.start(0, "bank", "secret", serverFolder.getPath());
		try
		{
			bank(sshd.getPort());
			payments("ABC1", "10", "ABC2", "20");
			files("ABC1.xml", "ABC2.xml");
			schedule();
			// The server's root "/" maps to serverFolder, so uploads land here. Sorting is needed
			// because list() order is unspecified.
			String[] uploaded = serverFolder.list();
			Arrays.sort(uploaded);
			assertArrayEquals(new String[] { "ABC1.xml", "ABC2.xml" }, uploaded);
			// Uploaded files are moved to Uploaded_files, which is outside XML_files.
			assertEquals(0, xmlFolder.list().length);

			// Three files against two payments leaves XML_files at three and the server still
			// holding two.
			files("A.xml", "B.xml", "C.xml");
			schedule();
			assertEquals(3, xmlFolder.list().length);
			assertEquals(2, serverFolder.list().length);
		}
		finally
		{
			sshd.stop();
		}
	}

	@Test
	public void fileCountsForPaymentWhoseIdIsItsName() throws Exception
	{
		payments("ABC1", "10", "ABC2", "20");
		// abc1.xml matches ABC1 regardless of case, but abc22.xml and x_abc2.xml do not match
		// ABC2, so only "abc2" comes back, in lower case.
		files("abc1.xml", "abc22.xml", "x_abc2.xml");
		assertEquals(Collections.singletonList("abc2"), new ScheduledSFTPUploader().findMissingGeneratedFiles(xmlFolder.getPath(),
			new Timestamp(System.currentTimeMillis() - 3600000), new Timestamp(System.currentTimeMillis()), new UserInfoBean("<userInfo><transDB>erp</transDB></userInfo>")));
	}
}
