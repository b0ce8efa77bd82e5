/*
 * Checks the ready-time wording of Store, QuoteResponse and Pickup, and a store's hours text. The
 * models are parsed from JSON with the app's Gson under a fixed Joda clock and a Los Angeles
 * default zone. readyAt builds a store and a quote from the same UTC time, so their two texts can
 * be checked side by side.
 */
package com.elvetro.nElvetro.model;

import static org.junit.Assert.assertEquals;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the cart and the delivery quote say an order will be ready: the server sends UTC times, the user reads local days. */
@RunWith(RobolectricTestRunner.class)
public class ReadyTimeTest {
    private static final DateTimeZone LOCAL = DateTimeZone.forID("America/Los_Angeles");
    private final DateTimeZone saved = DateTimeZone.getDefault();

    @After
    public void restoreClock() {
        // Joda's fixed clock and its default zone are both process-wide, so they are reset after
        // each test.
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeZone.setDefault(saved);
    }

    private static String[] readyAt(DateTime now, DateTime ready) {
        DateTimeZone.setDefault(LOCAL);
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        // The ISO text of the UTC time is spliced into each JSON body, as the server would send
        // it.
        String utc = ready.withZone(DateTimeZone.UTC).toString();
        Store store = Elvetro.getApp().getGson().fromJson("{\"est_pickup_time\":\"" + utc + "\"}", Store.class);
        QuoteResponse quote = Elvetro.getApp().getGson().fromJson("{\"dropoff_estimated_time\":\"" + utc + "\"}", QuoteResponse.class);
        return new String[]{store.getReadyInTime(), quote.getReadyInTime()};
    }

    @Test
    public void tomorrowIsTheNextLocalDayAcrossTheWeekAndInTheUsersTimeZone() {
        DateTime sundayEvening = new DateTime(2026, 12, 20, 21, 0, LOCAL);
        // Sunday 21:00 plus 12 hours is Monday 09:00 local, the next local day; the quote's text
        // differs only in its lower-case first letter.
        String[] mondayMorning = readyAt(sundayEvening, sundayEvening.plusHours(12));
        assertEquals("Ready tomorrow", mondayMorning[0]);
        assertEquals("ready tomorrow", mondayMorning[1]);
        // From Saturday 21:00, Monday 10:00 is two days out, so it gets its weekday instead.
        assertEquals("Ready on Monday", readyAt(sundayEvening.minusDays(1), sundayEvening.plusHours(13))[0]);
        // Thursday 17:00 here is already Friday in UTC.
        DateTime thursday = new DateTime(2026, 12, 17, 17, 0, LOCAL);
        String[] sameEvening = readyAt(thursday, thursday.plusHours(2));
        // Ready at 19:00 local, which is already 03:00 Friday in UTC, yet shown as two hours away,
        // so the day is judged in local time.
        assertEquals(Elvetro.getApp().getResources().getQuantityString(R.plurals.ready_time_hours, 2, 2), sameEvening[0]);
    }

    /** An order a week out is on its weekday, not today; a cancelled one shows the day it was cancelled. */
    @Test
    public void anOrderAWeekOutAndACancelledOrderShowTheirOwnDays() {
        DateTime thursday = new DateTime(2026, 12, 17, 10, 0, LOCAL);
        DateTimeZone.setDefault(LOCAL);
        DateTimeUtils.setCurrentMillisFixed(thursday.getMillis());
        Pickup pickup = Elvetro.getApp().getGson().fromJson("{\"created_at\":\"" + thursday.withZone(DateTimeZone.UTC)
                + "\",\"est_pickup_time\":\"" + thursday.plusDays(7).withZone(DateTimeZone.UTC)
                + "\",\"cancelled_at\":\"" + thursday.plusDays(2).withZone(DateTimeZone.UTC) + "\"}", Pickup.class);
        assertEquals("10:00 AM Thursday", pickup.getTimeDay());
        assertEquals("Dec 19, 2026", pickup.getCancelledAt());
        // Asked again after getCancelledAt, this checks that that call leaves the ready day
        // unchanged.
        assertEquals("10:00 AM Thursday", pickup.getTimeDay());
    }

    /** A store that opens at midnight shows its hours; the server writes that hour as 00. */
    @Test
    public void aStoreOpenFromMidnightShowsItsHours() {
        String day = "[{\"open_time\":\"00:00:00\",\"close_time\":\"24:00:00\"}]";
        Store store = Elvetro.getApp().getGson().fromJson("{\"opening_hours\":[" + String.join(",", java.util.Collections.nCopies(7, day)) + "]}", Store.class);
        // Both 00:00 and 24:00 come out as 12:00 am.
        assertEquals("12:00 am - 12:00 am", store.getOpenHoursString());
        assertEquals("open till 12:00 am", store.getCloseHoursString());
    }
}
