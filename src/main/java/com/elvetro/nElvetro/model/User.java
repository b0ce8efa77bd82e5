package com.elvetro.nElvetro.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The person using the app: the profile the server keeps, the places chosen lately and the
 * account actions. Each action reports on the event bus under path "user". Elvetro keeps the
 * current user and saves it with Gson, a signed-out user as "{}", so the managers are transient
 * and hydrate hands them to a saved copy. A user is signed in when the server has given it an id.
 */
public class User extends Model {

    private int id;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String password;
    private String createdAt;
    private String accessToken;
    private String provider;
    private String gcmRegId;
    private int appVersion;
    private String branchSource;
    private String branchCampaign;
    private List<Place> recentPlaces;

    private transient CartManager mCartManager;
    private transient Analytics mAnalytics;
    private transient CardList mCardList;
    private transient DeliveryManager mDeliveryManager;

    @Inject
    public User(CartManager cartManager, Analytics analytics, CardList cardList, DeliveryManager deliveryManager) {
        mCartManager = cartManager;
        mAnalytics = analytics;
        mCardList = cardList;
        mDeliveryManager = deliveryManager;
    }

    /**
     * Gives a user read back from preferences the managers of a freshly injected one.
     */
    public void hydrate(User fresh) {
        mCartManager = fresh.mCartManager;
        mAnalytics = fresh.mAnalytics;
        mCardList = fresh.mCardList;
        mDeliveryManager = fresh.mDeliveryManager;
    }

    /**
     * The account as GET /api/v2/account gives it: the profile with the cards, loyalty cards and
     * saved addresses.
     */
    public static class UserData extends User {
        public List<Card> cards;
        public List<LoyaltyCard> loyaltyCards;
        public List<Address> addresses;

        private UserData() {
            super(null, null, null, null);
        }
    }

    private void copyProfile(User profile) {
        id = profile.id;
        firstName = profile.firstName;
        lastName = profile.lastName;
        email = profile.email;
        phone = profile.phone;
        createdAt = profile.createdAt;
        provider = profile.provider;
    }

