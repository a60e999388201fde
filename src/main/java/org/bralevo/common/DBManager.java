package org.bralevo.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.bralevo.internals.Globals;
import org.bralevo.internals.JCompSchedInfo;
import org.bralevo.internals.JobSchedInfo;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;
import org.bralevo.internals.Utils;

/**
 * Static gateway to the scheduler tables in MySQL. One shared connection serves every caller. SQL
 * failures are logged and rethrown as KRuntimeException.
 */
public class DBManager {

	public static final int MAX_ERROR_COUNT = 20;
	public static Connection conn = null;
	/**
	 * Connection age limit in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000.
	 */
	private static final int CONN_TIMED_OUT = (6 * 60 * 60 * 1000);// 6 hours
	private static String dbuser = null;
	private static String dbpasswd = null;
	private static String dbhost = null;
	private static String db = null;

	/**
	 * Connection Start time
	 */
	static long ctime = System.currentTimeMillis();

	/**
	 * Attempts to establish a connection with the database to allow
	 * manipulating data inside the schema/db of interest
	 * 
	 * @return void
	 */
	public static synchronized void getConnection() {

		// The cached connection is reused only while it is non-null and younger than
		// CONN_TIMED_OUT. Otherwise the configuration is read again and a new connection is
		// opened.
		if (((System.currentTimeMillis() - ctime) < CONN_TIMED_OUT)
				&& (conn != null)) {
			return;
		}
		// time out
		try {
			if (conn != null) conn.close();
		} catch (SQLException sqle) {
			KLogger.error("Error in closing the DB connection");
		}
		conn = null;

		try {
			dbuser = Utils.readConfigFile("DBUSER",
					Globals.Module.SCHEDULER);
			dbpasswd = Utils.readConfigFile("DBPASSWD",
					Globals.Module.SCHEDULER);
			dbhost = Utils.readConfigFile("DBHOST",
					Globals.Module.SCHEDULER);
			db = Utils.readConfigFile("DBNAME",
					Globals.Module.SCHEDULER);
			Class.forName("com.mysql.jdbc.Driver").newInstance();

			String conString = null;
			// A configured password of the literal text "NULL" means the URL carries no password
			// parameter.
			if (dbpasswd.equals("NULL")) {
				conString = "jdbc:mysql://" + dbhost + "/" + db + "?user="
						+ dbuser;
			} else {
				conString = "jdbc:mysql://" + dbhost + "/" + db + "?user="
						+ dbuser + "&password=" + dbpasswd;
			}

			conn = DriverManager.getConnection(conString);
			// The age clock restarts only after a successful connect. After a failure conn stays
			// null, so the next call tries again.
			ctime = System.currentTimeMillis();
		} catch (InstantiationException ie) {
			KLogger.error("Error in connecting to the DB");
			throw new KRuntimeException(ie);
		} catch (IllegalAccessException iae) {
			KLogger.error("Error in connecting to the DB");
			throw new KRuntimeException(iae);
		} catch (ClassNotFoundException cnfe) {
			KLogger.error("Error in connecting to the DB");
			throw new KRuntimeException(cnfe);
		} catch (SQLException sqle) {
			KLogger.error("Error in connecting to the DB");
			throw new KRuntimeException(sqle);
		}

	}

	/**
	 * execute an SQL query and return the resultSet
	 * 
	 * @param sql
	 *            the SQL query to execute.
	 * @return ResultSet the SQL query result.
	 */

	private static ResultSet executeQuery(String sql) {
		return executeQuery(sql, new Object[0]);
	}

	/**
	 * Parameters fill the '?' placeholders in order. JDBC indexes start at 1, so params[0] binds
	 * to index 1. Any statement may reconnect first if the connection has aged out.
	 */
	private static synchronized PreparedStatement prepare(String sql, Object... params)
			throws SQLException {
		getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}

	/**
	 * The statement closes itself once the caller closes the returned ResultSet, which the caller
	 * must do.
	 */
	private static ResultSet executeQuery(String sql, Object... params) {
		PreparedStatement stmt = null;

		ResultSet results = null;
		try {
			stmt = prepare(sql, params);

			// create a ResultSet by executing an sql query
			results = stmt.executeQuery();
			stmt.closeOnCompletion();
		} catch (SQLException sqle) {
			// process sql exception
			results = null;

			KLogger.error("SQL query error: " + sqle.getMessage());
			throw new KRuntimeException(sqle);
		}
		return results;
	}

	/**
	 * execute SQL query return single value
	 * 
	 * @param sql
	 *            the SQL query to execute.
	 * @param column
	 *            the column name .
	 * @return String
	 */
	synchronized private static String selectSingle(String sql, String column) {
		return selectSingle(sql, column, new Object[0]);
	}

