/*
 * Tests DBManager against a live database. Each test first empties all eight tables and seeds
 * clusters c1, c2 and c3 with error counts 0, 20 and 3. It then calls DBManager and reads rows
 * back with plain SQL on the same static DBManager.conn. The job helper fills fixed timing fields
 * so that stored rows can be compared as text. Tests that swap the static Globals.KOALA_DIR put it
 * back in finally, because later tests read it.
 */
package org.bralevo.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mysql.cj.jdbc.JdbcConnection;
import org.bralevo.internals.Globals;
import org.bralevo.internals.Globals.LogData;
import org.bralevo.internals.Globals.Priority;
import org.bralevo.internals.JCompSchedInfo;
import org.bralevo.internals.JobSchedInfo;
import org.bralevo.internals.KRuntimeException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the database of etc/scheduler.conf; each test starts from the rows it writes.
 */
public class DBManagerTest {

	/**
	 * Every table the tests touch. They are cleared before each test, so counts and row orders
	 * depend only on that test's inserts.
	 */
	static final String[] TABLES = { "files_tb", "clusters_tb", "history_tb", "bandwidth_tb", "submission_tb",
			"place_tb", "rundetails_tb", "nodestats_tb" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void emptyTables() throws SQLException {
		for (String table : TABLES)
			sql("DELETE FROM " + table);
		sql("INSERT INTO clusters_tb VALUES ('c1', 0, 0.5), ('c2', 20, 0.1), ('c3', 3, 0.2)");
	}

	static void sql(String sql) throws SQLException {
		// Called first so that DBManager.conn is set before a statement is created on it.
		DBManager.getConnection();
		try (Statement st = DBManager.conn.createStatement()) {
			st.execute(sql);
		}
	}

	/** Each row of the query as its columns joined by "|". */
	static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		DBManager.getConnection();
		try (Statement st = DBManager.conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				// Every column is read with getString, so numbers and flags show as text, such as
				// 1 for a set used flag.
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
					row.append("|").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	static JobSchedInfo job(int jobNo, String... sites) {
		JobSchedInfo job = new JobSchedInfo();
		job.setJobNo(jobNo);
		job.setComponents(new ArrayList<JCompSchedInfo>());
		for (String site : sites) {
			// Components are numbered 1, 2, … in order, each of size 2, and get their site
			// afterwards.
			JCompSchedInfo comp = new JCompSchedInfo(job.countComponents() + 1, 2, null);
			comp.setExecSite(site);
			job.addComponent(comp);
		}
		job.setJST(1700000000123L);
		job.setJPT(1700000000456L);
		job.setUserID("alice");
		job.setRunner("krunner");
		job.addPT();
		job.setPriority(Priority.HIGH_PRIORITY);
		job.setEST(1700000000001L);
		job.setAST(40);
		job.setJAT(1700000000789L);
		job.addCT();
		job.setL(0.5);
		job.addJobTrycount();
		return job;
	}

	@Test
	public void replicasOnHealthyClustersLeastActiveFirst() throws SQLException {
		// f has replicas on all three clusters, g only on c1.
		sql("INSERT INTO files_tb VALUES ('f', 'c1', 10), ('f', 'c2', 10), ('f', 'c3', 10), ('g', 'c1', 5)");
		JdbcConnection conn = DBManager.conn.unwrap(JdbcConnection.class);
		// Open statements are counted before and after, to show that the DBManager calls leave
		// none open.
		int open = conn.getActiveStatementCount();
		// c2, with error count 20, is left out. c3 comes before c1, following the third
		// clusters_tb column ascending, 0.2 before 0.5.
		assertEquals(Arrays.asList("c3", "c1"), DBManager.getReplicas("f"));
		// An unknown file gives an empty list, not null.
		assertEquals(Arrays.asList(), DBManager.getReplicas("none"));
		assertEquals(3, DBManager.getErrorCount("c3"));
		assertEquals(open, conn.getActiveStatementCount());
	}

	@Test
	public void historyAndUsedFiles() throws SQLException {
		DBManager.addtoHistory("1", "f", "c1", "c3", 10, 20);
		DBManager.addtoHistory("1", "g", "c1", "c1", 11, 21);
		DBManager.addtoHistory("2", "f", "c1", "c3", 12, 22);
		DBManager.addtoHistory("3", "f", "c3", "c2", 13, 23);
		assertEquals(Arrays.asList("c3", "c3", "c1"), DBManager.queryHistory("c1"));
		assertEquals(Arrays.asList(), DBManager.queryHistory("c3"));

		// Clears used only on the row matching file g with clusters c1 and c1. The other three
		// keep the 1 that every addtoHistory row starts with.
		DBManager.markUsedFiles("g", "c1", "c1");
		assertEquals(Arrays.asList("1|f|1", "1|g|0", "2|f|1", "3|f|1"),
				rows("SELECT component_id, filename, used FROM history_tb ORDER BY component_id, filename"));
		// With only a component id, used is cleared for that component's row, 2|f, and ftt and jpt
		// stay as written.
		DBManager.markUsedFiles("2");
		assertEquals(Arrays.asList("1|f|10|20|1", "1|g|11|21|0", "2|f|12|22|0", "3|f|13|23|1"),
				rows("SELECT component_id, filename, ftt, jpt, used FROM history_tb ORDER BY component_id, filename"));
	}

	@Test
	public void clusterErrorCounts() throws SQLException {
		// queryClusters(2) maps the two clusters with the fewest errors to their counts: c1 with 0
		// and c3 with 3.
		Map<String, Integer> fewest = new HashMap<String, Integer>();
		fewest.put("c1", 0);
		fewest.put("c3", 3);
		assertEquals(fewest, DBManager.queryClusters(2));

		// A positive step of 5 raises c3 only from 3 to 4.
		assertTrue(DBManager.updateErrorCount("c3", 5));
		assertEquals(4, DBManager.getErrorCount("c3"));
		assertTrue(DBManager.updateErrorCount("c3", 0));
		assertTrue(DBManager.updateErrorCount("c3", -2));
		assertEquals(2, DBManager.getErrorCount("c3"));
		assertTrue(DBManager.updateErrorCount("c1", 0));
		assertEquals(0, DBManager.getErrorCount("c1"));
		assertTrue(DBManager.updateErrorCount("c2", 1));
		// c2's count of 20 rises by one to 21.
		assertEquals(21, DBManager.getErrorCount("c2"));
		// Here the decrease is refused: false is returned and the count stays 21.
		assertFalse(DBManager.updateErrorCount("c2", -1));
		assertEquals(21, DBManager.getErrorCount("c2"));
		// An unknown cluster throws instead of returning false.
		assertThrows(RuntimeException.class, () -> DBManager.updateErrorCount("unknown", 1));
	}

	@Test
	public void latencyAndCurrentJob() throws SQLException {
		sql("INSERT INTO bandwidth_tb VALUES ('c1', 2.0), ('c1', 4.5), ('c2', 10)");
		// 3.25 is the mean of c1's 2.0 and 4.5; c2's row is not counted.
		assertEquals(3.25f, DBManager.getAvgLatency("c1"), 0.0001);
		DBManager.logSubmissionData(job(9, "c1"));
		DBManager.logSubmissionData(job(4, "c1"));
		// Jobs 9 then 4 are logged and 9 is returned, the highest number, not the latest.
		assertEquals(9, DBManager.getcurrentJobNo());
	}

	@Test
	public void statisticsRows() throws SQLException {
		DBManager.logSubmissionData(job(3, "A", "A", "B"));
		// The user and runner are read back with a leading space. compcount is 3, and jobsize is 6
		// for three components of size 2.
		assertEquals(Arrays.asList("1700000000123|3| alice| krunner|3|6"),
				rows("SELECT subtime, jobno, userid, runner, compcount, jobsize FROM submission_tb"));
		DBManager.logPlacingData(job(3, "A", "A", "B"));
		DBManager.logPlacingData(job(4, "B"));
		// PT is 1 after one addPT. coal is 66 for the job spread over A, A and B, and 0 for the
		// job on a single site.
		assertEquals(Arrays.asList("1700000000456|3|1|66|HIGH_PRIORITY", "1700000000456|4|1|0|HIGH_PRIORITY"),
				rows("SELECT placetime, jobno, PT, coal, priority FROM place_tb ORDER BY jobno"));
		// finish_time and ctime are set when the row is written, so they are only checked to be no
		// earlier than this moment.
		long before = System.currentTimeMillis();
		DBManager.logrunData(job(3, "A"));
		DBManager.logClusterData("c1", 64, 10, 6);
		assertEquals(Arrays.asList("1700000000001|40|3|1|0.5|1700000000789|1|1"), rows("SELECT EST, JLT, jobno, CT, L,"
				+ " active_time, JT, finish_time >= " + before + " FROM rundetails_tb"));
		assertEquals(Arrays.asList("1|c1|64|10|6"),
				rows("SELECT ctime >= " + before + ", cluster, total, used, reserved FROM nodestats_tb"));
	}

	@Test
	public void logOutputWritesUnlessTesting() throws Exception {
		JobSchedInfo job = job(12, "A");
		LogOutput log = new LogOutput();
		// Logging every LogData kind writes job 12 once to each of the submission, placing and run
		// tables.
		for (LogData data : LogData.values())
			log.log2DB(job, data);
		assertEquals(Arrays.asList("12", "12", "12"), rows("SELECT jobno FROM submission_tb UNION ALL "
				+ "SELECT jobno FROM place_tb UNION ALL SELECT jobno FROM rundetails_tb"));

		String homeDir = Globals.KOALA_DIR;
		try {
			// With a scheduler.conf that says TESTING=YES, log2DB writes nothing, so submission_tb
			// still holds only job 12.
			Globals.KOALA_DIR = settings("TESTING=YES");
			log.log2DB(job(13, "A"), LogData.SUBMDATA);
		} finally {
			Globals.KOALA_DIR = homeDir;
		}
		assertEquals(Arrays.asList("12"), rows("SELECT jobno FROM submission_tb"));
	}

	/** A KOALA_HOME of its own holding a scheduler.conf of these lines. */
	String settings(String... lines) throws Exception {
		File home = tmp.newFolder();
		// etc must exist before scheduler.conf can be written; the returned folder is what
		// Globals.KOALA_DIR is set to.
		new File(home, "etc").mkdir();
		Files.write(new File(home, "etc/scheduler.conf").toPath(), Arrays.asList(lines));
		return home.getPath();
	}

	@Test
	public void wrongHostOrUserThrows() throws Exception {
		String homeDir = Globals.KOALA_DIR;
		try {
			// One host that does not resolve and one unknown user; each must turn the failed
			// connect into KRuntimeException.
			for (String[] conf : new String[][] { { "DBHOST=no-such-host.invalid", "DBUSER=bralevo" },
					{ "DBHOST=localhost", "DBUSER=nobody" } }) {
				Globals.KOALA_DIR = settings(conf[0], conf[1], "DBNAME=bralevo", "DBPASSWD=NULL");
				// Clearing conn makes getConnection connect again with the swapped settings. It is
				// cleared again in finally so that later tests reconnect with the real ones.
				DBManager.conn = null;
				assertThrows(KRuntimeException.class, DBManager::getConnection);
			}
		} finally {
			Globals.KOALA_DIR = homeDir;
			DBManager.conn = null;
		}
	}
}
