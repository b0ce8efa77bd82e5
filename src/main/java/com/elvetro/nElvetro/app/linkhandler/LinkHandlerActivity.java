/*
 * Entry activity for incoming links. It picks a Flow from the URI's scheme and its host or path,
 * runs it, and then finishes. Unknown schemes and unmatched hosts or paths keep the default
 * EmptyFlow, which just opens the store list. Depending on the link, the BasicFlow variants add a
 * location check, a sign-in step or a wait for the card state.
 */
package com.elvetro.nElvetro.app.linkhandler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elvetro.nElvetro.app.BaseActivity;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;

import java.util.List;

public class LinkHandlerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {

        Uri data = intent.getData();
        // Intents without a URI return before any flow runs or finish is called.
        if (data == null)
            return;

        Log.d("LinkHandlerActivity", data.toString());

        Flow flow = new EmptyFlow(this, StoreListActivity.class);

        switch (data.getScheme())
        {
            case "crbs":
                switch(data.getHost()) {
                    case "register":
                        flow = new BasicFlow(this, StoreListActivity.class);
                        break;

                    case "search":
                        flow = new BasicFlow(this, StoreListActivity.class);
                        ((BasicFlow) flow).addConstraint(Type.LocationSet, Status.True);
                        break;

                    case "pickups":
                    case "rate-pickup":
                    case "review-pickup":
                        flow = new BasicFlow(this, StoreListActivity.class);
                        ((BasicFlow)flow).setAccountRequired(true);
                        break;

                    case "claim":
                        flow = new ClaimPromoFlow(this);
                        break;

                    case "":
                    case "retailers":
                        flow = new EmptyFlow(this, StoreListActivity.class);
                        break;
                }
                // Every crbs link is sent to analytics with its host and full URL, whichever flow
                // was chosen; http links are not sent.
                mAnalytics.segmentEvent("Deep Link Clicked",
                        "command", data.getHost(),
                        "url", data.toString());
                break;

            case "http":
                List<String> paths = data.getPathSegments();
                // http links are routed on the second path segment, so a path of /x/pickups/5
                // selects the pickups case. A path with fewer than two segments falls back to the
                // empty string and keeps EmptyFlow.
                switch (paths.size() > 1 ? paths.get(1) : "") {
                    case "handoffs":
                    case "pickups":
                    case "rate-pickup":
                    case "review-pickup":
                        flow = new BasicFlow(this, StoreListActivity.class);
                        ((BasicFlow)flow).setAccountRequired(true);
                        break;

                    case "reset-password":
                        flow = new BasicFlow(this, StoreListActivity.class);
                        break;

                    case "manage-cc":
                        flow = new BasicFlow(this, StoreListActivity.class);
                        ((BasicFlow) flow).setAccountRequired(true);
                        ((BasicFlow) flow).addPostLoginConstraint(Type.CardState, Status.Loaded);
                        break;
                }
            break;
        }
        flow.run(intent, data);

        // finish runs as soon as run returns. The flows keep this activity reference and start
        // activities from it later, once their conditions complete.
        finish();
    }
}
