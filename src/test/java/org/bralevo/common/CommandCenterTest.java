/*
 * Checks the wire format of each command CommandCenter sends. A real server socket is bound on the
 * scheduler port from etc/runners.conf, and the test reads everything one connection carries. Each
 * message reads COMMAND#job:component:n#payload, where n is 1 for the scheduler job after one
 * addJobTrycount and 0 for runner jobs. The send always happens before the accept, so the
 * connection waits in the listen backlog and a single thread is enough.
 */
package org.bralevo.common;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.bralevo.DM.SshSftpClient;
import org.bralevo.JDL.globusRSL;
import org.bralevo.internals.FileInfo;
import org.bralevo.internals.Globals.JobType;
import org.bralevo.internals.Globals.KOALA_CMDS;
import org.bralevo.internals.Globals.Module;
import org.bralevo.internals.Globals.Priority;
import org.bralevo.internals.Globals.Status;
import org.bralevo.internals.JCompRunnerInfo;
import org.bralevo.internals.JCompSchedInfo;
import org.bralevo.internals.JobRunnerInfo;
import org.bralevo.internals.JobSchedInfo;
import org.bralevo.internals.KRuntimeException;
import org.bralevo.internals.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sends each command to a listener on the scheduler port of etc/runners.conf and reads the line.
 */
public class CommandCenterTest {

	static final String JDS = "+(&(count=2)(maxWallTime=10))(&(count=4)(resourcemanagercontact=localhost))";
	static final String SCHED_JDS = "+(&( count=2)( maxWallTime=10))"
			+ "(&( count=4)( resourcemanagercontact=localhost)( maxWallTime=15))";

	/**
	 * Bound fresh before each test and closed after it, so each test gets its own backlog.
	 */
	ServerSocket listener;

	@Before
	public void listen() throws IOException {
		RFModuleFactory.registerJDL(new globusRSL());
		listener = new ServerSocket();
		// SO_REUSEADDR lets the next test bind the same port at once, even while the previous
		// socket may linger in TIME_WAIT.
		listener.setReuseAddress(true);
		int port = Integer.parseInt(Utils.readConfigFile("SCHED_PORT_LISTEN", Module.RUNNERS));
		listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	@After
	public void close() throws IOException {
		listener.close();
	}

	/** Runs the send and returns the line the listener received. */
	String sent(Runnable send) throws IOException {
		// The sender connects, writes and closes, and the accepted socket is then read to its end,
		// giving the whole message.
		send.run();
		try (Socket s = listener.accept()) {
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/**
	 * Scheduler-side job 5 with one try. Component 1 has size 2, is placed on localhost and holds
	 * two input files, of which only the first has a replica and is marked for transfer. Component
	 * 2 has size 6 and no site.
	 */
	JobSchedInfo schedJob() {
		JobSchedInfo job = new JobSchedInfo();
		job.setJobNo(5);
		job.addJobTrycount();
		job.setRemoteInetAddr((InetSocketAddress) listener.getLocalSocketAddress());
		job.setComponents(new ArrayList<JCompSchedInfo>());
		JCompSchedInfo placed = new JCompSchedInfo(1, 2, "localhost");
		FileInfo moved = new FileInfo("/data/in1", 10);
		moved.addReplica("siteA");
		moved.setToTransfer(true);
		placed.addFileSite(moved);
		placed.addFileSite(new FileInfo("/data/in2", 10));
		job.addComponent(placed);
		job.addComponent(new JCompSchedInfo(2, 6, null));
		return job;
	}

	@Test
	public void schedulerCommands() throws IOException {
		JobSchedInfo job = schedJob();
		assertEquals("JOB_ID#5:0:1#2", sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_ID)));
		assertEquals("COMPONENT_PLACED#5:1:1#localhost",
				sent(() -> CommandCenter.send(job, 1, KOALA_CMDS.COMPONENT_PLACED)));
		// Only the file marked for transfer is listed, as replica:path->site:path, and the list
		// ends with DONT_TRANSFER. A component without files sends just DONT_TRANSFER.
		assertEquals("TRANSFER_FILES#5:1:1#siteA:/data/in1->localhost:/data/in1!DONT_TRANSFER",
				sent(() -> CommandCenter.send(job, 1, KOALA_CMDS.TRANSFER_FILES)));
		assertEquals("TRANSFER_FILES#5:2:1#DONT_TRANSFER",
				sent(() -> CommandCenter.send(job, 2, KOALA_CMDS.TRANSFER_FILES)));
		// COMPONENT_SUBMIT carries the component's size, 6. The reservation clear for component 1
		// carries its size, 2.
		assertEquals("COMPONENT_SUBMIT#5:2:1#6", sent(() -> CommandCenter.send(job, 2, KOALA_CMDS.COMPONENT_SUBMIT)));
		assertEquals("CLEAR_COMPONENT_RESERVATION#5:1:1#2",
				sent(() -> CommandCenter.send(job, 1, KOALA_CMDS.CLEAR_COMPONENT_RESERVATION)));
		assertEquals("JOB_ABORT#5:0:1#Aborting the job", sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_ABORT)));
		assertEquals("REPORTER#5:0:1#hello", sent(() -> CommandCenter.send(job, "hello")));

