package ibase.bankIntegration.scheduledSFTP;

import ibase.bankIntegration.CommonMethods;
import ibase.bankIntegration.unsHsbc.UNSHSBC;
import ibase.scheduler.utility.interfaces.Schedule;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A scheduled job that reads BANK_CODE from the schedule XML and checks generated XML files
 * against confirmed payments since the last logged run. It then either regenerates the missing
 * files or uploads. Fields keep their values between calls on the same instance.
 */
public class ScheduledSFTPUploader implements Schedule
{
	E12GenericUtility e12GenericUtility = new E12GenericUtility();
    boolean bankCodeBool = false;
    String formattedTime = "";
    String bankCode = "";
    String schId = "sch-1310637816";
    UserInfoBean userInfoGlobal = new UserInfoBean();
    NodeList argNodeList = null;
	public ScheduledSFTPUploader()
	{
		
	}

	@Override
	public String schedule(HashMap arg0) throws Exception {
		return null;
	}
	
	
	@Override
	public String schedule(String scheduleXml) throws Exception {
		BaseLogger.log("3",null,null,"ScheduledSFTPUploader rtk calling test 29-jan------------------");
		BaseLogger.log("3", null, null, "name::[ "+scheduleXml+" ]");
		Document schdulerInfoDocument    = e12GenericUtility.parseString(scheduleXml);
		// The user info is built from the first child node of USERINFOXML. The same object is kept
		// in userInfoGlobal.
		UserInfoBean userInfo     		 = new UserInfoBean(e12GenericUtility.serializeDom(schdulerInfoDocument.getElementsByTagName("USERINFOXML").item(0).getChildNodes().item(0)));
		//Set Global userInfo
		userInfoGlobal = userInfo;
		argNodeList      				 = schdulerInfoDocument.getElementsByTagName("ACTUALPARAMETER");
		String uploadFileToSFTPResult = "";
		// Only element nodes whose name attribute is BANK_CODE, in any case, set bankCode, and the
		// last such node wins. If none appears, bankCode keeps its value from an earlier call on
		// this instance, initially empty.
		for(int i=0;i<argNodeList.getLength();i++)
		{			
			Node childNode		= argNodeList.item(i);	
			if(childNode.getNodeType()==Node.ELEMENT_NODE && childNode!=null)
			{
				System.out.println("childNode rtk=["+childNode+"]");
				bankCodeBool 		= isParameterPresent(childNode,"BANK_CODE");
				if(bankCodeBool && childNode.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase("BANK_CODE"))
				{
					// An empty BANK_CODE element has no first child, so this throws
					// NullPointerException.
					bankCode = E12GenericUtility.checkNull(childNode.getFirstChild().getNodeValue());
					System.out.println("BankCode = ["+bankCode+"]");
				}
				
				
				
			}
		}//End of parent for Loop to check every arguments

		
		CommonMethods commonMethods = new CommonMethods();
		DBAccessEJB dbAccessEJB = new DBAccessEJB();
		// Quotes are doubled since the bank code is embedded in the SQL condition
		String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS", "BANK_CODE  = '"+this.bankCode.replace("'", "''")+"'", userInfo.getTransDB());
		BaseLogger.log("3",null,null,"Inside actionHandler generateXML.. payIntArgs[ "+payIntArgs+"]");
		JsonObject payIntArgsJSON = CommonMethods.parseJsonString(payIntArgs);
		String localFolderPath = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_folder");
		// Files are read from an XML_files subfolder of bank_specific_folder in the bank's
		// PAY_INT_ARGS JSON. For example, "/data/bank" becomes "/data/bank/XML_files" on Unix.
		localFolderPath = localFolderPath + File.separator + "XML_files";
		BaseLogger.log("3",null,null,"Inside localFolderPath[ "+localFolderPath+"]");
		int fileCount = 0;
        File localFolder = new File(localFolderPath);
        if (localFolder.exists() && localFolder.isDirectory()) {
            // The filter is case-sensitive, so "A.XML" is not counted. listFiles returns null on
            // an I/O error, which leaves the count at zero.
            File[] files = localFolder.listFiles((dir, name) -> name.endsWith(".xml"));
            if (files != null) {
                fileCount = files.length;
            }
        }
        BaseLogger.log("3",null,null, "Number of XML files in the local folder: " + fileCount);
        // The pattern "yyyy-MM-dd HH:mm:ss" is the form Timestamp.valueOf parses in
        // getConfirmedTransactionCount. Changing it makes that call throw
        // IllegalArgumentException. This local shadows the field of the same name, which stays
        // empty.
        LocalDateTime    currentTime = LocalDateTime.now();
	    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formattedTime = currentTime.format(formatter);
        BaseLogger.log("3",null,null,"File uploaded at Time : "+formattedTime);
        
 		// This is the newest LAST_EXE_DATE in schedule_log, or null when no row exists. It becomes
 		// the lower bound of both payment queries.
 		Timestamp startingTimestamp = getStartingTimestamp(scheduleXml, userInfo);
		BaseLogger.log("3", null, null, "startingTimestampTime : "+startingTimestamp);
		//Get the count of confirmed Transactions in misc_payment table
		int count = getConfirmedTransactionCount(scheduleXml, userInfo, formattedTime);
		BaseLogger.log("3", null, null, "Trancasction confirm in misc_payment table Count: " + count);
		//Compare confirmed_Transactions count with generated XML's 
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		// Files are compared with confirmed payments by number only. Fewer files regenerates the
		// missing ones, an equal count uploads, and more files than payments does nothing in this
		// run.
		if (fileCount < count) 
		{
		    BaseLogger.log("3",null,null,"Calling processMissingFiles at: " + currentTimestamp);
		    // Missing files are only generated here, not uploaded. Upload happens in a later run
		    // once the counts are equal.
		    processMissingFiles(localFolderPath, startingTimestamp, currentTimestamp, userInfo);
		} 
		else if (fileCount == count) 
		{
			//Upload the existing xml to SFTP folder
			uploadFileToSFTPResult = commonMethods.uploadFileToSFTP(bankCode,userInfo);
		}
		
		// The upload result is only printed. schedule always returns null.
		System.out.println("uploadFileToSFTPResult rtk=["+uploadFileToSFTPResult+"]");
		return null;
	}
	


