/*
 * Checks two helpers on the shared Manager instance. getAge turns a yyyy-MM-dd birthday into ", N"
 * for whole years up to 100, and gives "" for future dates, ages over 100 and 0000-00-00.
 * GetCurrentTime formats the clock in UTC whatever the default time zone.
 */
package com.ralnomex;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.ralnomex.utils.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.LocalDate;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

	@Test
	public void ageCountsWholeYearsAndHidesUnknownOrImplausibleOnes() {
		Manager m = Manager.getManager(RuntimeEnvironment.getApplication());
		LocalDate today = LocalDate.now();
		assertEquals(", 30", m.getAge(today.minusYears(30).toString()));
		// A day past the 30th birthday still gives 30, and a day before it gives 29.
		assertEquals(", 30", m.getAge(today.minusYears(30).minusDays(1).toString()));
		assertEquals(", 29", m.getAge(today.minusYears(30).plusDays(1).toString()));
		assertEquals(", 29", m.getAge(today.minusYears(30).plusMonths(1).toString()));
		assertEquals(", 100", m.getAge(today.minusYears(100).toString()));
		assertEquals("", m.getAge(today.minusYears(101).toString()));
		assertEquals("", m.getAge(today.plusDays(1).toString()));
		assertEquals("", m.getAge("0000-00-00"));
	}

	@Test
	public void currentTimeIsUtcInTheChatServersFormat() {
		TimeZone local = TimeZone.getDefault();
		// A zone away from UTC exposes any local formatting: 07:08:09Z would read 09:08:09 in
		// Bucharest in March.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
		try {
			SystemClock.setCurrentTimeMillis(Instant.parse("2024-03-05T07:08:09Z").toEpochMilli());
			assertEquals("2024-03-05 07:08:09", Manager.getManager(RuntimeEnvironment.getApplication()).GetCurrentTime());
		} finally {
			// Restores the default zone so later tests in the same JVM keep theirs.
			TimeZone.setDefault(local);
		}
	}
}
