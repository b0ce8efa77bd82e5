/*
 * Checks two EventBus rules with no server. The sticky map holds the events built with a trailing
 * true, and path filters match the whole path as a regular expression.
 */
package com.elvetro.nElvetro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bus rules that the screens and the deep-link flows wait on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    @Test
    public void stickyMapKeepsTheLatestEventOfEachTypeForLateSubscribers() {
        EventBus bus = new EventBus();
        bus.event(new Event("user", Type.UserSignedIn, Status.False, true));
        bus.event(new Event(null, Type.FirstLauch, Status.True, true));
        // The later UserSignedIn event replaces the earlier one, so the map holds True rather than
        // False.
        bus.event(new Event("user", Type.UserSignedIn, Status.True, true));
        bus.event(new Event("user", Type.SignIn, Status.Success));

        List<Map<Type, Event>> seen = new ArrayList<>();
        bus.getStickyObservable().subscribe(seen::add);

        // The test reads the last map the subscriber received, the one that reflects all four
        // events.
        Map<Type, Event> sticky = seen.get(seen.size() - 1);
        assertEquals(Status.True, sticky.get(Type.UserSignedIn).status);
        assertEquals(Status.True, sticky.get(Type.FirstLauch).status);
        assertFalse(sticky.containsKey(Type.SignIn));
    }

    @Test
    public void filterMatchesTheWholePathAsAPattern() {
        EventBus bus = new EventBus();
        List<String> carts = new ArrayList<>();
        List<String> pickups = new ArrayList<>();
        bus.filter("cart/.*").subscribe(e -> carts.add(e.path));
        bus.filter("pickup/").subscribe(e -> pickups.add(e.path));

        bus.event(new Event("cart/12", Type.Add, Status.Success));
        // mycart/12 contains cart/12 but fails the whole-path match, and pickup/7 does not match
        // the bare pickup/ pattern, so each list ends with a single path.
        bus.event(new Event("mycart/12", Type.Add, Status.Success));
        bus.event(new Event("pickup/7", Type.Cancel, Status.Success));
        bus.event(new Event("pickup/", Type.PatchPickup, Status.Success));

        assertEquals(List.of("cart/12"), carts);
        assertEquals(List.of("pickup/"), pickups);
    }
}
