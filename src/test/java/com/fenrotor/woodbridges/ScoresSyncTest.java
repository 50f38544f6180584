package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/** Global score sync through the scores stand-in (stubs/scores/ScoresServer.java) run as its own process. */
public class ScoresSyncTest {
	Process server;

	@After
	public void stop() {
		if (server != null) server.destroy();
		System.clearProperty("woodbridges.scores.url");
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	static boolean answers(String url) {
		try { new URL(url).openStream().close(); return true; } catch (IOException e) { return false; }
	}

	/** Waits (at most 10 s) for the sync thread to end. */
	static void syncEnds(Scores scores) throws InterruptedException {
		for (int k = 0; k < 100 && scores.isAlive(); k++) Thread.sleep(100);
		assertFalse("sync still running", scores.isAlive());
	}

	static String globals(Scores scores) {
		StringBuilder b = new StringBuilder();
		for (ScoreStage s : scores.mStages) for (ScoreItem i : s.mItems) b.append(i.mNameGlobal).append(' ').append(i.mValueGlobal).append(';');
		return b.toString();
	}

	@Test
	public void localHiScoreGoesToTheServerAndComesBackAsGlobal() throws Exception {
		String port = "" + freePort(), url = "http://127.0.0.1:" + port + "/scores";
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/scores/ScoresServer.java", port)
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int k = 0; k < 150 && !answers(url); k++) Thread.sleep(100);
		assertTrue("stand-in answers", answers(url));
		System.setProperty("woodbridges.scores.url", url);
		Scores scores = Play.get(Play.start(false), "mScores");
		syncEnds(scores);
		String before = globals(scores);
		scores.saveHiScore("ann", 1234, 1);
		scores.startSync();
		syncEnds(scores);
		ScoreItem first = scores.mStages.get(0).mItems.get(0);
		assertEquals("ann", first.mNameGlobal);
		assertEquals(1234, first.mValueGlobal);
		first.mNameGlobal = "-----";
		first.mValueGlobal = 0;
		assertEquals("only stage 1 position 1 changed", before, globals(scores));
	}

	@Test
	public void unreachableServerLeavesGlobalScoresAndEndsSync() throws Exception {
		System.setProperty("woodbridges.scores.url", "http://127.0.0.1:" + freePort() + "/scores");
		Scores scores = Play.get(Play.start(false), "mScores");
		syncEnds(scores);
		scores.mStages.get(0).mItems.get(0).mNameGlobal = "bob";
		scores.mStages.get(0).mItems.get(0).mValueGlobal = 500;
		scores.saveHiScore("ann", 1234, 1);
		String before = globals(scores);
		scores.startSync();
		for (int k = 0; k < 50 && scores.isAlive(); k++) Thread.sleep(100);
		assertFalse("sync ended", scores.isAlive());
		assertEquals(before, globals(scores));
	}
}