		// JOB_GROW sends the temp data without its trailing ! and leaves both the data and the
		// lock in place. JOB_SHRINK sends the data as stored, then clears it and unlocks.
		job.lockTmpData();
		job.setTmpData("1:4!");
		assertEquals("JOB_GROW#5:0:1#1:4", sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_GROW)));
		assertEquals("1:4!", job.getTmpData());
		assertTrue(job.isTmpDataLocked());
		assertEquals("JOB_SHRINK#5:0:1#1:4!", sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_SHRINK)));
		assertNull(job.getTmpData());
		assertFalse(job.isTmpDataLocked());
	}

	@Test
	public void nobodyListeningThrows() throws IOException {
		JobSchedInfo job = schedJob();
		listener.close();
		// With the listener closed the connection is refused, and that must surface as
		// KRuntimeException.
		assertThrows(KRuntimeException.class, () -> CommandCenter.send(job, "hello"));
	}

	@Test
	public void runnerCommands() throws IOException {
		JobRunnerInfo job = new JobRunnerInfo();
		job.setJobNo(7);
		job.setAST(11);
		job.setJAT(22);
		// Takes the scheduler address from the runner settings, the same port the listener is
		// bound to.
		job.setSchedInetAddr();
		job.setComponents(new ArrayList<JCompRunnerInfo>());
		for (int i = 1; i <= 3; i++) {
			JCompRunnerInfo comp = new JCompRunnerInfo(i);
			comp.setSize(4 * i);
			comp.setExecSite("site" + i);
			comp.setStatus(i == 2 ? Status.COMPONENT_ACTIVE : Status.COMPONENT_FAIL);
			job.addComponent(comp);
		}
		// JOB_DONE and JOB_ABORT both carry AST:JAT, here 11:22.
		assertEquals("JOB_DONE#7:0:0#11:22", sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_DONE)));
		assertEquals("JOB_ABORT#7:0:0#11:22", sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_ABORT)));
		// Lists the sites of the failed components, comma-joined: site1 and site3, skipping the
		// active site2.
		assertEquals("JOB_RESTART#7:0:0#site1,site3", sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_RESTART)));
		// From the runner side the payload is the component's size, 4 * 2 = 8.
		assertEquals("CLEAR_COMPONENT_RESERVATION#7:2:0#8",
				sent(() -> CommandCenter.send(job, 2, KOALA_CMDS.CLEAR_COMPONENT_RESERVATION)));
		// ACK_GROW and JOB_SHRINK both send the temp data unchanged, then clear and unlock it. The
		// loop locks and sets it again before each round.
		for (KOALA_CMDS cmd : new KOALA_CMDS[] { KOALA_CMDS.ACK_GROW, KOALA_CMDS.JOB_SHRINK }) {
			job.lockTmpData();
			job.setTmpData("2:8");
			assertEquals(cmd + "#7:0:0#2:8", sent(() -> CommandCenter.send(job, 0, cmd)));
			assertNull(job.getTmpData());
			assertFalse(job.isTmpDataLocked());
		}
	}

	/**
	 * Runner job 3 with its scheduler address from the settings, the way a runner that submits a
	 * description is set up.
	 */
	JobRunnerInfo newJob(String jds) {
		JobRunnerInfo job = new JobRunnerInfo();
		job.setJobNo(3);
		job.setJDS(jds);
		job.setSchedInetAddr();
		return job;
	}

	@Test
	public void jobNewFields() throws IOException {
		JobRunnerInfo job = newJob(JDS);
		String user = System.getenv("USER");
		// With defaults, JOB_NEW sends policy WF, nocoal, port 0 and the USER environment name.
		// The description is rewritten with a space after each ( and maxWallTime=15 added to the
		// component that had none. LOW_PRIORITY fits that 15, which lies between 14 (HIGH) and 59
		// (LOW) in the table below.
		assertEquals("JOB_NEW#3:0:0#Policy=WF!nocoal!PORT=0!User=" + user + "!Runner=DEFAULT!Priority=LOW_PRIORITY!JDS="
				+ SCHED_JDS + "!JobType=RIGID!", sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_NEW)));

		job.setFlexibleJob(true);
		job.setClusterMinimize(true);
		job.setOptimizeComm(true);
		job.setCoallocate(true);
		job.setExcludeClusters("localhost,no-such-host.invalid");
		job.setLocalPort(4000);
		job.setRunnerName("test");
		job.setJobType(JobType.MALLEABLE);
		// The flags turn the policies into FCM then CM, add OptimizeComm and drop nocoal. The
		// exclude list keeps only the name that resolves, localhost.
		assertEquals("JOB_NEW#3:0:0#Policy=FCM!Policy=CM!OptimizeComm!Exclude=localhost!PORT=4000!User=" + user
				+ "!Runner=test!Priority=SUPERLOW_PRIORITY!JDS=" + SCHED_JDS + "!JobType=MALLEABLE!",
				sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_NEW)));
	}

	@Test
	public void jobNewPriorityFromLastWallTime() throws IOException {
		// Each pair is the last component's maxWallTime and the priority it should give, placed on
		// both sides of each boundary: 5/6 and 59/60. The first component's 100 never matters.
		Object[][] wallPriority = { { 5, Priority.SUPERHIGH_PRIORITY }, { 6, Priority.HIGH_PRIORITY },
				{ 14, Priority.HIGH_PRIORITY }, { 59, Priority.LOW_PRIORITY }, { 60, Priority.SUPERLOW_PRIORITY } };
		for (Object[] wp : wallPriority) {
			JobRunnerInfo job = newJob("+(&(count=1)(maxWallTime=100))(&(count=1)(maxWallTime=" + wp[0] + "))");
			assertTrue(sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_NEW)).contains("!Priority=" + wp[1] + "!"));
			// The priority is also stored on the job, not only written into the message.
			assertEquals(wp[1], job.getPriority());
		}
	}

	@Test
	public void jobNewSendsStageInSizes() throws IOException {
		File file = File.createTempFile("stagein", ".dat");
		file.deleteOnExit();
		try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
			// A 1.5 MiB sparse file. Its stage-in entry in the sent text gets :1 appended, so 1.5
			// comes out as 1.
			data.setLength(3 * 1048576 / 2);
		}
		// Registered so that the size of the localhost: path can be looked up over SFTP.
		RFModuleFactory.registerDM(new SshSftpClient());
		JobRunnerInfo job = newJob("+(&(count=1)(maxWallTime=5)(stagein=localhost:" + file + "))");
		assertTrue(sent(() -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_NEW))
				.contains("!JDS=+(&( count=1)( maxWallTime=5)( stagein = localhost:" + file + ":1 ))!"));
	}

	@Test
	public void jobNewWithSyntaxErrorSendsNothing() throws IOException {
		JobRunnerInfo job = newJob("+(&(count=2)");
		assertThrows(KRuntimeException.class, () -> CommandCenter.send(job, 0, KOALA_CMDS.JOB_NEW));
		// A short timeout turns the no-connection check into a SocketTimeoutException instead of a
		// hang. The syntax error must stop the send before it connects.
		listener.setSoTimeout(300);
		assertThrows(SocketTimeoutException.class, () -> listener.accept());
	}
}
