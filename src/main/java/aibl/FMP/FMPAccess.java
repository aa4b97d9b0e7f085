/*
 * Opens a JDBC connection to a FileMaker database, either from four explicit values or from the
 * first line of a comma-separated resource file. Both constructors end in the four-argument open,
 * which decodes the Base64 password, builds the connection URL and prints any connection warnings.
 * The connection is kept in con_ for getConnection and closeConnection, and static helpers report
 * the local host name and address.
 */
package aibl.FMP;

import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLWarning;

/**
 * Opens a connection with a FileMaker Pro database through the FileMaker
 * JDBC driver.
 */

public class FMPAccess {
	/***************************************************************************
	 * Connection to the database
	 */
	private Connection con_ = null;

	/***************************************************************************
	 * Constructor which opens the database through a resource file
	 */
	public FMPAccess(String resourceFile) throws Throwable {
		// The resource file lists the database name before the IP or host, unlike the other
		// constructor's argument order.
		this.open(resourceFile);
	}

	/**
	 * ************************************************************************* 
	 * Constructor which opens the database
	 */
	public FMPAccess(String fileName, String username, String encodedPassword,
			String ipOrName) throws Throwable {
		this.open(fileName, username, encodedPassword, ipOrName);
	}

	/**
	 * ************************************************************************* 
	 * Close the database connection
	 */
	public void closeConnection() throws Throwable {
		con_.close();
	}

	/**
	 * ************************************************************************* 
	 * Get the current host name
	 */
	public static String getHostName() throws Throwable {
		InetAddress localaddr = InetAddress.getLocalHost();
		return localaddr.getHostName();
	}

	/**
	 * ************************************************************************* 
	 * Returns IP address as a String object
	 */
	public static String getHostIP() throws Throwable {
		InetAddress localaddr = InetAddress.getLocalHost();
		return localaddr.getHostAddress();
	}

	/**
	 * Get the open connection
	 */
	public Connection getConnection() {
		return con_;
	}

	/**
	 * ************************************************************************* 
	 * Opens the database using a resource file
	 */
	private void open(String resourceFile) throws Throwable {
		String line = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(resourceFile));
			// Only the first line is used; an empty file leaves line null, so the split below
			// throws a NullPointerException.
			line = in.readLine();
		} finally {
			if (in != null)
				in.close();
		}

		String info[] = line.split(",");
		// A comma inside any value, such as the password, yields more than four parts and is
		// rejected here.
		if (info.length != 4) {
			throw new Exception(
					"Resource file must hold <DBNAME>,<IP>,<User Name>,<Password>");
		}
		String fileName = info[0].trim();
		String ipOrName = info[1].trim();
		String username = info[2].trim();
		String encodedPassword = info[3].trim();
		// The IP or host is read second from the file but passed last, matching the open
		// signature.
		this.open(fileName, username, encodedPassword, ipOrName);
	}

	/**
	 * ************************************************************************* 
	 * Opens the database
	 */
	private void open(String fileName, String username, String encodedPassword,
			String ipOrName) throws Throwable {
		System.out.println("   Accessing IP = '" + ipOrName
				+ "' and data base = '" + fileName + "' with user '" + username
				+ "'");

		// Loading the driver class lets DriverManager resolve the jdbc:filemaker URL below.
		Class.forName("com.filemaker.jdbc.Driver").newInstance();
		String decodedPassword = Base64Coder.decodeString(encodedPassword);

		con_ = DriverManager.getConnection("jdbc:filemaker://" + ipOrName + "/"
				+ fileName, username, decodedPassword);

		SQLWarning warn = null;
		// Warnings and any failure while reading them are only printed, so the connection stays
		// open.
		try {
			warn = con_.getWarnings();
			while (warn != null) {
				System.out.println("Warning: " + warn);
				warn = warn.getNextWarning();
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

}
