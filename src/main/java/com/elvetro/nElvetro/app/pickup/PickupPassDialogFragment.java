/*
 * Shows a near-fullscreen pickup pass dialog. It is built from three fragment arguments: the
 * pickup id list, a command string and a store id. The first pickup id, looked up in
 * TemporaryModelCache, is shown as text. The whole id list, together with the current user's id,
 * is encoded as JSON into a QR code bitmap. When a store id is present, the notify layout is
 * shown. Tapping the alert button subscribes to the session event bus and then sends an arrival
 * notice for that store. A SUCCESS event swaps the notify layout for the call layout. The
 * subscription is kept in a field so that a later tap or onDestroy can unsubscribe it.
 */
package com.elvetro.nElvetro.app.pickup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.sdk.CSSite;
import com.elvetro.sdk.CSUserSession;
import com.elvetro.sdk.event.Event;
import com.elvetro.sdk.event.Path;
import com.elvetro.sdk.event.Status;
import com.elvetro.sdk.event.Type;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

public class PickupPassDialogFragment extends DialogFragment implements View.OnClickListener{
    private LinearLayout mNotifyLayout;
    private LinearLayout mCallLayout;
    private TextView mCallView;
    private ArrayList<String> mPickupIds;
    private String mPassPhrase;
    private ImageView mCloseButton;
    private ImageView mQRCodeImage;
    private String mStoreId;
    private TextView mUsernameView;
    private TextView mPassphraseView;
    private TextView mHelpText;
    private Button mAlertButton;
    /**
     * Holds the event-bus subscription from the latest alert tap. It is null until the first tap,
     * and it is set back to null in onDestroy.
     */
    private Subscription mNotifySubscription;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, so this call has to come before
        // the layout is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.pickup_flow);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // The dialog is sized to 90% of each screen dimension, with the fraction truncated to int.
        // For example, a 1080 px wide screen gives a width of 972.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.getWindow().setAttributes(lp);
        mNotifyLayout = (LinearLayout) dialog.findViewById(R.id.notify_layout);
        mCallLayout = (LinearLayout) dialog.findViewById(R.id.call_layout);
        mCallView = (TextView)dialog.findViewById(R.id.status_call);
        // The id list may be null or empty. Both cases skip the passphrase text, but the list is
        // still passed to the JSON array below.
        mPickupIds = getArguments().getStringArrayList("com.elvetro.EXTRA_PICKUP_ID");
        mPassPhrase = getArguments().getString("com.elvetro.EXTRA_COMMAND");
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        mCloseButton = (ImageView) dialog.findViewById(R.id.close_view);
        mQRCodeImage = (ImageView) dialog.findViewById(R.id.imageview_QRCode);
        mUsernameView = (TextView) dialog.findViewById(R.id.user_name_view);
        mPassphraseView = (TextView)dialog.findViewById(R.id.text_pickup_phrase);
        mHelpText = (TextView) dialog.findViewById(R.id.alert_help_text);
        mAlertButton = (Button)dialog.findViewById(R.id.button_alert);

        if(mStoreId!= null) {
            setNotifyLayout();
        }

        mUsernameView.setText(Elvetro.getApp().currentUser().getName());

        // Only the first id is used for the text, and only if the cache still holds that pickup;
        // otherwise the passphrase view keeps its layout text.
        if (mPickupIds != null && mPickupIds.size()>0) {
            Pickup pickup = TemporaryModelCache.INSTANCE.getPickupWithID(mPickupIds.get(0));
            if (pickup != null) {
                // The id is split at length/2 and the two halves are joined with no separator. For
                // a 7-character id, the halves hold 3 and 4 characters, and the text shown equals
                // the full id.
                mPassphraseView.setText(String.format("%s%s", pickup.getId().substring(0, pickup.getId().length() / 2), pickup.getId().substring(pickup.getId().length() / 2)));
            }
        }
        mCloseButton.setOnClickListener(v -> {
                dismiss();
            });

        mAlertButton.setOnClickListener(v->{
            Action1<Event> notifyAssociateEventObserver = (Event event) -> {
                boolean isAssociateNotified = false;
                // Any status other than SUCCESS leaves the notify layout in place, so the user can
                // tap the alert button again.
                if(event.status == Status.SUCCESS)
                    isAssociateNotified = true;
                updateViews(isAssociateNotified);
            };
            // A new subscription replaces the previous one on every tap of the alert button.
            if (mNotifySubscription != null) {
                mNotifySubscription.unsubscribe();
            }
            // Subscribing before sending the notification puts the listener in place before the
            // arrival request goes out.
            mNotifySubscription = CSUserSession.getInstance().getEventBus().getObservable(Path.USER, Type.NOTIFY_MONITORING_SESSION_USER)
                    .subscribe(notifyAssociateEventObserver);
                CSUserSession.getInstance().notifyMonitoringSessionUserOfArrivalAtSite(new CSSite(mStoreId));


        });


        // The QR payload has the form {"ids":[...],"csid":<user id>}. If put throws, the exception
        // is printed and whatever was added before it is still encoded.
        JSONArray mPickupObj = new JSONArray(mPickupIds);

        JSONObject obj = new JSONObject();

        try {
            obj.put("ids",mPickupObj);
            obj.put("csid", Elvetro.getApp().mCurrentUser.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        QRCodeGenerator(obj.toString());
        return dialog;
    }


    /**
     * Encodes the input as a 200 by 200 QR matrix and copies it pixel by pixel into an RGB_565
     * bitmap: set modules become black and the rest white. The size is read back from the matrix
     * rather than assumed. A WriterException is printed, and the image view is then left without a
     * bitmap. This method must run after mQRCodeImage has been found.
     */
    public void QRCodeGenerator (String input) {
        QRCodeWriter writer = new QRCodeWriter();
        try{
            BitMatrix bitMatrix = writer.encode(input , BarcodeFormat.QR_CODE,200,200);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
            for(int x = 0; x < width; x++){
                for (int y = 0; y < height; y++){
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            mQRCodeImage.setImageBitmap(bmp);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing here stops a late event from calling updateViews after the dialog is gone.
        if (mNotifySubscription != null) {
            mNotifySubscription.unsubscribe();
            mNotifySubscription = null;
        }
        super.onDestroy();
    }

    public void setNotifyLayout(){
        mNotifyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only a successful notification changes the views; false leaves both layouts as they are.
     */
    private void updateViews(boolean isAssociateNotified){
        if(isAssociateNotified){
            mNotifyLayout.setVisibility(View.GONE);
            mCallLayout.setVisibility(View.VISIBLE);
        }
    }
}
