/*
 * Describes who takes an order handoff: the signed-in user, another person, or a delivery service,
 * read from the JSON type and name fields. getDisplayName and getType map those two fields to a
 * label and to an event Type. For a person picked from the phone's contacts, loadContactInfo reads
 * the name and photo on a background thread and then reports through the given callback on the
 * main thread. The nested Loader fetches the participants offered for one store from the API.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvetro.nElvetro.app.Callback;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HandoffParticipant extends Model{
    private static final String TAG = "HandoffReceiver";

    /**
     * Labels returned by getDisplayName; which one is chosen depends on type and, for services, on
     * name.
     */
    public static final String USER = "Another Pickup Recipient";
    public static final String ME = "Elvetro Pickup";
    public static final String UBERRUSH = "UberRush Delivery";
    public static final String POSTMATES = "Postmates Delivery";
    public String note;

    // JSON deserialization
    public int id;
    /**
     * These start empty, and getParticipantName still guards against null.
     */
    public String fname="";
    public String lname="";
    public String email;
    public String phone;
    public String type;
    public String name;

    public QuoteResponse quoteResponse;

    // Used to store Contact Name and Photo
    private transient String mDisplayName;
    /**
     * Transient, so Gson skips them. Only loadContactInfo fills these two fields.
     */
    public transient Bitmap mPhotoBitmap;//연락처 사진
    public transient Uri mUri;//연락처 Uri


    /**
     * Turns this object into the signed-in user's own entry in place and returns it: a user named
     * N gives fname "N (Me)" with type "me".
     */
    public HandoffParticipant getCurrentUserHandOffObject(){
        fname = String.format("%s (Me)", Elvetro.getApp().currentUser().getName());
        phone= Elvetro.getApp().currentUser().getPhone();
        type="me";

        return this;
    }

    /**
     * Resets this object in place to a blank entry of type "user", clearing names, phone, email
     * and note. id, name and quoteResponse keep their values.
     */
    public HandoffParticipant getUserHandOffObject(){
        fname = "";
        phone= "";
        type="user";

        fname = "";
        phone = "";
        email = "";
        lname = "";
        note = "";
        return this;
    }

    public String getDisplayName(){

        // Checks run in order: first the two service names, then "me". A null type, any other
        // type, or an unknown service name falls back to USER. name is read whenever type is
        // "service", so it must not be null there.
        if(type != null && type.equals("service") && name.equals("postmates")){
            return POSTMATES;
        }
        else if(type != null && type.equals("service") && name.equals("uber")){
            return UBERRUSH;
        }
        else if(type != null && type.equals("me")){
            return ME;
        }else {
            return USER;
        }
    }

    /**
     * Null parts become empty, so fname "A" with lname null gives "A " with a trailing space.
     */
    public String getParticipantName() {
        String name = fname;
        String l_name = lname;
        if (name == null) {
            name = "";
        }

        if (l_name == null) {
            l_name = "";
        }

        String full_name = String.format("%s %s",name, l_name);
        return full_name;
    }

    /**
     * Starts at Me and lets later matches override it. "user" gives AnotherRecipient, while a null
     * or unknown type stays Me; getDisplayName reads those same cases as USER.
     */
    public Type getType(){
        Type handoffType = Type.Me;
        if(type != null && type.equals("service") && name.equals("postmates"))
            handoffType = Type.PostMates;
        if(type != null && type.equals("service") && name.equals("uber"))
            handoffType = Type.Uber;
        if(type != null && type.equals("user"))
            handoffType = Type.AnotherRecipient;
        return handoffType;
    }

    /**
     * mUri is set at once, but fname, lname and mPhotoBitmap change later on the background
     * thread, so read them only after the callback reports success.
     */
    public void loadContactInfo(final Uri data, final Callback callback) {
        mUri = data;
        //내부 클래스 AsyncTask<Params, Progress, Result>
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean success = false;
                // The photo URI column is only logged; the bitmap is read through
                // openContactPhotoInputStream instead.
                String[] projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};
                //ContactsContract 연락양식

                Cursor cursor = Elvetro.getApp().getContentResolver().query(data, projection, null, null, null);
                // Only the first row is used. An empty cursor makes the callback's failure run.
                if (cursor.moveToNext()) {

                    Log.d(TAG, String.format("%s %s", cursor.getString(0), cursor.getString(1)));

                    fname = cursor.getString(0);
                    // The whole display name goes into fname and lname is cleared, so
                    // getParticipantName returns that name with a trailing space.
                    lname = "";
                    InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(Elvetro.getApp().getContentResolver(), data);
                    // openContactPhotoInputStream returns null when the contact has no photo, and
                    // decoding null gives null, so mPhotoBitmap can be null even after success.
                    mPhotoBitmap = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.w(TAG, e);
                        }
                    }
                    //bitmap형태로 바꾼다

                    success = true;
                }
                else {
                    success = false;
                }
                cursor.close();
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // onPostExecute runs on the main thread, so the callback may touch views.
                if (success) {
                    callback.success();
                } else {
                    callback.failure();
                }
            }
        }.execute();
    }

    public boolean isService() {
        return type != null && type.equals("service");
    }

    public static class Loader extends ModelListLoader<HandoffParticipant> {

        private static final String TAG = "HandoffReceiver.Loader";

        private final String mStoreId;

        public Loader(Context context, String storeId) {
            super(context);
            mStoreId = storeId;
        }

        //동기적으로 불러옴 api
        @Override
        public List<HandoffParticipant> fetch() {
            // Blocking API call; its list is returned to the loader base class as it arrives.
            return ElvetroApi.getClient().handoffReceivers(mStoreId);
        }
    }
}
