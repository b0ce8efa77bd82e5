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
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeZone.setDefault(saved);
    }

    private static String[] readyAt(DateTime now, DateTime ready) {
        DateTimeZone.setDefault(LOCAL);
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        String utc = ready.withZone(DateTimeZone.UTC).toString();
        Store store = Elvetro.getApp().getGson().fromJson("{\"est_pickup_time\":\"" + utc + "\"}", Store.class);
        QuoteResponse quote = Elvetro.getApp().getGson().fromJson("{\"dropoff_estimated_time\":\"" + utc + "\"}", QuoteResponse.class);
        return new String[]{store.getReadyInTime(), quote.getReadyInTime()};
    }

    @Test
    public void tomorrowIsTheNextLocalDayAcrossTheWeekAndInTheUsersTimeZone() {
        DateTime sundayEvening = new DateTime(2026, 12, 20, 21, 0, LOCAL);
        String[] mondayMorning = readyAt(sundayEvening, sundayEvening.plusHours(12));
        assertEquals("Ready tomorrow", mondayMorning[0]);
        assertEquals("ready tomorrow", mondayMorning[1]);
        assertEquals("Ready on Monday", readyAt(sundayEvening.minusDays(1), sundayEvening.plusHours(13))[0]);
        // Thursday 17:00 here is already Friday in UTC.
        DateTime thursday = new DateTime(2026, 12, 17, 17, 0, LOCAL);
        String[] sameEvening = readyAt(thursday, thursday.plusHours(2));
        assertEquals(Elvetro.getApp().getResources().getQuantityString(R.plurals.ready_time_hours, 2, 2), sameEvening[0]);
    }
}
