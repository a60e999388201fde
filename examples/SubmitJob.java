import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.bralevo.DM.SshSftpClient;
import org.bralevo.JDL.globusRSL;
import org.bralevo.common.CommandCenter;
import org.bralevo.common.RFModuleFactory;
import org.bralevo.internals.Globals.KOALA_CMDS;
import org.bralevo.internals.Globals.Lang;
import org.bralevo.internals.Globals.Module;
import org.bralevo.internals.JobRunnerInfo;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.Utils;

/**
 * A runner submitting the job of the description file given as argument. It listens itself on the
 * scheduler's address from etc/runners.conf, in place of the scheduler, and prints what arrived.
 */
public class SubmitJob {

	public static void main(String[] args) throws Exception {
		new KLogger().init(Module.RUNNERS, Lang.ENGLISH);
		RFModuleFactory.registerJDL(new globusRSL());
		RFModuleFactory.registerDM(new SshSftpClient());

		JobRunnerInfo job = new JobRunnerInfo();
		job.setJDS(Utils.readFile(args[0]));
		job.setSchedInetAddr();

		InetSocketAddress scheduler = job.getSchedInetAddr();
		try (ServerSocket listener = new ServerSocket(scheduler.getPort(), 1, scheduler.getAddress())) {
			CommandCenter.send(job, 0, KOALA_CMDS.JOB_NEW);
			try (Socket received = listener.accept()) {
				System.out.println(new String(received.getInputStream().readAllBytes()));
			}
		}
	}
}
