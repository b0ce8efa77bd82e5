package com.elvetro.sdk;

import android.content.Context;

import com.elvetro.sdk.config.CSEnvironment;
import com.elvetro.sdk.config.SdkConfig;
import com.elvetro.sdk.credentialprovider.ElvetroBasicCredentialProvider;
import com.elvetro.sdk.event.Event;
import com.elvetro.sdk.event.EventBus;
import com.elvetro.sdk.event.Path;
import com.elvetro.sdk.event.Status;
import com.elvetro.sdk.event.Type;
import com.elvetro.sdk.support.LogBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class CSSession {

    protected EventBus mEventBus = null;


    /**
     * Creates the CSSession.
     * @param context needed for initializing in the context of the Android app
     * @param credentialProvider The credential provider to be used by the SDK.
     */
    CSSession(Context context, ElvetroBasicCredentialProvider credentialProvider) {
        // SdkConfig is initialised before anything else, because setEnvironment and sendEvent read
        // SdkConfig.getInstance().
        SdkConfig.init(context, credentialProvider);
        mEventBus = new EventBus();
    }

    /**
     * SDK version
     * @return Current SDK version
     */
    public static String getSDKVersion() {
        return "2.03";
    }

    /**
     * Set the environment to target.
     * @param environment CSEnvironment you wish to target.
     */
    public void setEnvironment(final CSEnvironment environment) {
        boolean requiresReinitialization = false;
        // LocationApi is re-initialised only when the environment actually changes, so setting the
        // current one again does no work.
        if (environment != SdkConfig.getInstance().getEnvironment()) {
            requiresReinitialization = true;
        }
        SdkConfig.getInstance().setEnvironment(environment);
        if (requiresReinitialization) {
            // init LocationApi, so that it connects to correct environment
            LocationApi.init();
        }
    }

    /**
     * @return the event bus that the session's events are posted to.
     */
    public EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * Send an event to the server.
     * @param eventName the event to send
     * @param trackingId the Tracking Identifier
     * @param trackingToken the tracking token
     * @param siteId the site identifier
     * @param properties the properties attached to the event
     */
    public void sendEvent(final CSEvent eventName,
                          final String trackingId,
                          final String trackingToken,
                          final String siteId,
                          final Map<String, Object> properties) {

        // Of the input checks, only this one posts a failure event to the bus. The site and token checks below just
        // log and return, with no bus event.
        if (trackingId == null || trackingId.isEmpty()) {
            mEventBus.sendNext(new Event<>(Path.EXTRA_INFORMATION, Type.SEND, Status.FAILURE, CSErrorCode.TRACKING_IDENTIFIER_INVALID));
            LogBridge.log(String.format("%s: Tracking identifier is not set, hence, cannot send event %s to the server. Returning.", "CSSession", eventName.toString()));
            return;
        }

        if (requiresTokenAndSiteInfo (eventName)) {
            if (siteId == null || siteId.isEmpty()) {
                LogBridge.log(String.format("%s: siteIdentifier is either null or empty for event %s , hence, cannot send event to the server. Returning",
                        "CSSession", eventName.toString()));
                return;
            }

            if (trackingToken == null || trackingToken.isEmpty()) {
                LogBridge.log(String.format("%s: Tracking Token is either null or empty for event %s , hence, cannot send event to the server. Returning",
                        "CSSession", eventName.toString()));
                return;
            }
        }

        // Each call sends exactly one story.
        List<ADStory> story = new ArrayList<>();
        story.add(new ADStory(eventName.toString(), properties, siteId, trackingToken));

        final ADData dataForStories = new ADData (SdkConfig.getInstance().getPackageName(),
                trackingId, story);

        LocationApi.getClient().tell(dataForStories, new Callback<Response>() {

            @Override
            public void success(Response response, Response response1) {
                mEventBus.sendNext(new Event<>(Path.EXTRA_INFORMATION, Type.SEND, Status.SUCCESS));
                LogBridge.log(String.format("%s:Successfully sent the event %s to the server", "CSSession", eventName.toString()));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                mEventBus.sendNext(new Event<>(Path.EXTRA_INFORMATION, Type.SEND, Status.FAILURE));
                LogBridge.log(String.format("%s:Unsuccessful in sending the event %s to the server due to %s",
                        "CSSession", eventName.toString(), retrofitError.toString()));
            }
        });
    }

    /**
     * Determine if this event requires a security token and information about the site where the event is
     * taking place.
     * @param event CSEvent
     * @return true if it is needed, else false.
     */
    private boolean requiresTokenAndSiteInfo (CSEvent event) {
        // Only the five customer-facing events listed here need a site id and tracking token.
        // Every other event returns false.
        boolean isEventNeedOpsAPIInfo = false;

        switch(event) {
            case USER_READY:
            case USER_ISSUE_RAISED:
            case USER_ISSUE_RESOLVED:
            case LOCATED_USER_AT_SITE:
            case FAILED_TO_LOCATE_USER_AT_SITE:
                isEventNeedOpsAPIInfo = true;
                break;

            default: isEventNeedOpsAPIInfo = false;
        }
        return isEventNeedOpsAPIInfo;
    }

    /**
     * Register GCM with this sender id
     */
    public abstract void registerGCMSenderId(String senderId);

}
