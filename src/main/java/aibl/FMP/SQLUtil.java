package aibl.FMP;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * SQL utility class
 *   Mainly SQL string processing
 */

public class SQLUtil {

	/**************************************************************************
	 * Wrap a string in quotes for SQL, optionally lower-cased with LOWER()
	 */
	public static String makeString(String s, boolean force2lower) {
		// embedded single quotes are doubled so the literal cannot be closed early
		String escaped = (s == null ? null : s.replace("'", "''"));
		// For O'Brien this gives 'O''Brien', or LOWER('O''Brien') when lower-casing is requested.
		if(force2lower)
			return "LOWER('" + escaped + "')";	
	    else 
	    	return "'" + escaped + "'";
	}
	
	/**
	 * ************************************************************************* 
	 * Add a set fragment
	 * 
	 * @param raw
	 *            whether the value is inserted without quotes
	 */
	public static String addSetClauseFragment(String column_name,
			                                  String column_value,
			                                  boolean raw) {
		// A raw value is inserted verbatim, so it must already be valid SQL, such as a number or a
		// column expression.
		if (raw) {
			return column_name + "=" + column_value;
		} else {
			String escaped = (column_value == null ? null : column_value.replace("'", "''"));
			// For column name and value O'Brien, this gives name='O''Brien'; a null value gives name=NULL.
			return column_name + "=" + (escaped == null ? "NULL" : "'" + escaped + "'");
		}
	}

	/**
	 * ************************************************************************* 
	 * Get the value of a field of a single row.  More than one row is
	 * not permitted.
	 */
	public static String getSingleValue(ResultSet rs, String column_name)
			throws Throwable {
		int numVals = 0;
		String val = null;

		if (rs != null) {
			// Rewinding needs a scrollable result set. Every row is read so that a second row is
			// detected. A null set or no rows yields null.
			rs.beforeFirst();
			if (rs.next()) {
				do {
					val = rs.getString(column_name);
					numVals++;
				} while (rs.next());
				if (numVals != 1) {
					throw new Exception("Multiple values were found for column "
							+ column_name + " but only one was expected");
				}
			}
		}
		return val;
	}

	/**
	 * ************************************************************************* 
	 * Return the first value of a field.
	 */
	public static String getFirstValue(ResultSet rs, String column_name)
			throws Throwable {
		String val = null;

		if (rs != null) {
			// Rows after the first are ignored, and the cursor is left on the first row.
			rs.beforeFirst();
			if (rs.next()) {
				val = rs.getString(column_name);
			}
		}
		return val;
	}

	/**
	 * ************************************************************************* 
	 * List the values in a field
	 */
	public static void listResultSet(ResultSet rs,
			                         String column_name) throws Throwable {
		// Rewinds first, so earlier reads of the set do not hide rows. The cursor ends after the
		// last row.
		rs.beforeFirst();
		System.out.println(column_name);
		System.out.println("=======");
		while (rs.next()) {
			System.out.println(rs.getString(column_name));
		}
	}

	/**
	 * ************************************************************************* 
	 * Lists column titles.
	 */
	public static void printColumnNames(ResultSet rs) throws Throwable {
		ResultSetMetaData rsmd = rs.getMetaData();
		int numCol = rsmd.getColumnCount();
		for (int i = 0; i < numCol; i++) {
			// JDBC column indexes start at 1.
			System.out.println("Column name = " + rsmd.getColumnName(i + 1));
		}
	}
	
}
