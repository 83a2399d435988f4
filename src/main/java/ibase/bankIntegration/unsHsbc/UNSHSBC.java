/*
 * Builds a one-payment ISO 20022 pain.001.001.03 credit-transfer file and writes it as
 * XML_files/<tran_id>.xml under the bank folder from PAY_INT_ARGS. That folder is the one
 * CommonMethods.uploadFileToSFTP sends from. The payment row supplies the id, amount, currency and
 * payee, and the bank's JSON supplies the company name, account, BIC and folder. addElement builds
 * every element of the group header, payment information and single transaction in the pain
 * namespace. The connection, statement and result set are closed whether the method succeeds or
 * fails.
 */
package ibase.bankIntegration.unsHsbc;

import ibase.bankIntegration.CommonMethods;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.json.JsonObject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the HSBC payment file, an ISO 20022 pain.001.001.03 customer credit transfer
 * initiation, for one confirmed payment into the bank's XML_files folder.
 */
public class UNSHSBC
{
	/**
	 * addElement creates every element in this namespace without a prefix, so the whole tree
	 * shares one default namespace.
	 */
	private static final String PAIN_NAMESPACE = "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03";
	/**
	 * The instance is needed only for serializeDom; checkNull and getStackTrace are called
	 * statically.
	 */
	E12GenericUtility e12GenericUtility = new E12GenericUtility();

	public UNSHSBC()
	{
	}

	public String generateBankSpecificXML(UserInfoBean userInfo, String tranID) throws ITMException
	{
		BaseLogger.log("3", null, null, "Inside generateBankSpecificXML tranID[ " + tranID + "]");
		Connection dbConnection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String result = "";
		try
		{
			ConnDriver driver = new ConnDriver();
			dbConnection = driver.getConnectDB(userInfo.getTransDB());
			// Lowering both sides lets "abc1" find a stored "ABC1". Only the first matching row is
			// read.
			pstmt = dbConnection.prepareStatement("SELECT tran_id, bank_code, net_amt, curr_code, payee_name, payee_acct FROM misc_payment WHERE CONFIRMED = 'Y' AND LOWER(tran_id) = LOWER(?)");
			pstmt.setString(1, tranID);
			rs = pstmt.executeQuery();
			if (!rs.next())
			{
				throw new Exception("No confirmed payment with tran_id " + tranID);
			}
			// The stored spelling is what appears in MsgId, PmtInfId, EndToEndId and the file
			// name, so a request for "abc1" writes ABC1.xml.
			String tranId = rs.getString("tran_id");
			// Two decimals, rounded half up: 100.5 becomes 100.50 and 10.005 becomes 10.01. A null
			// net_amt throws here and is wrapped like any other failure.
			BigDecimal netAmt = rs.getBigDecimal("net_amt").setScale(2, RoundingMode.HALF_UP);
			// The uploader counts only payments above zero, so a file for any other would keep
			// the counts from matching.
			if (netAmt.signum() <= 0)
			{
				throw new Exception("net_amt of payment " + tranId + " is not above zero: " + netAmt);
			}
			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			// The bank is the one on the payment row. A null bank_code throws on replace.
			String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS", "BANK_CODE  = '" + rs.getString("bank_code").replace("'", "''") + "'", userInfo.getTransDB());
			JsonObject payIntArgsJSON = CommonMethods.parseJsonString(payIntArgs);
			String companyName = CommonMethods.getValueFromJson(payIntArgsJSON, "company_name");

			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElementNS(PAIN_NAMESPACE, "Document");
			document.appendChild(root);
			Element initiation = addElement(root, "CstmrCdtTrfInitn", null);
			Element groupHeader = addElement(initiation, "GrpHdr", null);
			addElement(groupHeader, "MsgId", tranId);
			// Local time to the second, with no zone offset.
			addElement(groupHeader, "CreDtTm", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
			// The file always holds exactly one transaction, so both counts are 1 and both control
			// sums equal that one amount.
			addElement(groupHeader, "NbOfTxs", "1");
			addElement(groupHeader, "CtrlSum", netAmt.toPlainString());
			// A missing company_name gives an empty element rather than no element.
			addElement(groupHeader, "InitgPty/Nm", companyName);
			Element paymentInfo = addElement(initiation, "PmtInf", null);
			addElement(paymentInfo, "PmtInfId", tranId);
			addElement(paymentInfo, "PmtMtd", "TRF");
			addElement(paymentInfo, "NbOfTxs", "1");
			addElement(paymentInfo, "CtrlSum", netAmt.toPlainString());
			// LocalDate.toString yields the ISO yyyy-MM-dd form.
			addElement(paymentInfo, "ReqdExctnDt", LocalDate.now().toString());
			addElement(paymentInfo, "Dbtr/Nm", companyName);
			addElement(paymentInfo, "DbtrAcct/Id/Othr/Id", CommonMethods.getValueFromJson(payIntArgsJSON, "company_account"));
			addElement(paymentInfo, "DbtrAgt/FinInstnId/BIC", CommonMethods.getValueFromJson(payIntArgsJSON, "bank_bic"));
			Element transaction = addElement(paymentInfo, "CdtTrfTxInf", null);
			addElement(transaction, "PmtId/EndToEndId", tranId);
			// The Ccy attribute goes on InstdAmt, the last element of the path. checkNull turns a
			// null currency into "" and trims any other value.
			addElement(transaction, "Amt/InstdAmt", netAmt.toPlainString()).setAttribute("Ccy", E12GenericUtility.checkNull(rs.getString("curr_code")));
			addElement(transaction, "Cdtr/Nm", E12GenericUtility.checkNull(rs.getString("payee_name")));
			addElement(transaction, "CdtrAcct/Id/Othr/Id", E12GenericUtility.checkNull(rs.getString("payee_acct")));

			File xmlFolder = new File(CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_folder"), "XML_files");
			xmlFolder.mkdirs();
			// Writing again for the same tran_id replaces the earlier file, because Files.write
			// truncates an existing file.
			File xmlFile = new File(xmlFolder, tranId + ".xml");
			Files.write(xmlFile.toPath(), e12GenericUtility.serializeDom(document).getBytes(StandardCharsets.UTF_8));
			result = "Written " + xmlFile.getPath();
		}
		catch (Exception e)
		{
			BaseLogger.log("3", null, null, "Error in generateBankSpecificXML: [" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		}
		finally
		{
			// Close failures are only logged, so they cannot replace the result or the exception
			// already thrown.
			try
			{
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
				if (dbConnection != null) dbConnection.close();
			}
			catch (Exception e)
			{
				BaseLogger.log("3", null, null, "Error closing: [" + E12GenericUtility.getStackTrace(e) + "]");
			}
		}
		// The catch always rethrows, so this returns only on success, carrying the written path.
		return result;
	}

	//Appends the elements of a path such as "Dbtr/Nm" under parent, the last one holding text
	private Element addElement(Element parent, String path, String text)
	{
		// Each path segment nests under the one before it, and the deepest element is returned. A
		// second call with the same prefix makes a new sibling instead of reusing the existing
		// one.
		Element element = parent;
		for (String name : path.split("/"))
		{
			element = (Element) element.appendChild(parent.getOwnerDocument().createElementNS(PAIN_NAMESPACE, name));
		}
		if (text != null)
		{
			element.setTextContent(text);
		}
		return element;
	}
}