	@Override
	public String schedulePriority(String arg0) throws Exception {
		return null;
	}
	/**
	 * Method Used to check Parameters in ARGUMENT 
	 * @param childNode
	 * @param attribName
	 * @return boolean
	 */
	private boolean isParameterPresent(Node childNode , String attribName) throws ITMException
	{
		// This returns true only when the name attribute equals attribName, ignoring case. A node
		// without a name attribute throws, and the exception is wrapped in ITMException, which
		// ends the run.
		boolean attribFound = false ;
		try
		{
			System.out.println("attribFound test= ["+childNode.getAttributes()+"]");
			if(childNode!=null && childNode.getAttributes()!=null)
			{
				System.out.println("attribFound name= ["+childNode.getAttributes().getNamedItem("name").getNodeValue()+"]");
				if(childNode.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(attribName))
						attribFound = true;
			}
			
		}catch(Exception e)
		{
			throw new ITMException(e);
		}
		System.out.println("attribFound = ["+attribFound+"]");
		return attribFound;
	}
	/**
	 * Method to fetch the starting timestamp from the schedule log.
	 * 
	 * @param schId The schedule ID to fetch the timestamp for.
	 * @param userInfo User information for the current session.
	 * @return The starting timestamp.
	 * @throws Exception If an error occurs during the process.
	 */
	public Timestamp getStartingTimestamp(String schId, UserInfoBean userInfo) throws Exception {
		
	    BaseLogger.log("3", null, null, "Inside the method getStartingTimestamp:: \t");
	    Connection dbConnection = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    Timestamp startingTimestamp = null;
	    schId = "sch-1310637816";
	    try {
	        ConnDriver driver = new ConnDriver();
	        String transDB = userInfo.getTransDB();
	        dbConnection = driver.getConnectDB(transDB);

	        // FETCH FIRST 1 ROW ONLY with the descending order picks only the latest execution.
	        // The database must support the SQL row-limiting clause.
	        String query = "SELECT LAST_EXE_DATE FROM schedule_log WHERE SCH_ID = ? ORDER BY LAST_EXE_DATE DESC FETCH FIRST 1 ROW ONLY";
	        pstmt = dbConnection.prepareStatement(query);
	        pstmt.setString(1, schId);
	        rs = pstmt.executeQuery();

	        if (rs.next()) {
	        	startingTimestamp = rs.getTimestamp("LAST_EXE_DATE");
	        }
	    } catch (Exception e) {
	        // Query failures are rethrown with the cause. Failures while closing in finally are
	        // only logged, so they never replace the result or the original exception.
	        BaseLogger.log("3", null, null, "Error in getStartingTimestamp: [" + E12GenericUtility.getStackTrace(e) + "]");
	        throw new Exception("Error fetching the starting timestamp: " + e.getMessage(), e);
	    } finally {
	        if (rs != null) {
	            try {
	                rs.close();
	            } catch (Exception e) {
	                BaseLogger.log("3", null, null, "Error closing ResultSet: [" + E12GenericUtility.getStackTrace(e) + "]");
	            }
	        }
	        if (pstmt != null) {
	            try {
	                pstmt.close();
	            } catch (Exception e) {
	                BaseLogger.log("3", null, null, "Error closing PreparedStatement: [" + E12GenericUtility.getStackTrace(e) + "]");
	            }
	        }
	        if (dbConnection != null) {
	            try {
	                dbConnection.close();
	            } catch (Exception e) {
	                BaseLogger.log("3", null, null, "Error closing Connection: [" + E12GenericUtility.getStackTrace(e) + "]");
	            }
	        }
	    }
	    BaseLogger.log("3", null, null, "startingTimestamp ===> [" + startingTimestamp + "]");
	    return startingTimestamp;
	}