    public boolean isSignedIn() {
        return id != 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return String.format("%s %s", firstName == null ? "" : firstName, lastName == null ? "" : lastName).trim();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFormattedPhone() {
        return phone == null ? null : PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
    }

    /**
     * 11 digits give "1 (555)-123-4567" and 10 give "(555)-123-4567"; other lengths are shown as
     * they are.
     */
    public String getFormattedPhoneDisplay() {
        if (phone != null && phone.length() == 11) {
            return phone.substring(0, 1) + " (" + phone.substring(1, 4) + ")-" + phone.substring(4, 7) + "-" + phone.substring(7);
        } else if (phone != null && phone.length() == 10) {
            return "(" + phone.substring(0, 3) + ")-" + phone.substring(3, 6) + "-" + phone.substring(6);
        }
        return phone;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isFacebook() {
        return "facebook".equals(provider);
    }

    public String getGcmRegId() {
        return gcmRegId;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setBranchSource(String branchSource) {
        this.branchSource = branchSource;
    }

    public void setBranchCampaign(String branchCampaign) {
        this.branchCampaign = branchCampaign;
    }

    /**
     * The most recent place first.
     */
    public List<Place> getRecentPlaces() {
        if (recentPlaces == null) {
            recentPlaces = new ArrayList<>();
        }
        return recentPlaces;
    }

    /**
     * Puts the place first; an earlier place of the same name is dropped.
     */
    public void addRecentPlace(Place place) {
        Place recent = new Place(place);
        recent.type = Place.TYPE_RECENT;
        getRecentPlaces().remove(recent);
        getRecentPlaces().add(0, recent);
        Elvetro.getApp().persistUser();
    }

    //
    // Account actions
    //

    private void signedIn(User profile) {
        copyProfile(profile);
        Elvetro.getApp().setCurrentUser(this);
        broadcast("user", Type.SignIn, Status.Success);
        broadcast("user", Type.UserSignedIn, Status.True, true);
        fetchAccount();
    }

    private Callback<User> signInCallback() {
        return new Callback<User>() {
            @Override
            public void success(User profile, Response response) {
                signedIn(profile);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("user", Type.SignIn, Status.Failure);
            }
        };
    }

    /**
     * Signs in with the e-mail and password set on this user.
     */
    public void signIn() {
        broadcast("user", Type.SignIn, Status.InProgress);
        SignIn body = new SignIn();
        body.username = email;
        body.password = password;
        ElvetroApi.getClient().signIn(body, signInCallback());
    }

    /**
     * Signs in with the Facebook login. A login that has no account yet is kept on this user, and
     * FacebookSignup InProgress asks for the rest of the sign-up form.
     */
    public void signInFacebook() {
        broadcast("user", Type.SignIn, Status.InProgress);
        AccessToken token = AccessToken.getCurrentAccessToken();
        final SignIn body = new SignIn();
        body.accessToken = token != null ? token.getToken() : accessToken;
        ElvetroApi.getClient().signInFacebook(body, new Callback<User>() {
            @Override
            public void success(User profile, Response response) {
                accessToken = body.accessToken;
                signedIn(profile);
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getResponse() != null && error.getResponse().getStatus() == 404) {
                    accessToken = body.accessToken;
                    provider = "facebook";
                    broadcast("user", Type.SignIn, Status.Failure);
                    broadcast("user", Type.FacebookSignup, Status.InProgress);
                } else {
                    broadcast("user", Type.SignIn, Status.Failure);
                }
            }
        });
    }

    public void signInWithMagicToken(String token) {
        broadcast("user", Type.SignIn, Status.InProgress);
        MagicToken body = new MagicToken();
        body.token = token;
        ElvetroApi.getClient().signInWithMagicToken(body, signInCallback());
    }

    /**
     * Creates the account from this user, then signs in to it.
     */
    public void signUp() {
        broadcast("user", Type.SignUp, Status.InProgress);
        ElvetroApi.getClient().createAccount(this, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                mAnalytics.setSignup();
                broadcast("user", Type.SignUp, Status.Success);
                if (isFacebook()) {
                    signInFacebook();
                } else {
                    signIn();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("user", Type.SignUp, Status.Failure);
            }
        });
    }

    /**
     * A signed-out user takes this one's place first, so a 401 from the logout itself signs
     * nobody out again. RestClient calls this on its network thread after a 401, so it moves to
     * the main looper, once for all the 401s that arrive while this user is still current.
     */
    public void signOut() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (Elvetro.getApp().currentUser() == this) {
                    signOut();
                }
            });
            return;
        }
        Elvetro.getApp().setCurrentUser(Elvetro.getApp().createUser());
        ElvetroApi.getClient().signOut(new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                signedOut();
            }

            @Override
            public void failure(RetrofitError error) {
                signedOut();
            }
        });
    }

    private void signedOut() {
        mCardList.clear();
        mCartManager.clear();
        mDeliveryManager.flush();
        mAnalytics.logout();
        LoginManager.getInstance().logOut();
        // The carts of the session now that it is signed out.
        CartsPickupsLoader.INSTANCE.resetInFlightFlag();
        mCartManager.fetchCarts();
        broadcast("user", Type.SignOut, Status.Success);
        broadcast("user", Type.UserSignedIn, Status.False, true);
    }

    /**
     * Reads the profile, cards, loyalty cards and addresses; one request at a time.
     */
    public void fetchAccount() {
        final Elvetro app = Elvetro.getApp();
        if (app.isFetchingAccount()) {
            return;
        }
        app.setFetchingAccount(true);
        ElvetroApi.getClient().getUserData(new Callback<UserData>() {
            @Override
            public void success(UserData data, Response response) {
                app.setFetchingAccount(false);
                copyProfile(data);
                List<Card> cards = data.cards != null ? data.cards : new ArrayList<>();
                mCardList.setCards(cards);
                mCardList.setLoyaltyCards(data.loyaltyCards != null ? data.loyaltyCards : new ArrayList<>());
                mCardList.setAddress(data.addresses != null ? data.addresses : new ArrayList<>(), cards);
                app.persistUser();
                broadcast("user", Type.Fetch, Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                app.setFetchingAccount(false);
                broadcast("user", Type.Fetch, Status.Failure);
            }
        });
    }

    public void saveAccount() {
        broadcast("user", Type.Edit, Status.InProgress);
        ElvetroApi.getClient().editAccount(this, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Elvetro.getApp().persistUser();
                broadcast("user", Type.Edit, Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("user", Type.Edit, Status.Failure);
            }
        });
    }

    /**
     * Asks for a reset link for the e-mail, which stays on this user for the sign-in after the
     * reset. An unknown e-mail is a Failure, a request that did not reach the server an Error.
     */
    public void forgetPassword(String email) {
        this.email = email;
        broadcast("user", Type.ForgotPassword, Status.InProgress);
        ElvetroApi.getClient().forgetPassword(this, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                broadcast("user", Type.ForgotPassword, Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("user", Type.ForgotPassword,
                        error.getKind() == RetrofitError.Kind.HTTP ? Status.Failure : Status.Error);
            }
        });
    }

    /**
     * Sets the new password with the token of a reset link. The password stays on this user, so
     * signIn can follow.
     */
    public void resetPassword(String token, String password) {
        this.password = password;
        broadcast("user", Type.ResetPassword, Status.InProgress);
        ElvetroApi.getClient().resetPassword(token, this, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                broadcast("user", Type.ResetPassword, Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("user", Type.ResetPassword, Status.Failure);
            }
        });
    }

    /**
     * Registers for pushes in the background and keeps the id with the app version it was made for.
     */
    public void registerGcm(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
                } catch (IOException e) {
                    Log.e("User", "gcm", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId != null) {
                    gcmRegId = regId;
                    try {
                        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("User", "version", e);
                    }
                    Elvetro.getApp().persistUser();
                    mAnalytics.setGcmId(regId);
                }
            }
        }.execute();
    }
}
