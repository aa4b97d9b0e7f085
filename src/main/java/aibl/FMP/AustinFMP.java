/*
 * Wraps a JDBC connection to a research database and offers lookups and inserts over its
 * DEMOGRAPHICS, PROJECTS, MRI and PET tables, keyed by a subject's UR value. Each constructor
 * builds an FMPAccess and keeps its Connection, which every later query shares until
 * closeConnection is called. Lookups either return one column value through
 * SQLUtil.getSingleValue, treating null as no match, or hand back an open ResultSet. Inserts grow
 * a column list and a matching placeholder list side by side, then bind the collected values in
 * order through the private prepareStatement helper. getAustinIP picks which of two addresses to
 * connect to from the local host name.
 */
package aibl.FMP;

import aibl.commons.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AustinFMP
{

	/**
	 * The two addresses below are only read by getAustinIP, which chooses between them by host
	 * name.
	 */
	private static final String internalIP = "192.168.68.146" ;
	private static final String externalIP = "203.0.113.146" ;

	private static final String DB_NAME = "neuroResearch" ;
	private static final String USER_NAME = "dbuser" ;

	/**
	 * Owns the underlying connection; closeConnection delegates to it, so the wrapper must stay
	 * reachable until then.
	 */
	private FMPAccess fmp_ = null ;
	/**
	 * Single connection shared by every query method; it is taken once in the constructor and
	 * never replaced.
	 */
	private Connection con_ = null ;

	/**
	 * Uses the default database and user names, with the host address chosen by getAustinIP.
	 */
	public AustinFMP(String password) throws Throwable
	{
		String IP = AustinFMP.getAustinIP() ;
		fmp_ = new FMPAccess(DB_NAME, USER_NAME, password, IP) ;
		con_ = fmp_.getConnection() ;
	}

	public AustinFMP(String db, String user, String password, String IP) throws Throwable
	{
		fmp_ = new FMPAccess(db, user, password, IP) ;
		con_ = fmp_.getConnection() ;		
	}
	
	public AustinFMP(String db, String user, String password) throws Throwable
	{
		String IP = AustinFMP.getAustinIP() ;
		fmp_ = new FMPAccess(db, user, password, IP) ;
		con_ = fmp_.getConnection() ;		
	}

	public void closeConnection() throws Throwable
	{
		fmp_.closeConnection() ;
	}


	/**
	 * Builds one of four query shapes depending on whether the date of birth is the sentinel value
	 * and whether gender is given. Only the name goes through a bind parameter; the other
	 * conditions are inlined as text. Returns whatever SQLUtil.getSingleValue yields for UR, so
	 * null means no row matched.
	 */
	public String getSubjectUR(String name, String surname, Date dob, String gender) throws Throwable
	{
		ResultSet rsUR = null ;

		// Format style 1 produces the string that is both inlined in the query and compared
		// against the sentinel below.
		String dobStr = DateUtil.formatDate(dob, 1) ;
		
		String dobStmt = "DOB=" + SQLUtil.makeString(dobStr, false) ;
		String genderStmt = "" ;
		
		// A null gender drops the gender condition entirely rather than matching NULL in the
		// column.
		if(gender != null)
		{
			genderStmt = "LOWER(GENDER)=" + SQLUtil.makeString(gender, true) ;
		}
		
		String nameStmt = "LOWER(NAME) LIKE LOWER(?)" ;
		String surnameStmt = "LOWER(SURNAME)=" + SQLUtil.makeString(surname, true) ;
		
		String query = null ;
		
		/* A date of birth of 01/01/2130 is not used in the search */
		if(dobStr.equals("01/01/2130"))
		{
			if(gender == null)
			{	
				query = "SELECT UR FROM DEMOGRAPHICS WHERE " + nameStmt + " AND " + surnameStmt ;
			}
			else
			{
				query = "SELECT UR FROM DEMOGRAPHICS WHERE " + genderStmt + " AND " + 
								nameStmt + " AND " + surnameStmt ;
			}
		}
		else
		{
			if(gender == null)
			{	
				query = "SELECT UR FROM DEMOGRAPHICS WHERE " + dobStmt + " AND " + nameStmt + " AND " + surnameStmt ;
			}
			else
			{
				query = "SELECT UR FROM DEMOGRAPHICS WHERE " + dobStmt + " AND " + genderStmt + " AND " + 
								nameStmt + " AND " + surnameStmt ;
			}
		}

		try(PreparedStatement stmt = con_.prepareStatement(query))
		{
			// The name is wrapped in wildcards, so a substring search is done: "Jo" matches "John"
			// and "Jojo" alike, case-insensitively via the LOWER on both sides.
			stmt.setString(1, "%" + name + "%") ;
			rsUR = stmt.executeQuery() ;
			String UR = SQLUtil.getSingleValue(rsUR, "UR") ;
			return UR ;
		}

	}

	public String getSubjectURFromPIB_ID(String PIB_ID) throws Throwable
	{
		ResultSet rs = null ;

		String PIB_IDStmt = "PIB_ID=?" ;
		String query = "SELECT UR FROM DEMOGRAPHICS WHERE " + PIB_IDStmt ;

		try(PreparedStatement stmt = con_.prepareStatement(query))
		{
			stmt.setString(1, PIB_ID) ;
			rs = stmt.executeQuery() ;
			String UR = SQLUtil.getSingleValue(rs, "UR") ;
			// Unlike getSubjectUR, a missing match here is turned into an exception instead of a
			// null return.
			if(UR == null)
			{
				throw new Exception("Could not find UR number for PIB ID " + PIB_ID) ;
			}
			return UR ;
		}

	}


	/**
	 * The Statement is not closed here because the returned ResultSet depends on it; the caller
	 * holds the only reference to both.
	 */
	public ResultSet getDemographics(String UR) throws Throwable
	{
		ResultSet rs = null ;
		Statement stmt = con_.createStatement() ;
		String URStmt = this.makeURString(UR) ;

		String query = "SELECT * FROM DEMOGRAPHICS WHERE " + URStmt ;
		rs = stmt.executeQuery(query) ;

		return rs ;
	}

	public ResultSet getMR(String UR) throws Throwable
	{
		ResultSet rs = null ;
		Statement stmt = con_.createStatement() ;
		String URStmt = this.makeURString(UR) ;

		String query = "SELECT * FROM MRI WHERE " + URStmt + " AND PROJECT='AIBL'" ;
		rs = stmt.executeQuery(query) ;

		return rs ;
	}

	/**
	 * The mode becomes the table name in the query text, so it is restricted to the two
	 * acquisition tables before use.
	 */
	public ResultSet getAllAcquisitions(String mode) throws Throwable
	{
		if(!mode.equals("MRI") && !mode.equals("PET"))
		{
			throw new Exception("Mode string must be 'MRI' or 'PET") ;
		}
		
		ResultSet rs = null ;
		Statement stmt = con_.createStatement() ;

		String query = "SELECT * FROM " + mode + " WHERE PROJECT='AIBL'" ;
		rs = stmt.executeQuery(query) ;

		return rs ;
	}




	/**
	 * Same pattern as getMR but against the PET table, limited to AIBL rows.
	 */
	public ResultSet getPET(String UR) throws Throwable
	{
		ResultSet rs = null ;
		Statement stmt = con_.createStatement() ;
		String URStmt = this.makeURString(UR) ;

		String query = "SELECT * FROM PET WHERE " + URStmt + " AND PROJECT='AIBL'" ;
		rs = stmt.executeQuery(query) ;

		return rs ;
	}

	public String getPIBID(String UR) throws Throwable
	{
		ResultSet rs = null ;
		try(Statement stmt = con_.createStatement())
		{
			String URStmt = this.makeURString(UR) ;

			String query = "SELECT PIB_ID FROM DEMOGRAPHICS WHERE " + URStmt ;
			rs = stmt.executeQuery(query) ;
			String PIBID = SQLUtil.getSingleValue(rs, "PIB_ID") ;

			return PIBID ;
		}
	}


	public String getAIBLID(String UR) throws Throwable
	{
		ResultSet rs = null ;
		try(Statement stmt = con_.createStatement())
		{
			String URStmt = this.makeURString(UR) ;

			String query = "SELECT PROJECT_ID FROM PROJECTS WHERE PROJECT='AIBL' AND " + URStmt ;
			rs = stmt.executeQuery(query) ;
			String aiblID = SQLUtil.getSingleValue(rs, "PROJECT_ID") ;

			return aiblID ;
		}
	}


	/**
	 * Reverse of getAIBLID: looks up the UR whose AIBL project entry carries the given project ID,
	 * returning null if none.
	 */
	public String getUR(String aiblID) throws Throwable
	{
		ResultSet rs = null ;
		try(Statement stmt = con_.createStatement())
		{
			String projectStmt = SQLUtil.makeString(aiblID, false) ;

			String query = "SELECT UR FROM PROJECTS WHERE PROJECT='AIBL' AND PROJECT_ID=" + projectStmt ;
			rs = stmt.executeQuery(query) ;
			String UR = SQLUtil.getSingleValue(rs, "UR") ;

			return UR ;
		}
	}



	public String getGender(String UR) throws Throwable
	{
		ResultSet rs = null ;
		try(Statement stmt = con_.createStatement())
		{
			String URStmt = this.makeURString(UR) ;

			String query = "SELECT GENDER FROM DEMOGRAPHICS WHERE " + URStmt ;
			rs = stmt.executeQuery(query) ;
			String gender = SQLUtil.getSingleValue(rs,"GENDER") ;

			return gender ;
		}
	}

	public String getDob(String UR) throws Throwable
	{
		ResultSet rs = null ;
		try(Statement stmt = con_.createStatement())
		{
			String URStmt = this.makeURString(UR) ;

			String query = "SELECT DOB FROM DEMOGRAPHICS WHERE " + URStmt ;
			rs = stmt.executeQuery(query) ;
			String dob = SQLUtil.getSingleValue(rs,"DOB") ;

			return dob ;
		}
	}



	/**
	 * Checks that an acquisition row exists for the project, UR and scan date, then compares
	 * facility, scanner and, for PET only, radiotracer. A null on either side of a comparison
	 * counts as a match, so passing null skips that check. When errorWhenAbsent is true each
	 * failure throws with a reason; otherwise it returns false.
	 */
	public boolean doesAcquisitionExist(String project, String projectID, String UR, Date scanDate, String scanType,
	                                    String facility, String scanner, String radioTracer, boolean errorWhenAbsent)
	          throws Throwable
	{

		if(scanType.equals("MRI") || scanType.equals("PET"))
		{
			/* OK */
		}
		else
		{
			throw new Exception("Unrecognized scan type: select from 'MRI' or 'PET'") ;
		}

		String scanDateStr = DateUtil.formatDate(scanDate, 1) ;
		String scanDateStmt = "Scan_Date=" + SQLUtil.makeString(scanDateStr, false) ;

		String urStmt = "UR=" + SQLUtil.makeString(UR, false) ;

		ResultSet rs = null ;

		// The scan type doubles as the table name, which is why it was limited to MRI or PET
		// above.
		String fmpTable = scanType ;

		String query = "SELECT * FROM " + fmpTable + " WHERE PROJECT=? AND " + urStmt +
		               " AND " + scanDateStmt ;

		try(PreparedStatement stmt = con_.prepareStatement(query))
		{
			stmt.setString(1, project) ;
			rs = stmt.executeQuery() ;

			String fmpFacility = SQLUtil.getSingleValue(rs, "Facility") ;
			String fmpScanner = SQLUtil.getSingleValue(rs, "Scanner") ;

			String fmpProject = SQLUtil.getSingleValue(rs, "Project") ;

			// A null project value is taken to mean no row matched the query at all.
			if(fmpProject == null)
			{
				if(errorWhenAbsent)
				{
					throw new Exception("Could not find : '" + project + "' '" + scanType +
					                    "' acquisition for project ID '" + projectID + "' on '" + scanDateStmt + "'") ;
				}
				return false ;
			}

			if(fmpFacility == null || facility == null || fmpFacility.equals(facility))
				/* OK */ ;
			else
			{
				if(errorWhenAbsent)
				{
					throw new Exception("Could not find (facility does not match): '" + project + "' '" + scanType +
					                    "' acquisition for project ID '" + projectID + "' on '" + scanDateStmt + "'") ;
				}
				return false ;
			}

			if(fmpScanner == null || scanner == null || fmpScanner.equals(scanner))
			{
				/* OK */
			}
			else
			{
				if(errorWhenAbsent)
				{
					throw new Exception("Could not find (scanner does not match): '" + project + "' '" + scanType +
					                    "' acquisition for project ID '" + projectID + "' on '" + scanDateStmt + "'") ;
				}
				return false ;
			}

			// Radiotracer is only compared for PET, since the column is only read for that table.
			if(scanType.equalsIgnoreCase("PET"))
			{
				String fmpRadioTracer = SQLUtil.getSingleValue(rs, "Radiotracer") ;
				if(fmpRadioTracer == null || radioTracer == null || fmpRadioTracer.equals(radioTracer))
				{
					/* OK */
				}
				else
				{
					if(errorWhenAbsent)
					{
						throw new Exception("Could not find (radio tracer does not match): '" + project + "' '" +
						                    scanType + "' acquisition for project ID '" + projectID + "' on '" + scanDateStmt + "'") ;
					}
					return false ;
				}
			}

			return true ;
		}
	}
	
	/**
	 * Returns true only when a PROJECTS row matches all three values and its stored PROJECT equals
	 * the argument exactly.
	 */
	public boolean doesProjectRecordExist(String UR, String project, String projectID) throws Throwable
	{
		/* Check that a project record exists with the supplied UR, project name and project ID */
			
		String urStmt = "UR=" + SQLUtil.makeString(UR, false) ;

		ResultSet rs = null ;

		String fmpTable = "PROJECTS" ;

		String query = "SELECT PROJECT FROM " + fmpTable + " WHERE " + urStmt +
		               " AND PROJECT=? AND " +
		               "PROJECT_ID=?" ;
		
		try(PreparedStatement stmt = con_.prepareStatement(query))
		{
			stmt.setString(1, project) ;
			stmt.setString(2, projectID) ;
			rs = stmt.executeQuery() ;

			String fmpProject = SQLUtil.getSingleValue(rs, "PROJECT") ;

			if(fmpProject == null)
			{
				return false ;
			}
			return fmpProject.equals(project) ;
		}
	}
	
	/**
	 * Returns the AIBL time point recorded for the subject's scan of the given type on the given
	 * date, and throws rather than returning null when none is found.
	 */
	public String findTimePoint(String UR, Date scanDate, String scanType) throws Throwable
	{
		if(scanType.equals("MRI") || scanType.equals("PET"))
		{
			/* OK */
		}
		else
		{
			throw new Exception("Unrecognized scan type: select from 'MRI' or 'PET'") ;
		}
		
		try(Statement stmt = con_.createStatement())
		{

			String urStmt = "UR=" + SQLUtil.makeString(UR, false) ;

			String scanDateStr = DateUtil.formatDate(scanDate, 1) ;

			String query = "SELECT TIME_POINT FROM " + scanType + " WHERE " + urStmt +
			               " AND Scan_Date=" + SQLUtil.makeString(scanDateStr, false) + " AND PROJECT='AIBL'" ;

			ResultSet rs = stmt.executeQuery(query) ;


			String timePoint = SQLUtil.getSingleValue(rs, "TIME_POINT") ;

			if(timePoint == null)
			{
				throw new Exception("Could not find AIBL time point for UR=" + UR + " for " + scanType +
				                    " scan at date " + scanDateStr) ;
			}

			return timePoint ;
		}
	}

	/**
	 * Reduces a gender string to "F", "M" or "" by its first letter, ignoring case: "female" gives
	 * "F", "Male" gives "M", "x" or "" gives "". The F test runs first.
	 */
	public static String canonicalizeGender(String gender) throws Throwable
	{
		String uc = gender.toUpperCase() ;
		if(uc.startsWith("F"))
		{
			return "F" ;
		}
		else if(uc.startsWith("M"))
		{
			return "M" ;
		}
		else
		{
			return "" ;
		}
	}

	/**
	 * Inserts one DEMOGRAPHICS row with six fixed columns plus any non-null optional IDs and
	 * returns the affected row count. The DOB string is cast to DATE by the database.
	 */
	public int createDemographicsRecord(String UR, String UR_Source, String PIB_ID, String GE_ID, String AV1_ID,
	         String AV1451_ID, String THK5117_ID, String AV45_ID,
	         String surname, String name, String gender, String dob) throws Throwable
	{
		List<String> values = new ArrayList<String>() ;

		String stmt1 = "INSERT INTO DEMOGRAPHICS (UR_Source, UR, Surname, Name, Gender, DOB" ;
		String stmt2 = "VALUES (?, ?, ?, ?, ?, CAST(? AS DATE)" ;
		values.add(UR_Source) ;
		values.add(UR) ;
		values.add(surname) ;
		values.add(name) ;
		values.add(gender) ;
		values.add(dob) ;

		// Each optional ID adds a column, a placeholder and a value together, keeping all three in
		// the same order. With only PIB_ID and AV45_ID set, the statement lists eight columns and
		// eight placeholders, PiB_ID seventh and AV45_ID eighth.
		if(PIB_ID != null)
		{
			stmt1 += ", PiB_ID" ;
			stmt2 += ", ?" ;
			values.add(PIB_ID) ;
		}

		if(GE_ID != null)
		{
			stmt1 += ", GE_ID" ;
			stmt2 += ", ?" ;
			values.add(GE_ID) ;
		}

		if(AV1_ID != null)
		{
			stmt1 += ", AV1_ID" ;
			stmt2 += ", ?" ;
			values.add(AV1_ID) ;
		}

		if(THK5117_ID != null)
		{
			stmt1 += ", THK5117_ID" ;
			stmt2 += ", ?" ;
			values.add(THK5117_ID) ;
		}

		if(AV45_ID != null)
		{
			stmt1 += ", AV45_ID" ;
			stmt2 += ", ?" ;
			values.add(AV45_ID) ;
		}

		// AV1451_ID is appended last even though it is an earlier parameter; only the shared order
		// of column, placeholder and value matters.
		if(AV1451_ID != null)
		{
			stmt1 += ", AV1451_ID" ;
			stmt2 += ", ?" ;
			values.add(AV1451_ID) ;
		}

		stmt1 += ")" ;
		stmt2 += ")" ;

		String fullStmt = stmt1 + " " + stmt2 ;

		try(PreparedStatement stmt = this.prepareStatement(con_, fullStmt, values))
		{
			int change = stmt.executeUpdate() ;

			return change ;
		}
	}


	/**
	 * Rewrites every listed column for the row with the given UR and returns the affected row
	 * count. GE_ID is only touched when non-null, so a null leaves its stored value unchanged.
	 */
	public int updateDemographicsRecord(String UR, String UR_Source, String PIB_ID, String GE_ID,
            String surname, String name, String gender, String dob) throws Throwable
	{
		String updateStmt = "UPDATE DEMOGRAPHICS" ;
		String setStmt = " SET " + SQLUtil.addSetClauseFragment("UR_Source", UR_Source, false) + ", " ;
		setStmt += SQLUtil.addSetClauseFragment("PiB_ID", PIB_ID, true) + ", " ;
		setStmt += SQLUtil.addSetClauseFragment("Surname", surname, false) + ", " ;
		setStmt += SQLUtil.addSetClauseFragment("Name", name, false) + ", " ;
		setStmt += SQLUtil.addSetClauseFragment("Gender", gender, false) + ", " ;
		// Only two values are bound, the DOB here and the UR in the WHERE clause, so this
		// placeholder must stay ahead of the WHERE placeholder for indices 1 and 2 to line up.
		setStmt += "DOB=CAST(? AS DATE)" ;

		if(GE_ID != null)
		{
			setStmt += ", " + SQLUtil.addSetClauseFragment("GE_ID", GE_ID, true) ;
		}

		String whereStmt = " WHERE UR=?" ;

		String fullStmt = updateStmt + setStmt + whereStmt ;

		try(PreparedStatement stmt = con_.prepareStatement(fullStmt))
		{
			stmt.setString(1, dob) ;
			stmt.setString(2, UR) ;
			int change = stmt.executeUpdate() ;

			return change ;
		}
	}


	public int createProjectsRecord(String UR, String project, String projectID, String dateOfEntry) throws Throwable
	{
		List<String> values = new ArrayList<String>() ;

		String stmt1 = "INSERT INTO PROJECTS (UR, Project, Project_ID" ;
		String stmt2 = "VALUES (?, ?, ?" ;
		values.add(UR) ;
		values.add(project) ;
		values.add(projectID) ;
		// The closing parentheses are added in each branch, so both lists are complete once this
		// if/else ends.
		if(dateOfEntry != null)
		{
			stmt1 += ", Date_of_Entry)" ;
			stmt2 += ", CAST(? AS DATE))" ;
			values.add(dateOfEntry) ;
		}
		else
		{
			stmt1 += ")" ;
			stmt2 += ")" ;
		}

		String fullStmt = stmt1 + " " + stmt2 ;
		try(PreparedStatement stmt = this.prepareStatement(con_, fullStmt, values))
		{
			int change = stmt.executeUpdate() ;

			return change ;
		}
	}



	/**
	 * Inserts one PET row after checking seven compulsory fields, appending the optional time and
	 * glucose columns when given. Either a missed-scan value or both dose fields must be supplied.
	 */
	public int createPETRecord(String UR, String project, String scanDate, String emissionStartTime,
	                           String timePoint, String facility, String scanner,
	                           String radioTracer, String missedScan,
	                           String injectedDose, String injectedDoseTime,
	                           String bloodGlucose, String bloodGlucoseTime) throws Throwable
	{
		/* Check that all compulsory fields are non-null */

		if(UR == null)
		{
			throw new Exception("UR is null") ;
		}
		if(project == null)
		{
			throw new Exception("project is null") ;
		}
		if(scanDate == null)
		{
			throw new Exception("date is null") ;
		}
		if(timePoint == null)
		{
			throw new Exception("timePoint is null") ;
		}
		if(facility == null)
		{
			throw new Exception("facility is null") ;
		}
		if(scanner == null)
		{
			throw new Exception("scanner is null") ;
		}
		if(radioTracer == null)
		{
			throw new Exception("radioTracer is null") ;
		}

		List<String> values = new ArrayList<String>() ;

		String stmt1 = "INSERT INTO PET (UR, Project, Time_Point, Facility, Scanner, Scan_Date, Radiotracer" ;
		String stmt2 = "VALUES (?, ?, ?, ?, ?, CAST(? AS DATE), ?" ;
		values.add(UR) ;
		values.add(project) ;
		values.add(timePoint) ;
		values.add(facility) ;
		values.add(scanner) ;
		values.add(scanDate) ;
		values.add(radioTracer) ;

		// Time-valued fields are cast to TIME by the database, so they are passed as strings in a
		// form it accepts.
		if(emissionStartTime != null)
		{
			stmt1 += ", Emission_Starttime" ;
			stmt2 += ", CAST(? AS TIME)" ;
			values.add(emissionStartTime) ;
		}

		if(bloodGlucose != null)
		{
			stmt1 += ", Blood_Glucose" ;
			stmt2 += ", ?" ;
			values.add(bloodGlucose) ;
		}

		if(bloodGlucoseTime != null)
		{
			stmt1 += ", Blood_Glucose_Time" ;
			stmt2 += ", CAST(? AS TIME)" ;
			values.add(bloodGlucoseTime) ;
		}

		/* A missed scan is recorded without injected dose details */
		if(missedScan != null)
		{
			// With a missed scan the dose arguments are ignored even if given, and this branch
			// closes both lists.
			stmt1 += ", Missed_Scan)" ;
			stmt2 += ", ?)" ;
			values.add(missedScan) ;
		}
		else
		{
			// Without a missed scan both dose values become compulsory; for example a null
			// injectedDoseTime throws here before any SQL is run.
			if(injectedDose == null)
			{
				throw new Exception("injected dose is null") ;
			}
			if(injectedDoseTime == null)
			{
				throw new Exception("injected dose time is null") ;
			}

			stmt1 += ", Injected_dose, Injected_Dose_Time)" ;
			stmt2 += ", ?, CAST(? AS TIME))" ;
			values.add(injectedDose) ;
			values.add(injectedDoseTime) ;
		}

		String fullStmt = stmt1 + " " + stmt2 ;

		try(PreparedStatement stmt = this.prepareStatement(con_, fullStmt, values))
		{
			int change = stmt.executeUpdate() ;

			return change ;
		}
	}


	/**
	 * Inserts one MRI row; UR, project, date and time point are compulsory, while facility,
	 * scanner and missed scan are added only when non-null.
	 */
	public int createMRRecord(String UR, String project, String date, String timePoint, String facility, String scanner,
	                          String missedScan) throws Throwable
 	{
 		/* Check that all compulsory fields are non-null */

 		if(UR == null)
 		{
 			throw new Exception("UR is null") ;
 		}
 		if(project == null)
 		{
 			throw new Exception("project is null") ;
 		}
 		if(date == null)
 		{
 			throw new Exception("date is null") ;
 		}
 		if(timePoint == null)
 		{
 			throw new Exception("timePoint is null") ;
 		}

 		List<String> values = new ArrayList<String>() ;

 		String stmt1 = "INSERT INTO MRI (UR, Project, Time_Point, Scan_Date" ;
 		String stmt2 = "VALUES (?, ?, ?, CAST(? AS DATE)" ;
 		values.add(UR) ;
 		values.add(project) ;
 		values.add(timePoint) ;
 		values.add(date) ;

 		if(facility != null)
 		{
 			stmt1 += ", Facility" ;
 			stmt2 += ", ?" ;
 			values.add(facility) ;
 		}

 		if(scanner != null)
 		{
 			stmt1 += ", Scanner" ;
 			stmt2 += ", ?" ;
 			values.add(scanner) ;
 		}

 		if(missedScan != null)
 		{
 			stmt1 += ", Missed_Scan" ;
 			stmt2 += ", ?" ;
 			values.add(missedScan) ;
 		}

		stmt1 += ")" ;
		stmt2 += ")" ;

 		String fullStmt = stmt1 + " " + stmt2 ;

 		try(PreparedStatement stmt = this.prepareStatement(con_, fullStmt, values))
 		{
	 		int change = stmt.executeUpdate() ;

	 		return change ;
 		}
 	}



	/**
	 * Builds the case-insensitive UR condition used by the lookup methods; the UR value is inlined
	 * as text rather than bound.
	 */
	private String makeURString(String UR)
	{
		return "LOWER(UR)=" + SQLUtil.makeString(UR, true) ;
	}

	/**
	 * Binds each value as a string at 1-based positions, so the list order must match the
	 * placeholder order in the SQL. The caller owns and closes the returned statement.
	 */
	private PreparedStatement prepareStatement(Connection con, String sql, List<String> values) throws Throwable
	{
		PreparedStatement stmt = con.prepareStatement(sql) ;
		for(int i = 0 ; i < values.size() ; i++)
		{
			stmt.setString(i + 1, values.get(i)) ;
		}
		return stmt ;
	}

	/**
	 * Command-line check that takes the database password as its first argument and runs a sample
	 * lookup chain for one subject.
	 */
	public static void main(String[] args) throws Throwable
	{
		String password = args[0] ;

		AustinFMP fmp = new AustinFMP(password) ;


		String name = "John" ;
		String surname = "Doe" ;
		// GregorianCalendar months start at zero, so month 7 gives 28 August 1931.
		Date dob = new GregorianCalendar(1931, 7, 28).getTime() ;
		String gender = "M" ;
		String UR = fmp.getSubjectUR(name, surname, dob, gender) ;
		if(UR != null)
		{
			System.out.println("UR = " + UR) ;
		}
		else
		{
			System.out.println("Could not find subject") ;
			System.exit(1) ;
		}

		System.out.println("Fetch Demographics for UR = " + UR) ;
		// The returned ResultSet is discarded; this call only checks the query runs.
		fmp.getDemographics(UR) ;

		System.out.println("PIB ID = " + fmp.getPIBID(UR)) ;
		System.out.println("AIBL ID = " + fmp.getAIBLID(UR)) ;

		System.out.println("Fetch MR for UR = " + UR) ;
		ResultSet rsMR = fmp.getMR(UR) ;

		SQLUtil.listResultSet(rsMR, "SCAN_DATE") ;


	}

	/**
	 * Returns the internal address when the local host name is one of the two listed names, and
	 * the external address for any other host.
	 */
	public static String getAustinIP() throws Throwable
	{
		String hostName = FMPAccess.getHostName() ;
		if(hostName.equals("internal-host1.example") || hostName.equals("internal-host2.example"))
		{
			return internalIP ;
		}
		else
		{
			return externalIP ;
		}
	}

}