	/**
	 * If several rows match, the last row's value is returned. If none match, it returns null, and
	 * callers that parse the result then throw. It holds the same class lock as getConnection and
	 * updateErrorCount.
	 */
	synchronized private static String selectSingle(String sql, String column,
			Object... params) {
		String val = null;
		ResultSet results;
		try {
			// create a ResultSet by executing an SQL query
			results = executeQuery(sql, params);

			// loop through the results
			while (results.next()) {
				val = results.getString(column);
			}
			results.close();

		} catch (SQLException sqle) {
			// process sql exception
			val = null;
			KLogger.error("SQL query error: " + sqle.getMessage());
			throw new KRuntimeException(sqle);
		}
		return val;
	}

	/**
	 * execute SQL query return array of values/results
	 * 
	 * @param sql
	 *            the SQL query to execute.
	 * @param column
	 *            the column name .
	 * @return List<String>
	 */
	private static List<String> selectMulti(String sql, String column) {
		return selectMulti(sql, column, new Object[0]);
	}

	/**
	 * Rows keep query order. A SQL NULL becomes a null entry. No rows gives an empty list, never
	 * null.
	 */
	private static List<String> selectMulti(String sql, String column,
			Object... params) {
		List<String> list = new ArrayList<String>();

		try {

			ResultSet results = executeQuery(sql, params);
			while (results.next()) {
				list.add(results.getString(column));
			}
			results.close();
		} catch (SQLException sqle) {
			// process sql exception
			list = null;
			KLogger.error("SQL query error: " + sqle.getMessage());
			throw new KRuntimeException(sqle);
		}
		return list;
	}

	/**
	 * execute an SQL INSERT/UPDATE statement
	 * 
	 * @param sql
	 *            the SQL statement to execute.
	 * @return void
	 */

	private static void execInsert(String sql) {
		execInsert(sql, new Object[0]);
	}

