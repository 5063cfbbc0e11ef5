/*
 * Drives VariableUpdater through its public fields, checking value, time, multiplier and finish
 * counts for reverse, paced, repeat and open-ended runs. The threading test parks listeners on
 * latches to hold the updater thread at set points, then checks that a later start still runs and
 * returns.
 */
package com.draritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VariableUpdaterTest {
	/**
	 * Counts finish events from every updater the helper builds, so it keeps adding up within a
	 * test.
	 */
	private int finishes;

	private VariableUpdater updater(Double from, Double by, Double to, long duration) {
		VariableUpdater u = new VariableUpdater();
		u.from = from;
		u.by = by;
		u.to = to;
		u.duration = duration;
		u.listener = (event, target) -> {
			if (event == VariableUpdater.EVENT_FINISH) finishes++;
		};
		// Callers that change finish, calcMode or values afterwards call reset again.
		u.reset();
		return u;
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void reversedPacedAndOpenEndedRunsUpdateAndFinish() {
		VariableUpdater reversed = updater(0d, null, 10d, 100);
		reversed.finish = VariableUpdater.FINISH_REVERSE;
		reversed.reset();
		reversed.update(120);
		reversed.update(-10);
		assertEquals(2, finishes);
		assertEquals(1.0, reversed.multiplier, 0);

		VariableUpdater paced = updater(0d, null, 10d, 100);
		paced.calcMode = VariableUpdater.CALCMODE_PACED;
		paced.reset();
		paced.update(50);
		paced.update(100);
		// The paced run adds just one finish, taking the shared count from 2 to 3.
		assertEquals(3, finishes);

		VariableUpdater openEnded = updater(0d, 2d, null, Long.MAX_VALUE);
		openEnded.update(90);
		assertEquals(6.0, openEnded.getValue(), 0);
		// With no target and an endless duration, the run adds no finish.
		assertEquals(3, finishes);
	}

	@Test
	public void valuesAloneRunAndRepeat() {
		VariableUpdater u = updater(null, null, null, 100);
		u.values = new double[] {4, 6, 20};
		u.finish = VariableUpdater.FINISH_REPEAT;
		assertSame(u, u.reset());
		assertEquals(4.0, u.getValue(), 0);
		u.update(75);
		// 75 of 100 is halfway through the second of two equal segments: 6 + (20 - 6) / 2 = 13.
		assertEquals(13.0, u.getValue(), 0);
		u.update(100);
		assertEquals(4.0, u.getValue(), 0);
		assertEquals(0, u.getTime());

		VariableUpdater openEnded = updater(null, null, null, Long.MAX_VALUE);
		openEnded.values = u.values;
		openEnded.reset();
		openEnded.update(90);
		// Against a duration of Long.MAX_VALUE, 90 is a negligible share, so the value stays at
		// the first one.
		assertEquals(4.0, openEnded.getValue(), 0);
	}

	@Test
	public void updaterThreadNeitherMissesAnAddNorDeadlocksWithStart() throws Exception {
		// An updater added while the thread ends gets a new thread.
		CountDownLatch ending = new CountDownLatch(1), updated = new CountDownLatch(1);
		VariableUpdater last = updater(0d, null, 1d, 1);
		last.listener = (event, target) -> {
			if (event == VariableUpdater.EVENT_UPDATE) await(ending);
		};
		VariableUpdater next = updater(0d, 1d, 1000d, Long.MAX_VALUE);
		next.listener = (event, target) -> {
			if (event == VariableUpdater.EVENT_UPDATE) updated.countDown();
		};
		last.start();
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		// Holding its thread group keeps the ending updater thread alive in its exit (Java 17).
		synchronized (group) {
			ending.countDown();
			while (!last.isPaused()) Thread.sleep(1);
			// Its own group lets the adder start while this thread holds the main group's lock.
			Thread adder = new Thread(new ThreadGroup("adder"), next::start);
			adder.start();
			adder.join();
		}
		assertTrue(updated.await(2, TimeUnit.SECONDS));
		next.stop();

		// A start on another thread while the updater thread is in an update does not deadlock.
		CountDownLatch inUpdate = new CountDownLatch(1), go = new CountDownLatch(1);
		VariableUpdater holder = updater(0d, 1d, 1000d, Long.MAX_VALUE);
		holder.listener = (event, target) -> {
			if (event == VariableUpdater.EVENT_UPDATE && inUpdate.getCount() > 0) {
				inUpdate.countDown();
				await(go);
			}
		};
		VariableUpdater other = updater(0d, 1d, 1000d, Long.MAX_VALUE);
		holder.start();
		other.start();
		await(inUpdate);
		// The updater thread now holds the list and holder, with other next in the list.
		other.pause();
		Thread starter = new Thread(other::start);
		starter.start();
		// Up to about 5 seconds for the starter to block on a lock the updater thread holds.
		for (int i = 0; i < 5000 && starter.getState() != Thread.State.BLOCKED; i++) Thread.sleep(1);
		go.countDown();
		starter.join(2000);
		// A starter still alive after 2 seconds would mean the start and the update deadlocked.
		assertFalse(starter.isAlive());
		holder.stop();
		other.stop();
	}
}
