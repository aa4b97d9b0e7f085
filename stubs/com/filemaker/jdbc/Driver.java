/*
 * Stand-in for the FileMaker JDBC driver and FileMaker Server, for tests and local runs only.
 * It accepts jdbc:filemaker://<host>/<database> URLs and hands the work on to the PostgreSQL
 * database of the same name on the server that stubs/fmp-server starts. The host in the URL is
 * never contacted: the server is the system property fmp.stub.server (default 127.0.0.1:5439).
 * As the FileMaker driver does, statements give scrollable result sets, dates are read as
 * day/month/year, and string parameters are compared with and cast to typed columns.
 */
package com.filemaker.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:filemaker://";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String database = url.substring(url.lastIndexOf('/') + 1);
		Properties props = new Properties();
		props.putAll(info);
		props.setProperty("stringtype", "unspecified");
		props.setProperty("options", "-c DateStyle=ISO,DMY");
		Connection con = new org.postgresql.Driver().connect("jdbc:postgresql://"
				+ System.getProperty("fmp.stub.server", "127.0.0.1:5439") + "/" + database, props);
		return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					String name = method.getName();
					if (name.equals("createStatement") && args == null) {
						return con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);
					}
					if (name.equals("prepareStatement") && args.length == 1) {
						return con.prepareStatement((String) args[0],
								ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					}
					try {
						return method.invoke(con, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