	/**
	 * Also used for UPDATE. An update count below 1, such as an UPDATE matching no rows, is only
	 * printed to stderr and does not throw.
	 */
	private static void execInsert(String sql, Object... params) {

		PreparedStatement stmt = null;
		int results = 0;

		try {
			stmt = prepare(sql, params);
			results = stmt.executeUpdate();
			if (results < 1) {
				System.err.println(" FileInfo: INSERT Query Failed");
			}
		} catch (SQLException sqle) {
			// process sql exception
			KLogger.error("SQL query error: " + sqle.getMessage());
			throw new KRuntimeException(sqle);
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException sqle) {
				KLogger.error("SQL query error: " + sqle.getMessage());
				throw new KRuntimeException(sqle);
			}
		}
	}

	/**
	 * Get A list of Site Names of Cluster that file probabely exist in them
	 * 
	 * @param filename
	 * @return List<String>
	 */
	public static List<String> getReplicas(String filename) {
		String sql = null;

		// Only sites whose cluster has fewer than MAX_ERROR_COUNT errors are returned, least
		// active first. Several rows for one site give repeated entries.
		sql = new StringBuilder()
				.append("SELECT file_site, size FROM files_tb, clusters_tb WHERE")
				.append("(files_tb.file_site = clusters_tb.cluster) AND")
				.append(" (files_tb.filename = ?) AND ")
				.append(" (clusters_tb.no_of_errors < '")
				.append(MAX_ERROR_COUNT).append("' )")
				.append("ORDER BY   clusters_tb.activity_rate ASC").toString();
		return selectMulti(sql, "file_site", filename);

	}

	/**
	 * Get the estimated transferred time (ETT) for a file to be transferred
	 * from Source location to Destination Location
	 * 
	 * @param filename
	 *            name of file to be transfered
	 * @param fileSite
	 *            is the Source location of file to be transferred
	 * @param execSite
	 *            is the destination location of file to be transferred
	 * 
	 * @return The estimated transferred time (ETT), currently always 0
	 */
	public static long getTransferETA(String filename, String fileSite,
			String execSite) {

		return 0;
	}

	/**
	 * Adds a file placement record of a job component to the history table.
	 * 
	 * @param compNO
	 *            component id
	 * @param filename
	 * @param file_site
	 *            Site/Cluster holding the file
	 * @param exec_site
	 *            Site/Cluster executing the component
	 * @param ftt
	 * @param jpt
	 */
	public static void addtoHistory(String compNO, String filename,
			String file_site, String exec_site, long ftt, long jpt) {
		String sql = null;

		// ftt and jpt are written as numeric literals. New rows start with used = 1, which
		// markUsedFiles resets to 0.
		sql = new StringBuilder()
				.append("INSERT INTO history_tb ")
				.append(" (component_id, filename, file_site, exec_site, ftt, jpt, used) ")
				.append(" VALUES ")
				.append("(?, ?, ?, ?, ")
				.append(ftt).append(" , ").append(jpt).append(" , 1 )")
				.toString();

		execInsert(sql, compNO, filename, file_site, exec_site);
	}

	public static List<String> queryHistory(String file_site) {
		String sql = null;

		// Same error filter and ordering as getReplicas. Each matching history row yields one
		// entry, so sites can repeat.
		sql = new StringBuilder()
				.append("SELECT exec_site ")
				.append("FROM history_tb, clusters_tb ")
				.append("WHERE ")
				.append(" (history_tb.exec_site = clusters_tb.cluster) AND ")
				.append(" (file_site = ?) ")
				.append(" AND ")
				.append(" (clusters_tb.no_of_errors < '")
				.append(MAX_ERROR_COUNT).append("' )")
				.append(" ORDER BY clusters_tb.activity_rate ASC").toString();

		return selectMulti(sql, "exec_site", file_site);
	}

	/**
	 * Clears used on every row matching all three values.
	 */
	public static void markUsedFiles(String filename, String file_site,
			String exec_site) {
		String sql0 = "UPDATE history_tb  SET used = 0  WHERE";
		String sql1 = " (filename = ?) " + "AND "
				+ "(file_site = ?)";
		String sql2 = " AND (exec_site = ?)";
		execInsert(sql0 + sql1 + sql2, filename, file_site, exec_site);
	}

	/**
	 * Clears used on every history row of that component.
	 */
	public static void markUsedFiles(String componentNO) {
		String sql0 = "UPDATE history_tb  SET used = 0  WHERE";
		String sql1 = " component_id = ?";
		execInsert(sql0 + sql1, componentNO);
	}

	/**
	 * Query for the clusters with the fewest errors
	 * 
	 * @param limit
	 *            maximum number of clusters returned
	 * @return map of cluster name to its error count
	 */
	public static HashMap<String, Integer> queryClusters(int limit) {
		String sql = null;
		// limit is also the initial map capacity, so a negative value throws before the query
		// runs. The map drops the ascending order. On a read error, the rows read so far are
		// returned.
		HashMap<String, Integer> hash = new HashMap<String, Integer>(limit);
		sql = "SELECT cluster, no_of_errors " + "FROM clusters_tb   "
				+ "order by no_of_errors ASC limit " + limit;
		ResultSet results = executeQuery(sql);
		try {
			while (results.next()) {
				hash.put(results.getString("cluster"),
						results.getInt("no_of_errors"));
			}
			results.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * gets current error count for the host from clusters_tb table
	 * 
	 * @param host
	 *            name of $GLOBAL_CLUSTER_NAME
	 * @return int error count no.
	 */
	public static int getErrorCount(String host) {
		String sql = "SELECT no_of_errors FROM clusters_tb " + "WHERE  "
				+ "cluster = ?";

		// Throws when the host has no row in clusters_tb.
		return Integer.parseInt(selectSingle(sql, "no_of_errors", host));
	}

	/**
	 * gets current avg latency for the host from bandwidth_tb table
	 * 
	 * @param host
	 *            name of $GLOBAL_CLUSTER_NAME
	 * @return float avg latency.
	 */
	public static float getAvgLatency(String host) {
		// The result column is labelled by its expression text, so getString uses "avg(latency)".
		// With no rows for the source, AVG yields NULL and parsing throws.
		String sql = "SELECT avg(latency)  FROM bandwidth_tb "
				+ "WHERE source= ?";
		return Float.parseFloat(selectSingle(sql, "avg(latency)", host));
	}

	/**
	 * increments/decrements the error count onto clusters_table table
	 * 
	 * @param host
	 *            name of GLOBAL_CLUSTER_NAME
	 * @param error
	 *            instant error count.
	 * @return boolean true if operation success or not needed.
	 */
	synchronized public static boolean updateErrorCount(String host, int error) {
		// Moves the stored count one step at a time: any positive error adds 1, while zero or a
		// negative error subtracts 1. For example, stored 3 with error 5 becomes 4, and stored 3
		// with error 0 becomes 2. A stored 0 with error 0 is left alone, but 0 with a negative
		// error becomes -1. Only counts above MAX_ERROR_COUNT are frozen, so 20 can still rise to
		// 21.
		int errorCount = 0;

		errorCount = DBManager.getErrorCount(host);
		if (errorCount > MAX_ERROR_COUNT)
			return false;

		if (errorCount == 0 && error == 0)
			return true;

		errorCount = (error > 0) ? errorCount + 1 : errorCount - 1;
		// The new count is written as a literal. The class lock stops two callers in this process
		// from both updating from the same read.
		String sql = new StringBuilder()
				.append("UPDATE clusters_tb ")
				.append(" SET no_of_errors=   ").append(errorCount)
				.append("  ").append(" WHERE ").append("cluster = ? ")
				.toString();
		execInsert(sql, host);
		return true;
	}

	/**
	 * Gets latest job number from the submission log table.
	 * 
	 * @return int jobnumber
	 */
	public static int getcurrentJobNo() {
		String sql = "select jobno from submission_tb order by jobno DESC limit 1";

		// Takes the highest jobno. An empty submission_tb makes the parse throw.
		return Integer.parseInt(selectSingle(sql, "jobno"));
	}

	/**
	 * logs Job submission data.
	 * 
	 * @param job
	 */
	public static void logSubmissionData(JobSchedInfo job) {
		String sql = new StringBuilder()
				.append("INSERT INTO submission_tb")
				.append("(subtime, jobno, userid, runner, compcount, jobsize) ")
				.append("VALUES (  ").append(job.getJST()).append(", ")
				.append("  ").append(job.getJobNo()).append(", ")
				.append(" ?,").append(" ?,").append("  ")
				.append(job.countComponents()).append(",").append("  ")
				.append(job.size()).append(" ").append(")").toString();
		// A space is prepended to the user id and the runner before they are stored.
		execInsert(sql, " " + job.getUserID(), " " + job.getRunner());
	}

	/**
	 * logs Job placement data
	 * 
	 * @param job
	 */
	public static void logPlacingData(JobSchedInfo job) {

		// coal is the share of component site changes as a percentage of the component count. With
		// sites A, A, B: one change inside the sorted list, plus one because the first site does
		// not contain the last, gives 100 * 2 / 3 = 66. A job with a single component logs 0.
		int coAlloc = 0;
		ArrayList<String> tempList = new ArrayList<String>();
		String execSite = null;

		if (job.countComponents() > 1) {
			for (JCompSchedInfo component : job.getComponents()) {
				if (component.getExecSite() == null)
					continue;
				tempList.add(component.getExecSite());
			}
			// When the job has several components, at least one must have an exec site, or get(0)
			// throws. A site counts as new when the current site's name does not contain it as a
			// substring.
			Collections.sort(tempList);
			execSite = tempList.get(0);
			for (String str : tempList) {
				if (-1 == execSite.indexOf(str)) {
					coAlloc++;
					execSite = str;
				}
			}
			if (-1 == tempList.get(0).indexOf(
					tempList.get(tempList.size() - 1))) {
				coAlloc++;
			}
			coAlloc = (100 * coAlloc) / job.countComponents();
		}
		String sql = new StringBuilder()
				.append("INSERT INTO place_tb ")
				.append("(placetime, jobno, PT, coal, priority) ")
				.append("VALUES ( ").append(job.getJPT()).append(", ")
				.append(" ").append(job.getJobNo()).append(", ").append(" ")
				.append(job.getPT()).append(", ").append(" ").append(coAlloc)
				.append(" , ").append(" ?")
				.append(" ").append(")").toString();

		// Priority is bound as its string form.
		execInsert(sql, String.valueOf(job.getPriority()));
	}

	/**
	 * logs job runtime data
	 * 
	 * @param job
	 */
	public static void logrunData(JobSchedInfo job) {

		// finish_time is the moment of logging, not a value taken from the job.
		String sql = new StringBuilder()
				.append(" INSERT INTO rundetails_tb ")
				.append("(EST, JLT, jobno, CT, L, active_time, JT, finish_time) ")
				.append("VALUES ( ").append(job.getEST()).append(",")
				.append(" ").append(job.getAST()).append(",").append(" ")
				.append(job.getJobNo()).append(",").append(" ")
				.append(job.getCT()).append(",").append(" ").append(job.getL())
				.append(",").append(" ").append(job.getJAT()).append(",")
				.append(" ").append(job.getJobTryCount()).append(",")
				.append(" ").append(System.currentTimeMillis()).append(" ")
				.append(")").toString();

		execInsert(sql);
	}

	/**
	 * logs Cluster stats after each placing.
	 * 
	 * @param cluster
	 *            ,total,used,reserved
	 */
	public static void logClusterData(String cluster, int total, int used,
			int reserved) {

		// ctime is the logging time in milliseconds. Only the cluster name is bound.
		String sql = new StringBuilder()
				.append(" INSERT INTO nodestats_tb ")
				.append("(ctime, cluster,total, used, reserved) ")
				.append("VALUES ( ").append(System.currentTimeMillis())
				.append(",").append(" ? ,")
				.append(" ").append(total).append(",").append(" ").append(used)
				.append(",").append(" ").append(reserved)
				.append(")").toString();

		execInsert(sql, cluster);
	}
}
