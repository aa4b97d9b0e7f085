/*
 * Tests AustinFMP against the PostgreSQL server that stubs/fmp-server starts, reached through the
 * com.filemaker.jdbc driver from a jdbc:filemaker URL. Before each test, connect() opens a new
 * AustinFMP and empties the DEMOGRAPHICS, PROJECTS, MRI and PET tables through a separate
 * FMPAccess, so tests share no rows. After each test, close() closes that connection. The helpers
 * addJohnDoe and addScans seed subject U1 and his scans, date builds Date arguments, and count
 * reads a ResultSet to its end.
 */
package aibl.FMP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs AustinFMP through the stand-in driver against the server that stubs/fmp-server starts.
 */
public class AustinFMPTest {

	/** Base64 form of dbpass, the stand-in's password for dbuser */
	private static final String PASSWORD = "ZGJwYXNz";

	/**
	 * Gives each test a new directory, deleted afterwards, for the resource file that FMPAccess
	 * reads.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AustinFMP fmp;

	@Before
	public void connect() throws Throwable {
		fmp = new AustinFMP("neuroResearch", "dbuser", PASSWORD, "localhost");
		FMPAccess access = new FMPAccess("neuroResearch", "dbuser", PASSWORD, "localhost");
		// Emptying every table first stops rows from an earlier test from giving lookups such as
		// getSubjectUR extra matches.
		access.getConnection().createStatement().execute("TRUNCATE DEMOGRAPHICS, PROJECTS, MRI, PET");
		access.closeConnection();
	}

	@After
	public void close() throws Throwable {
		fmp.closeConnection();
	}

	private static Date date(int year, int month, int day) {
		// GregorianCalendar months start at zero, so callers pass 8 for August; date(1931, 8, 28)
		// is 28 August 1931 at local midnight.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	private static int count(ResultSet rs) throws Throwable {
		int n = 0;
		// Steps next() to the end, which uses up the result set; two MRI rows give 2.
		while (rs.next()) {
			n++;
		}
		return n;
	}

	private void addJohnDoe() throws Throwable {
		// The date of birth goes in as day/month/year, which the driver reads as DMY; getDob
		// returns it as 1931-08-28.
		fmp.createDemographicsRecord("U1", "Austin", "77", null, null, null, null, null, "Doe", "John", "M",
				"28/08/1931");
		// Links U1 to AIBL ID A9, which getAIBLID, getUR and doesAcquisitionExist rely on.
		fmp.createProjectsRecord("U1", "AIBL", "A9", null);
	}

	private void addScans() throws Throwable {
		fmp.createMRRecord("U1", "AIBL", "01/02/2010", "1", "Austin", "Trio", null);
		// The second MRI, on 3 April 2012, is time point 2, which findTimePoint must return.
		fmp.createMRRecord("U1", "AIBL", "03/04/2012", "2", null, null, null);
		fmp.createPETRecord("U1", "AIBL", "05/02/2010", "10:00", "1", "Austin", "Scanner1", "PiB", null, "370",
				"09:20", "5.1", "08:50");
	}

	@Test
	public void connectsThroughResourceFileAndCloses() throws Throwable {
		File file = folder.newFile();
		// The resource file holds database, host, user and password separated by commas; the
		// spaces after the commas are accepted.
		Files.writeString(file.toPath(), "neuroResearch, localhost, dbuser, " + PASSWORD + "\n");
		FMPAccess access = new FMPAccess(file.getPath());
		assertFalse(access.getConnection().isClosed());
		access.closeConnection();
		// getConnection still returns the closed connection after closeConnection, so isClosed can
		// be checked.
		assertTrue(access.getConnection().isClosed());

		// With only three fields, the constructor must fail with the message below.
		Files.writeString(file.toPath(), "neuroResearch,localhost,dbuser\n");
		Exception e = assertThrows(Exception.class, () -> new FMPAccess(file.getPath()));
		assertEquals("Resource file must hold <DBNAME>,<IP>,<User Name>,<Password>", e.getMessage());
	}

	@Test
	public void findsSubject() throws Throwable {
		addJohnDoe();
		fmp.createDemographicsRecord("U2", "Austin", "78", null, null, null, null, null, "Doe", "Jane", "F",
				"01/01/1940");
		// Shows that "OH" finds John Doe: the first name matches as a fragment regardless of case,
		// and "doe" and "m" match regardless of case.
		assertEquals("U1", fmp.getSubjectUR("OH", "doe", date(1931, 8, 28), "m"));
		assertEquals("U1", fmp.getSubjectUR("John", "Doe", date(1931, 8, 28), null));
		assertNull(fmp.getSubjectUR("John", "Doe", date(1931, 8, 29), null));
		assertNull(fmp.getSubjectUR("John", "Doe", date(1931, 8, 28), "F"));
		// Jane is found with a 2130 date of birth, because such a date is left out of the match.
		assertEquals("U2", fmp.getSubjectUR("Jane", "Doe", date(2130, 1, 1), "F"));
		// Both subjects match once the date of birth is left out, and only one UR may be found.
		Exception e = assertThrows(Exception.class, () -> fmp.getSubjectUR("J", "Doe", date(2130, 1, 1), null));
		assertTrue(e.getMessage().startsWith("Multiple values"));

		assertEquals("U1", fmp.getSubjectURFromPIB_ID("77"));
		e = assertThrows(Exception.class, () -> fmp.getSubjectURFromPIB_ID("99"));
		assertEquals("Could not find UR number for PIB ID 99", e.getMessage());
	}

	@Test
	public void readsSingleFields() throws Throwable {
		addJohnDoe();
		// Lower-case "u1" still finds the record stored as U1.
		assertEquals("77", fmp.getPIBID("u1"));
		assertEquals("A9", fmp.getAIBLID("U1"));
		assertEquals("U1", fmp.getUR("A9"));
		assertEquals("M", fmp.getGender("U1"));
		assertEquals("1931-08-28", fmp.getDob("U1"));
	}

	@Test
	public void updatesDemographicsWithQuotedValues() throws Throwable {
		addJohnDoe();
		// Returns 1 for the one updated row; the apostrophe in O'Brien must be quoted for the
		// update and the later lookup to work.
		assertEquals(1, fmp.updateDemographicsRecord("U1", "Austin", "88", "5", "O'Brien", "Jim", "M", "02/03/1932"));
		assertEquals("88", fmp.getPIBID("U1"));
		assertEquals("1932-03-02", fmp.getDob("U1"));
		assertEquals("U1", fmp.getSubjectUR("Jim", "O'Brien", date(1932, 3, 2), "M"));
		// A null value is stored as NULL, not as the word null.
		fmp.updateDemographicsRecord("U1", "Austin", "88", null, "O'Brien", "Jim", null, "02/03/1932");
		assertNull(fmp.getGender("U1"));
	}

	@Test
	public void createsProjectRecords() throws Throwable {
		addJohnDoe();
		assertEquals(1, fmp.createProjectsRecord("U1", "OTHER", "X1", "01/02/2009"));
		assertTrue(fmp.doesProjectRecordExist("U1", "AIBL", "A9"));
		assertTrue(fmp.doesProjectRecordExist("U1", "OTHER", "X1"));
		assertFalse(fmp.doesProjectRecordExist("U1", "AIBL", "X1"));
	}

	@Test
	public void createsAndReadsAcquisitions() throws Throwable {
		addScans();
		// A missed scan needs no injected dose.
		fmp.createPETRecord("U2", "AIBL", "06/07/2012", null, "2", "Austin", "Scanner1", "AV45", "Yes", null, null,
				null, null);
		assertEquals(2, count(fmp.getMR("U1")));
		ResultSet pet = fmp.getPET("U1");
		assertTrue(pet.next());
		assertEquals("2010-02-05", pet.getString("Scan_Date"));
		assertEquals("370", pet.getString("Injected_Dose"));
		assertEquals("09:20:00", pet.getString("Injected_Dose_Time"));
		// The count of 2 includes U2's missed scan, although U2 has no demographics or project
		// record.
		assertEquals(2, count(fmp.getAllAcquisitions("PET")));
		assertEquals(2, count(fmp.getAllAcquisitions("MRI")));
		// Any modality other than PET or MRI is rejected.
		assertThrows(Exception.class, () -> fmp.getAllAcquisitions("CT"));

		// A scan that was not marked missed needs both a dose and a dose time, and every PET needs
		// a tracer; each missing value gives its own message.
		Exception e = assertThrows(Exception.class, () -> fmp.createPETRecord("U1", "AIBL", "06/07/2012", null, "2",
				"Austin", "Scanner1", "PiB", null, null, "09:20", null, null));
		assertEquals("injected dose is null", e.getMessage());
		e = assertThrows(Exception.class, () -> fmp.createPETRecord("U1", "AIBL", "06/07/2012", null, "2",
				"Austin", "Scanner1", "PiB", null, "370", null, null, null));
		assertEquals("injected dose time is null", e.getMessage());
		e = assertThrows(Exception.class, () -> fmp.createPETRecord("U1", "AIBL", "06/07/2012", null, "2",
				"Austin", "Scanner1", null, "Yes", null, null, null, null));
		assertEquals("radioTracer is null", e.getMessage());
		e = assertThrows(Exception.class, () -> fmp.createMRRecord("U1", "AIBL", "06/07/2012", null, null, null,
				null));
		assertEquals("timePoint is null", e.getMessage());
	}

	@Test
	public void checksWhetherAcquisitionExists() throws Throwable {
		addScans();
		// The last argument makes a miss throw instead of returning false, as the calls further
		// down show.
		assertTrue(fmp.doesAcquisitionExist("AIBL", "A9", "U1", date(2010, 2, 1), "MRI", "Austin", "Trio", null, true));
		assertTrue(fmp.doesAcquisitionExist("AIBL", "A9", "U1", date(2010, 2, 5), "PET", null, null, "PiB", true));
		assertFalse(fmp.doesAcquisitionExist("AIBL", "A9", "U1", date(2010, 2, 1), "MRI", "Other", "Trio", null,
				false));
		assertFalse(fmp.doesAcquisitionExist("AIBL", "A9", "U1", date(2010, 2, 1), "MRI", "Austin", "Other", null,
				false));
		assertFalse(fmp.doesAcquisitionExist("AIBL", "A9", "U1", date(2010, 2, 5), "PET", "Austin", "Scanner1",
				"AV45", false));
		// The row for that subject and date exists but holds PiB, so the exception names the
		// tracer mismatch.
		Exception e = assertThrows(Exception.class, () -> fmp.doesAcquisitionExist("AIBL", "A9", "U1",
				date(2010, 2, 5), "PET", null, null, "AV45", true));
		assertTrue(e.getMessage().startsWith("Could not find (radio tracer does not match)"));
		assertFalse(fmp.doesAcquisitionExist("AIBL", "A9", "U1", date(2011, 1, 1), "MRI", null, null, null, false));
		e = assertThrows(Exception.class, () -> fmp.doesAcquisitionExist("AIBL", "A9", "U1", date(2011, 1, 1),
				"MRI", null, null, null, true));
		// The message gives the searched date as day/month/year.
		assertTrue(e.getMessage().endsWith("on 'Scan_Date='01/01/2011''"));
		assertThrows(Exception.class, () -> fmp.doesAcquisitionExist("AIBL", "A9", "U1", date(2010, 2, 1), "CT",
				null, null, null, false));
	}

	@Test
	public void findsTimePoint() throws Throwable {
		addScans();
		assertEquals("2", fmp.findTimePoint("U1", date(2012, 4, 3), "MRI"));
		// An MRI date with no scan, one day after time point 2, throws; the message names the UR,
		// the modality and the date.
		Exception e = assertThrows(Exception.class, () -> fmp.findTimePoint("U1", date(2012, 4, 4), "MRI"));
		assertEquals("Could not find AIBL time point for UR=U1 for MRI scan at date 04/04/2012", e.getMessage());
	}

	@Test
	public void canonicalizesGender() throws Throwable {
		assertEquals("F", AustinFMP.canonicalizeGender("female"));
		assertEquals("M", AustinFMP.canonicalizeGender("m"));
		// Anything that is neither male nor female canonicalizes to an empty string rather than
		// null.
		assertEquals("", AustinFMP.canonicalizeGender("unknown"));
	}

	@Test
	public void mainPrintsSubjectAndScans() throws Throwable {
		addJohnDoe();
		addScans();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out so the test can check what main prints; the finally block restores
		// it even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			// main takes the password as its only argument.
			AustinFMP.main(new String[] { PASSWORD });
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("UR = U1\n"));
		assertTrue(text, text.contains("PIB ID = 77\nAIBL ID = A9\n"));
		// Both MRI dates are printed in ISO form on separate lines, 2010 first.
		assertTrue(text, text.contains("2010-02-01\n2012-04-03\n"));
	}
}
