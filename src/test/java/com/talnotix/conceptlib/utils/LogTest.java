/*
 * Checks that Log writes to a file under external storage only between enableWriteToFile and
 * disableWriteToFile. While logging is disabled, error lines and their exception message are still
 * written and debug lines are dropped.
 */
package com.talnotix.conceptlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Test
	public void fileGetsDatedLinesAndKeepsErrorsWhenDebugIsOff() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
		String before = day.format(new Date());
		File file = new File(Environment.getExternalStorageDirectory(), "te-log/logs/log.log");
		file.delete();
		Log.enableWriteToFile("te-log");
		try {
			Log.disableLog();
			Log.d("dropped");
			Log.e("failed", new IllegalStateException("why"));
			Log.enableLog();
			Log.w("warned");
		} finally {
			Log.disableWriteToFile();
			Log.enableLog();
		}
		Log.i("not written");
		// The day is read before and after the calls, so the stamp accepts either date when a run
		// crosses midnight.
		String stamp = "\\[(" + before + "|" + day.format(new Date()) + ")\\]\\[\\d\\d:\\d\\d:\\d\\d\\]";
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(lines.toString(), 3, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches(stamp + "\\[E\\]\\[\\w+\\] failed"));
		assertEquals("why", lines.get(1));
		assertTrue(lines.get(2), lines.get(2).matches(stamp + "\\[W\\]\\[\\w+\\] warned"));
	}
}
