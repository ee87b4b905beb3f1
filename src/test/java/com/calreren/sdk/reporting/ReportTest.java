/*
 * Checks event reporting: events queued while the core scene runs go to the backend's report
 * endpoint as a JSON array, and the queue file report.txt is then rewritten without the events of
 * the answered batch.
 */
package com.calreren.sdk.reporting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ReportTest extends ActionTestBase {

    @Test
    public void eventsGoOutInBatchesAndASentBatchIsCleared() throws Exception {
        start("core");
        File queue = new File(activity.getFilesDir(), "report.txt");
        // Runs ten seconds of queued work on the emulated clock, giving a batch time to be sent
        // and answered.
        idle(10000);
        // the batch is answered, and the queue it was taken from is written out without it
        assertTrue(waitFor(queue::exists));
        String batch = server.calls("report").get(0).params.get("reports");
        assertTrue(batch, batch.startsWith("[{") && batch.contains("start application"));
        assertFalse(new String(Files.readAllBytes(queue.toPath()), "UTF-8").contains("start application"));
    }
}
