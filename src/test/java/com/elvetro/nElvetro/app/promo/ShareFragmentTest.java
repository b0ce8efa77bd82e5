/*
 * Tests the refer-a-friend flow: the referral code reached from the Account tab or after an order,
 * and the share sheet that sends it. The first test registers a chat app for plain-text
 * ACTION_SEND, opens the selection screen from the intent the share button started, and taps that
 * app's row. It then checks the sent intent and that the selection screen finishes. The second
 * test starts the share screen directly with the flag that shows its title and checks that its
 * button opens the same selection screen.
 */
package com.elvetro.nElvetro.app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.account.AppUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Refer a friend: the referral code from the Account tab or after an order, and the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    @BeforeClass
    public static void backend() {
        // Starts the shared stub backend once for the class.
        AppUser.server();
    }

    /**
     * Robolectric hands out each started intent once, so each call returns the next one not yet
     * read.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareTheReferralCodeFromTheAccountTab() throws Exception {
        AppUser user = AppUser.signedIn("share-1@test.example");
        user.tapTab("Account");
        user.tap("Share");
        user.await(() -> user.shows("Give $10, get $10"));
        // The referral code is found on screen by its pattern rather than set by the test.
        String code = user.texts().stream().filter(t -> t.matches("ROBIN\\d+")).findFirst().get();
        assertTrue(user.shows("Share your code with friends"));

        // A package manager entry that takes plain-text ACTION_SEND gives the selection screen an
        // app to list.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Send");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chat, filter);
        user.tap(R.id.button_share);
        Intent sheet = started();
        // The share button opens the app's own selection screen rather than a system chooser.
        assertEquals(ShareSelectionActivity.class.getName(), sheet.getComponent().getClassName());

        // The selection screen is built from the very intent the share button started.
        Activity selection = Robolectric.buildActivity(ShareSelectionActivity.class, sheet).setup().get();
        ListView apps = (ListView) selection.findViewById(R.id.list);
        AppUser.waitFor(() -> "Give $10, get $10".equals(((TextView) selection.findViewById(R.id.title)).getText().toString()));
        // Row 1 of the adapter holds the registered app: child 0 is the app and child 1 is the
        // space beside it.
        ViewGroup row = (ViewGroup) apps.getAdapter().getView(1, null, apps);
        // The empty space beside the only app does nothing.
        row.getChildAt(1).performClick();
        assertFalse(selection.isFinishing());
        // Tapping the app starts a send intent aimed at it and finishes the selection screen.
        row.getChildAt(0).performClick();
        Intent send = started();
        assertEquals(chat, send.getComponent());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text names the code that the Account tab showed.
        assertEquals("Use my code " + code + " for $10 off your first order.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(selection.isFinishing());
    }

    @Test
    public void shareFromAnOrderOpensTheShareSheet() {
        AppUser.signedIn("share-2@test.example");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("com.elvetro.EXTRA_SHOW_SHARE_TITLE", true).setType("text/plain");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        AppUser.waitFor(() -> "Give $10, get $10".equals(((TextView) activity.findViewById(R.id.text_title)).getText().toString()));
        assertEquals("Share your code with friends", ((TextView) activity.findViewById(R.id.text_subtitle)).getText().toString());

        activity.findViewById(R.id.button_share).performClick();
        // The share button here opens the same selection screen as the Account tab.
        assertEquals(ShareSelectionActivity.class.getName(), started().getComponent().getClassName());
    }
}
