/*
 * Opens Help & info through the help action on the Account tab's toolbar and checks its rows. Rows
 * that leave the app are checked through the intents recorded on the application shadow: a web
 * page, a mail-to intent, a phone number, and the intro activity with a boolean extra set. The
 * feedback test first submits the empty form and confirms that no feedback POST reached the stub
 * server. It then fills both fields and submits again, expecting a toast, a return to help, and
 * the location text in the request's JSON address field.
 */
package com.elvetro.nElvetro.app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.account.AppUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Help & info from the Account tab's help button, and the feedback form it leads to. */
@RunWith(RobolectricTestRunner.class)
public class HelpIntroFragmentTest {

    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    private static AppUser help() {
        AppUser user = AppUser.start();
        user.tapTab("Account");
        ((Toolbar) user.root().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_help, 0);
        user.settle();
        assertTrue(user.top() instanceof HelpIntroFragment);
        return user;
    }

    private static Intent started() {
        // Each call takes the next recorded intent off the shadow's queue, so callers must read
        // them in the same order as the taps.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void helpListsItsTopicsAndOpensThem() {
        AppUser user = help();
        user.assertShows("How does Elvetro work?", "FAQ", "Contact us",
                "Send feedback", "Privacy policy", "Terms and conditions", "App permissions", "Version 3.13.1 (145) p");

        user.tap("FAQ");
        assertEquals("https://www.shop.example/faq/", started().getDataString());
        user.tap("Contact us");
        // The address and number are tapped only after "Contact us" has been tapped.
        user.tap("help@shop.example");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help@shop.example", mail.getData().getSchemeSpecificPart());
        user.tap("1.555.010.0100");
        assertEquals("tel:1.555.010.0100", started().getDataString());
        user.tap("How does Elvetro work?");
        Intent intro = started();
        assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("com.elvetro.EXTRA_FINISH_ON_DONE", false));
    }

    @Test
    public void sendFeedback() {
        AppUser user = help();
        user.tap("Send feedback");
        assertTrue(user.top() instanceof FeedbackFragment);
        // The request count taken before the empty submit lets sentSince look only at requests
        // made after it.
        int before = AppUser.server().requests().size();
        user.tap("Submit");
        assertFalse(AppUser.sentSince(before).contains("POST /api/v1/feedback"));

        user.type(R.id.edit_store_location, "FreshMart, Maple Falls");
        user.type(R.id.edit_feedback, "The pickup was quick");
        user.tap("Submit");
        user.await(() -> user.top() instanceof HelpIntroFragment);
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
        // The feedback text is passed to pick out this submission's request, and its body is then
        // searched for the address field.
        String sent = AppUser.sent("POST", "/api/v1/feedback", "The pickup was quick").body;
        assertTrue(sent, sent.contains("\"address\":\"FreshMart, Maple Falls\""));
    }
}
