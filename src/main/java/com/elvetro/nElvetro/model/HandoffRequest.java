/*
 * Builds the phones, emails and note sent as a handoff request. The store id is kept in a
 * transient field, so it stays out of the JSON. The lists can be seeded from one participant, or
 * filled by readContact. readContact queries every phone number and email of a chosen contact on a
 * background thread, then calls the callback on the main thread.
 */
package com.elvetro.nElvetro.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.elvetro.nElvetro.app.Callback;
import com.elvetro.nElvetro.app.Elvetro;

import java.util.ArrayList;
import java.util.List;

public class HandoffRequest extends Model {

    private static final String TAG = "HandoffRequest";

    // JSON serialization
    public List<String> phones;
    public List<String> emails;
    public String note;

    // Used to store store id
    private transient String mStoreId;


    /**
     * Puts the receiver's single email and phone into the lists, even when they are null.
     */
    public HandoffRequest(HandoffParticipant receiver, String note, String storeId) {
        phones = new ArrayList<String>();
        emails = new ArrayList<String>();
        emails.add(receiver.email);
        phones.add(receiver.phone);
        this.note = note;
        mStoreId = storeId;
    }
    /**
     * phones, emails and note stay null until readContact fills them.
     */
    public HandoffRequest(String storeId){
        mStoreId = storeId;
    }

    /**
     * The lists are replaced before the query starts, so earlier entries are dropped. They are
     * filled on the background thread, so read them only after the callback.
     */
    public void readContact(final Uri data, String note, final Callback callback) {
        phones = new ArrayList<String>();
        emails = new ArrayList<String>();
        this.note = note;

        // The last path segment of the contact URI is taken as the contact id: a URI ending in
        // /contacts/17 gives "17".
        String contactId = data.getLastPathSegment();

        new AsyncTask<Void, Void, Integer>() { //스레드 사용
            @Override
            protected Integer doInBackground(Void... unused) {
                // status is never changed from 200, so the callback reports success even when the
                // contact has no phone or email.
                Integer status = 200;
                // The contact id is passed as a selection argument, while the two MIME type
                // constants are written into the selection text.
                Cursor cursor = Elvetro.getApp().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                                             new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                                                                             ContactsContract.Data.CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')",
                                                                             new String[]{contactId},
                                                                             null);//email,phone 모두 가져오.

                // cursor : row단위로 실제 접근할 column
                while (cursor.moveToNext()) {
                    String type = cursor.getString(0);
                    String address = cursor.getString(1);

                    // Any row that is not a phone is treated as an email, since the query returns
                    // only those two kinds.
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
                        phones.add(address);
                    } else {
                        emails.add(address);
                    }

                }
                cursor.close();

                return status;
            }

            @Override
            protected void onPostExecute(Integer status) {
                if (status == 200) {
                    callback.success();//client에서 구현된 부분으로 넘겨줌 원하는 함수.
                } else {
                    callback.failure();
                }

            }
        }.execute();
    }

    public String getStoreId() { return mStoreId; }
}