	/**
	 * Method to fetch the total count of confirmed transactions between the starting timestamp and the current time.
	 * 
	 * @param schId The schedule ID.
	 * @param userInfo User information for the current session.
	 * @param formattedTime The formatted current date and time (used for CONF_DATE filter).
	 * @return The total count of confirmed transactions as an integer.
	 * @throws Exception If an error occurs during the process.
	 */
	
	public int getConfirmedTransactionCount(String schId, UserInfoBean userInfo,String formattedTime) throws Exception {
		   BaseLogger.log("3", null, null, "Inside the method getConfirmedTransactionCount--> \t");
		    // Only rows with CONFIRMED = 'Y', net_amt > 0 and conf_date inside the window are
		    // counted. BETWEEN includes both ends. The ID lookup in getConfirmedTransactionIds has
		    // no net_amt condition.
		    String query = "SELECT COUNT(*) AS total_confirmed_transactions " +
		                   "FROM misc_payment " +
		                   "WHERE CONFIRMED = 'Y' AND net_amt > 0 AND conf_date BETWEEN ? AND ?";
		    int totalCount = 0;
		    Connection dbConnection = null;
		    PreparedStatement pstmt = null;
		    ResultSet rs = null;
		    try {
		    	 ConnDriver driver = new ConnDriver();
		         dbConnection = driver.getConnectDB(userInfo.getTransDB());

		        // Fetch starting timestamp
		       Timestamp startingTimestamp = getStartingTimestamp(schId, userInfo);
		       pstmt=dbConnection.prepareStatement(query);
		       pstmt.setTimestamp(1, startingTimestamp);
		       pstmt.setTimestamp(2, Timestamp.valueOf(formattedTime));
		        rs = pstmt.executeQuery();

		        // Get the total count of confirmed transactions
		        if (rs.next()) {
		            totalCount = rs.getInt("total_confirmed_transactions");
		        }
		    } catch (Exception e) {
		        
		        throw new Exception("Error fetching confirmed transaction count: " + e.getMessage(), e);
		    } finally {
		    	// Ensure resources are properly closed
			    if (rs != null) {
			        rs.close();
			    }
			    if (pstmt != null) {
			        pstmt.close();
			    }
			    if (dbConnection != null) {
			        dbConnection.close();
			    }
		    }
		    BaseLogger.log("3", null, null, "totalCount of transactions:: ===> [" + totalCount + "]");
		    return totalCount;
	}
	/**
	 * Identifies missing XML files by comparing confirmed transaction IDs with generated file names.
	 * 
	 * @param localFolderPath The local folder containing XML files.
	 * @param startingTimestamp The timestamp when the schedule log execution started.
	 * @param currentTimestamp The current timestamp until which transactions should be checked.
	 * @param userInfo User information for the current session.
	 * @return A list of transaction IDs that are missing corresponding XML files.
	 * @throws Exception If an error occurs during the process.
	 */
	public List<String> findMissingGeneratedFiles(String localFolderPath, Timestamp startingTimestamp, Timestamp currentTimestamp, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3", null, null, "Inside findMissingGeneratedFiles...");
	    List<String> missingFiles = new ArrayList<>();
	    
	    // Fetch confirmed transaction IDs
	    List<String> confirmedTranIds = getConfirmedTransactionIds(startingTimestamp, currentTimestamp, userInfo);
	    BaseLogger.log("3", null, null, "Confirmed Transactions: " + confirmedTranIds);
	    
	    File localFolder = new File(localFolderPath);
	    Set<String> localFileNames = new HashSet<>();
	    
	    if (localFolder.exists() && localFolder.isDirectory()) {
	        File[] files = localFolder.listFiles((dir, name) -> name.endsWith(".xml"));
	        if (files != null) {
	            for (File file : files) {
	                // Names are trimmed and lowercased so they can be compared with the equally
	                // normalised transaction IDs.
	                localFileNames.add(file.getName().trim().toLowerCase()); // Normalize case
	            }
	        }
	    }
	    
	    BaseLogger.log("3", null, null, "Files in Local Folder: " + localFileNames);
	    
	    for (String tranId : confirmedTranIds) {
	        // A null tran_id from the query would throw NullPointerException here.
	        tranId = tranId.trim().toLowerCase(); // Normalize case for comparison
	        boolean isFileFound = false;
	        
	        // Check if a generated file is named after the transaction ID
	        for (String fileName : localFileNames) {
	            // The whole lowercased name must match. For tranId "abc1", "abc1.xml" matches, but
	            // "abc10.xml" and "x_abc1.xml" do not.
	            if (fileName.equals(tranId + ".xml")) { // Ensures file is tran_id.xml
	                isFileFound = true;
	                break;
	            }
	        }
	        
	        if (!isFileFound) {
	            BaseLogger.log("3", null, null, "Missing file for transaction: " + tranId);
	            missingFiles.add(tranId);
	        }
	    }
	    
	    BaseLogger.log("3", null, null, "Final Missing Files: " + missingFiles);
	    return missingFiles;
	}
	/**
	 * Fetches confirmed transaction IDs from the database between two timestamps.
	 * 
	 * @param startingTimestamp The timestamp when the schedule log execution started.
	 * @param currentTimestamp The current timestamp until which transactions should be checked.
	 * @param userInfo User information for the current session.
	 * @return A list of confirmed transaction IDs.
	 * @throws Exception If an error occurs during the query execution.
	 */
	private List<String> getConfirmedTransactionIds(Timestamp startingTimestamp, Timestamp currentTimestamp, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3", null, null, "Inside the method getConfirmedTransactionIds::::: \t");
	    String query = "SELECT tran_id FROM misc_payment WHERE CONFIRMED = 'Y' AND conf_date BETWEEN ? AND ?";
	    List<String> confirmedTranIds = new ArrayList<>();
	    Connection dbConnection= null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    try {
	    	ConnDriver driver = new ConnDriver();
	        dbConnection = driver.getConnectDB(userInfo.getTransDB());
	        pstmt = dbConnection.prepareStatement(query);
	        pstmt.setTimestamp(1, startingTimestamp);
	        pstmt.setTimestamp(2, currentTimestamp);
	        rs = pstmt.executeQuery();
	        
	        while (rs.next()) {
	            confirmedTranIds.add(rs.getString("tran_id"));
	        }
	    } catch (Exception e) {
	        
	        throw new Exception("Error fetching confirmed transaction IDs: " + e.getMessage(), e);
	    }finally {
	        if (rs != null) rs.close();
	        if (pstmt != null) pstmt.close();
	        if (dbConnection != null) dbConnection.close();
	    }
	    BaseLogger.log("3", null, null, "confirmedTranIds in getConfirmedTransactionIds :::-->  \t"+confirmedTranIds);
	    return confirmedTranIds;
	}
	
