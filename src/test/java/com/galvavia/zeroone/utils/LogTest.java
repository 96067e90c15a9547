/*
 * Checks the app's log pipeline on Robolectric. Restarting App deletes log files older than a
 * cutoff. Log writes each line both to a dated file and to the DBService table, and Log.sendLogs
 * posts the table to the stub server, then removes the sent rows. The two helpers read that state
 * back, and each check polls through StubServer.await because the work completes after the calls
 * return.
 */
package com.galvavia.zeroone.utils;

import static org.junit.Assert.assertTrue;

import com.galvavia.zeroone.App;
import com.galvavia.zeroone.Config;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.services.DBService;
import com.galvavia.zeroone.services.LoggerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Rule
    public StubServer server = new StubServer();

    /**
     * Linear scan of every stored row, matching the whole message text exactly.
     */
    private static boolean inDatabase(String message) {
        for (LoggerService.ItemLog log : DBService.get().getLogs()) {
            if (message.equals(log.getMessage())) return true;
        }
        return false;
    }

    /**
     * A missing file reads as empty text, and any read error becomes an AssertionError, so callers
     * inside await lambdas need no try block.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Job 25: lines reach today's file and the table; the start clears old files; sendLogs posts and deletes them. */
    @Test
    public void linesAreKeptClearedAndSent() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        File logs = Config.getLogsDir(app);
        File old = new File(logs, "2001-01-01.log");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // The eleven-day-old file must be deleted and the nine-day-old one must survive, so the
        // test places the cutoff between 9 and 11 days.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11));
        File recent = new File(logs, "recent.log");
        Files.write(recent.toPath(), "recent".getBytes(StandardCharsets.UTF_8));
        recent.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(9));
        // Robolectric already ran onCreate before the test body; calling it again makes startup
        // see the planted files.
        app.onCreate();
        StubServer.await(() -> !old.exists());
        assertTrue(recent.exists());

        StubServer.login("token-anna");
        // Empties the table first so inDatabase can't match rows from earlier work.
        DBService.get().clearDatabase();
        Log.i("LogTest", "line one");
        File today = new File(logs, DateUtils.getLogDate() + ".log");
        // Each entry is written as tag, level name and message on separate lines, so Log.i with
        // this tag gives LogTest, info, line one.
        StubServer.await(() -> read(today).contains("LogTest\ninfo\nline one\n") && inDatabase("line one"));

        Log.sendLogs();
        // Passing needs both the 200 answer to the upload and the line's row gone from the table.
        StubServer.await(() -> server.served("POST /api/v1/log 200") && !inDatabase("line one"));
    }

    /** Lines written in a burst (several in one millisecond) all reach the table. */
    @Test
    public void burstOfLinesAllReachTheTable() {
        DBService.get().clearDatabase();
        // Sixty lines are written as fast as the loop runs; the wait requires every one of them,
        // each checked by exact text.
        for (int i = 0; i < 60; i++) Log.d("LogTest", "burst " + i);
        StubServer.await(() -> {
            for (int i = 0; i < 60; i++) if (!inDatabase("burst " + i)) return false;
            return true;
        });
    }
}
