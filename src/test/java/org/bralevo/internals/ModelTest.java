/*
 * Unit tests for the scheduling model objects, without a database. They cover node reservations
 * and error limits on SiteInfo, the site and file sort orders, job figures derived from
 * components, exclude lists, file transfer results and the temp-data lock. Tests that change the
 * static MAX_SITE_ERROR_COUNT restore it in finally.
 */
package org.bralevo.internals;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bralevo.internals.Globals.Status;
import org.junit.Test;

public class ModelTest {

	/**
	 * The reserved nodes are booked under job 1, so nodes to schedule are avail minus reserved.
	 */
	private static SiteInfo site(String name, int avail, int reserved, float latency) {
		SiteInfo site = new SiteInfo(name);
		site.setAvailNodes(avail);
		site.addReservation(1, reserved);
		site.setAvgLatency(latency);
		return site;
	}

	private static List<String> names(List<SiteInfo> sites) {
		List<String> names = new ArrayList<String>();
		for (SiteInfo site : sites)
			names.add(site.getHostname());
		return names;
	}

	@Test
	public void siteReservations() {
		SiteInfo site = new SiteInfo("a");
		site.setAvailNodes(10);
		// Reservations add up per job: 2 + 3 for job 7 and 1 for job 8, leaving 10 - 6 = 4 to
		// schedule.
		site.addReservation(7, 2);
		site.addReservation(7, 3);
		site.addReservation(8, 1);
		assertEquals(5, site.getReservation(7));
		assertEquals(4, site.nodes2Schedule());
		site.removeReservation(7, 3);
		assertEquals(2, site.getReservation(7));
		// Removing more than is reserved stops at zero instead of going negative. That frees job 7
		// entirely and leaves 10 - 1 = 9.
		site.removeReservation(7, 5);
		assertEquals(0, site.getReservation(7));
		assertEquals(9, site.nodes2Schedule());
	}

	@Test
	public void siteUsableUpToErrorLimit() {
		SiteInfo site = new SiteInfo("a");
		int limit = Globals.MAX_SITE_ERROR_COUNT;
		try {
			assertTrue(site.isUsable());
			// With the shipped limit one error already makes the site unusable. Raising the limit
			// to 1 makes it usable again, and a second error does not fit. So a site is usable
			// while its error count does not exceed MAX_SITE_ERROR_COUNT.
			site.addErrorCount();
			assertFalse(site.isUsable());
			Globals.MAX_SITE_ERROR_COUNT = 1;
			assertTrue(site.isUsable());
			site.addErrorCount();
			assertFalse(site.isUsable());
			// setUsable makes the site usable again despite two errors.
			site.setUsable();
			assertTrue(site.isUsable());
		} finally {
			Globals.MAX_SITE_ERROR_COUNT = limit;
		}
	}

	@Test
	public void sortOrders() {
		List<SiteInfo> sites = new ArrayList<SiteInfo>(Arrays.asList(site("few", 5, 2, 1.4f),
				site("many", 12, 2, 1.0f), site("some", 8, 0, 0.6f)));
		// NodeAvailSort puts the most free nodes first: many 12-2=10, some 8-0=8, few 5-2=3.
		// ByLatencySort then puts the lowest latency first: 0.6, 1.0, 1.4.
		Collections.sort(sites, new NodeAvailSort());
		assertEquals(Arrays.asList("many", "some", "few"), names(sites));
		Collections.sort(sites, new ByLatencySort());
		assertEquals(Arrays.asList("some", "many", "few"), names(sites));

		List<FileInfo> files = new ArrayList<FileInfo>();
		for (long ftt : new long[] { 12, 5, 48 }) {
			FileInfo file = new FileInfo("f" + ftt, 0);
			file.setFTT(ftt);
			files.add(file);
		}
		// A bare FileInfo also serves as the comparator, ordering files by FTT ascending: 5, 12,
		// 48.
		Collections.sort(files, new FileInfo());
		assertEquals("f5", files.get(0).getUrl());
		assertEquals("f48", files.get(2).getUrl());
	}

	@Test
	public void jobFiguresComeFromComponents() {
		JobSchedInfo job = new JobSchedInfo();
		job.setComponents(new ArrayList<JCompSchedInfo>());
		// Size, estimated minutes and FTT for each component. The sizes sum to 8. ERT is the
		// larger runtime in milliseconds, 20 * 60 * 1000, and the job FTT is the larger component
		// FTT, 48.
		long[][] sizeMinutesFtt = { { 2, 5, 12 }, { 6, 20, 48 } };
		for (long[] c : sizeMinutesFtt) {
			JCompSchedInfo comp = new JCompSchedInfo(job.countComponents() + 1, (int) c[0], null);
			comp.setEstimatedRuntime(c[1]);
			FileInfo file = new FileInfo("f", 1);
			file.setFTT(c[2]);
			comp.addFileSite(file);
			comp.addFileSite(new FileInfo("g", 1));
			comp.computeCFTT();
			job.addComponent(comp);
		}
		assertEquals(8, job.size());
		job.setERT();
		assertEquals(20 * 60 * 1000, job.getERT());
		job.setFTT();
		assertEquals(48, job.getFTT());

		// setJobStatus leaves the frozen component as it is, so the job as a whole does not count
		// as active.
		job.getJobComponent(2).setStatus(Status.COMPONENT_FROZEN);
		job.setJobStatus(Status.COMPONENT_ACTIVE);
		assertEquals(Status.COMPONENT_ACTIVE, job.getJobComponent(1).getStatus());
		assertEquals(Status.COMPONENT_FROZEN, job.getJobComponent(2).getStatus());
		assertFalse(job.isJobStatus(Status.COMPONENT_ACTIVE));
	}

	@Test
	public void excludeClustersAccumulateAndDropUnknownNames() {
		JobRunnerInfo job = new JobRunnerInfo();
		assertNull(job.getExcludeClusters());
		job.setExcludeClusters("localhost");
		job.setExcludeClusters("no-such-host.invalid");
		// Each call adds to the list, and the name that does not resolve is dropped.
		assertEquals(Arrays.asList("localhost"), job.getExcludeClusters());
	}

	@Test
	public void waitFileTransfersGivesFailureOrRestart() {
		JCompRunnerInfo comp = new JCompRunnerInfo(1);
		// With no transfers the result is 0; with completed results 3 and 0 it is 3.
		assertEquals(0, comp.waitFileTransfers());
		comp.addFileTransfers(CompletableFuture.completedFuture(3));
		comp.addFileTransfers(CompletableFuture.completedFuture(0));
		assertEquals(3, comp.waitFileTransfers());
		comp.addFileTransfers(CompletableFuture.failedFuture(new IOException("lost")));
		// A failed transfer becomes KJobRestartException, with the original IOException two causes
		// down.
		KJobRestartException e = assertThrows(KJobRestartException.class, comp::waitFileTransfers);
		assertTrue(e.getCause().getCause() instanceof IOException);
	}

	@Test
	public void tmpDataLockWaitsForUnlock() throws InterruptedException {
		JobSchedInfo job = new JobSchedInfo();
		job.lockTmpData();
		// The second lock blocks while the first is held, and being still alive after 200 ms shows
		// it waiting. After unlock it takes the lock, so the job ends up locked again.
		Thread other = new Thread(job::lockTmpData);
		other.start();
		other.join(200);
		assertTrue(other.isAlive());
		job.unlockTmpData();
		other.join(5000);
		assertFalse(other.isAlive());
		assertTrue(job.isTmpDataLocked());
	}
}