	//Generates the bank specific XML for each transaction whose file is missing
	public void processMissingFiles(String localFolderPath, Timestamp startingTimestamp, Timestamp currentTimestamp, UserInfoBean userInfo) throws Exception {
	    BaseLogger.log("3", null, null, "Inside the method processMissingFiles....\t");
	    BaseLogger.log("3", null, null, "startingTimestamp:::\t"+startingTimestamp);
	    BaseLogger.log("3", null, null, "currentTimestamp\t"+currentTimestamp);
		UNSHSBC unshsbc = new UNSHSBC();
		 	
	    // Find missing files
	    List<String> missingFiles = findMissingGeneratedFiles(localFolderPath, startingTimestamp, currentTimestamp, userInfo);
	    
	    //Logic to generate XML for Missing files
	    for(String tranID : missingFiles)
	    {
	    	BaseLogger.log("3", null, null, "TranId....\t"+tranID);
	    	// Generate Bank Specific XML
			// An ITMException for one transaction is only logged, so generation continues with the
			// rest. Any other exception stops the loop and the schedule run.
			try {
				String result = unshsbc.generateBankSpecificXML(userInfo, tranID);
				 BaseLogger.log("3",null, null,"XML generated for Tran ID: " + tranID + " - Result: " + result);
			} catch (ITMException e) {
				BaseLogger.log("3",null, null,"Error generating XML for Tran ID: " + tranID + " - " + e.getMessage());
			}
	    }
	    
	}
}
