/*
 * Uploads a bank's generated payment XML files to that bank's SFTP server, using settings read as
 * JSON from the PAY_INT_ARGS column of the bank's BANK row. The two static helpers parse that JSON
 * and read string fields from it, and UNSHSBC uses them too. uploadFileToSFTP opens a
 * password-authenticated JSch session and an sftp channel, then changes to the remote folder. It
 * puts each .xml file from XML_files and moves it to Uploaded_files only after its put succeeds.
 * Every failure is rethrown as ITMException, and the channel and session are closed in every case.
 */
package ibase.bankIntegration;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.json.Json;
import javax.json.JsonObject;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

public class CommonMethods
{
	public static JsonObject parseJsonString(String jsonString)
	{
		// A null string throws a NullPointerException in the StringReader constructor, and text
		// that is not a JSON object makes readObject throw.
		return Json.createReader(new StringReader(jsonString)).readObject();
	}

	//Returns the key's string value, "" when the key is absent
	public static String getValueFromJson(JsonObject jsonObject, String key)
	{
		// The default also comes back when the value is not a JSON string, so "sftp_port":22 gives
		// "" where "sftp_port":"22" gives "22".
		return jsonObject.getString(key, "");
	}

	/**
	 * Puts every XML file of the bank's XML_files folder on the bank's SFTP server, then moves each
	 * sent file into the Uploaded_files folder beside it.
	 */
	public String uploadFileToSFTP(String bankCode, UserInfoBean userInfo) throws ITMException
	{
		BaseLogger.log("3", null, null, "Inside uploadFileToSFTP bankCode[ " + bankCode + "]");
		Session session = null;
		ChannelSftp channelSftp = null;
		int uploadCount = 0;
		try
		{
			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			// Doubling single quotes keeps the code a single SQL literal, so O'B becomes BANK_CODE
			// = 'O''B'.
			String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS", "BANK_CODE  = '" + bankCode.replace("'", "''") + "'", userInfo.getTransDB());
			JsonObject payIntArgsJSON = parseJsonString(payIntArgs);
			String bankFolderPath = getValueFromJson(payIntArgsJSON, "bank_specific_folder");
			File uploadedFolder = new File(bankFolderPath, "Uploaded_files");
			uploadedFolder.mkdirs();
			// The port must be a numeric JSON string. An absent or non-numeric port fails parseInt
			// before any connection is made.
			session = new JSch().getSession(getValueFromJson(payIntArgsJSON, "sftp_user"), getValueFromJson(payIntArgsJSON, "sftp_host"), Integer.parseInt(getValueFromJson(payIntArgsJSON, "sftp_port")));
			session.setPassword(getValueFromJson(payIntArgsJSON, "sftp_password"));
			// With this off, JSch accepts whatever host key the server presents, even one with no
			// known_hosts entry.
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect();
			channelSftp = (ChannelSftp) session.openChannel("sftp");
			channelSftp.connect();
			channelSftp.cd(getValueFromJson(payIntArgsJSON, "sftp_remote_folder"));
			// This is null when XML_files does not exist. The suffix test is case-sensitive, so
			// A.XML is skipped.
			File[] files = new File(bankFolderPath, "XML_files").listFiles((dir, name) -> name.endsWith(".xml"));
			if (files != null)
			{
				for (File file : files)
				{
					channelSftp.put(file.getAbsolutePath(), file.getName());
					// The move comes after the put, so a failed put leaves the file in XML_files
					// for the next run. Files moved earlier in the same run stay moved, and
					// REPLACE_EXISTING overwrites any older upload with the same name.
					Files.move(file.toPath(), new File(uploadedFolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					uploadCount++;
					BaseLogger.log("3", null, null, "Uploaded to SFTP: " + file.getName());
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3", null, null, "Error in uploadFileToSFTP: [" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		}
		finally
		{
			// The channel is closed before the session that carries it.
			if (channelSftp != null)
			{
				channelSftp.disconnect();
			}
			if (session != null)
			{
				session.disconnect();
			}
		}
		return uploadCount + " file(s) uploaded to SFTP";
	}
}
