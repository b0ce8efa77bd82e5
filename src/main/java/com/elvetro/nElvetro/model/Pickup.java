/*
 * Client-side model of one pickup order as returned by the server and mapped by Gson, plus the
 * actions the app performs on it. The constructor injects app-scoped services, so every instance,
 * including ones Gson builds through the no-argument constructor, can reach the cart manager, card
 * list, store cache and analytics. Derived views such as state, times, counts and prices are
 * computed from the raw server fields, and several are cached lazily in transient fields. Most
 * actions (keep, cancel, update, handoff, clone, patch) broadcast InProgress on the event path
 * built from the id, call the remote API asynchronously, and then broadcast a result status. Line
 * item edits are staged with addPatchItem and sent by sendPatch.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.cart.PinDialogFragment;
import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.content.ModelLoader;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.elvetro.sdk.CSUserSession;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Pickup extends Model implements Comparable<Pickup> {
	private static final String TAG = "Pickup";
	/**
	 * Filled by the constructor's scope injection; transient so Gson neither writes nor reads
	 * these services.
	 */
	@Inject
	transient CartManager mCartManager;

	@Inject
	transient Analytics mAnalytics;

	@Inject
	transient StoreCache mStoreCache;

	@Inject
	transient CardList mCardList;

	@Inject
	transient DeliveryManager mDeliveryManager;

	protected String passphrase;
	protected String type;

	private PaymentOptions mPaymentOptions;

	@SerializedName("payment_sources")
	protected List<PaymentSource> mPaymentSource;

	private List<String> status_reasons;

	private transient Pickup thisPickup;

	public int getAmountPaid() {
		return amountPaid;
	}

	protected int amountPaid;

	public String getType() {
		return type;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public PaymentOptions getPickupPaymentOptions() {
		return mPaymentOptions;
	}


	/**
	 * Runs scope injection for every construction path, so the injected service fields are set
	 * before any action method uses them.
	 */
	public Pickup() {
		Elvetro.getApp().getScope().inject(this);
		thisPickup = this;
	}

	protected int collectorsId;

	protected int creditCardsId;


	protected String cancelledAt;

	protected String completedAt;
	protected String createdAt;
	protected int creatorsId;
	protected int elvetroDiscount;
	protected String estPickupTime;
	protected String id;
	protected String location;
	protected int ownersId;
	protected String pickupBy;
	protected String readyAt;
	protected boolean delivery;
	protected String retailer;
	protected List<String> retailerOrderIds;
	protected int retailerDiscount;
	protected String scheduledAt;
	protected int subtotal;
	protected int tax;
	protected int total;
	protected String status;
	protected String storeId;


	protected List<String> paymentTypes;
	/**
	 * When true, getAlternatePaymentOptions may fetch other payment options, and the list Loader
	 * triggers that for pickups that are not cancelled.
	 */
	protected boolean invalidPayment;

	public List<String> getStatus_reasons() {
		return status_reasons;
	}

	public void setStatus_reasons(List<String> status_reasons) {
		this.status_reasons = status_reasons;
	}

	public List<String> getPaymentTypes() {
		return paymentTypes;
	}


	/**
	 * Raw server line items, including delivery-charge lines whose ids contain one of four fixed
	 * substrings; most getters below filter those out. Many methods iterate this list directly,
	 * and initProductMap replaces null with an empty list.
	 */
	protected List<CartProduct> lineItems;

	/**
	 * Built by initProductMap as one single-entry map per non-delivery line, keyed by line id in
	 * sorted order; null until that method runs.
	 */
	transient private ArrayList<HashMap<String, CartProduct>> mProducts;

	/**
	 * Rebuilds mProducts from scratch, so call it again after setLineItems to keep getProductMap
	 * in step with lineItems.
	 */
	public void initProductMap() {
		mProducts = new ArrayList<>();
		if(lineItems == null) {
			lineItems = new ArrayList<>();
		}

		// sort the line items
		Collections.sort(lineItems);


		for (CartProduct product : lineItems) {
			// Delivery lines are skipped; for example, lines a, deliv-x and b yield two maps, {a}
			// and {b}.
			if (!product.getId().contains("uber") && !product.getId().contains("postmates") && !product.getId().contains("deliv") && !product.getId().contains("roadrunner")) {
				HashMap<String, CartProduct> item = new HashMap<>();
				item.put(product.getId(), product);
				mProducts.add(item);
			}
		}
	}

	public void setLineItems(List<CartProduct> products) {
		lineItems = products;
	}


	/**
	 * Lazily creates the staged Patch for this pickup id and appends the item without checking for
	 * duplicates, so adding the same csin/cpin twice stores two entries.
	 */
	public void addPatchItem(PatchItem patchItem) {
		if (mPatch == null) {
			mPatch = new Patch(getId());

		}
		mPatch.lineItems.add(patchItem);
	}


	/**
	 * Linear search of the staged patch by exact csin and cpin. It returns null when nothing is
	 * staged or nothing matches, and csin and cpin must be non-null because equals is called on
	 * them.
	 */
	public PatchItem getPatchItem(String csin, String cpin) {
		if (mPatch != null) {
			for (PatchItem item : mPatch.lineItems) {
				if (csin.equals(item.csin) && cpin.equals(item.cpin)) {
					return item;
				}
			}
		}
		return null;
	}


	private Substitution.Preview substitutionPatch;

	public Substitution.Preview getSubstitutionPatch() {
		return substitutionPatch;
	}

	/**
	 * The first preview is stored as given; later previews merge their line items into it through
	 * addLineItem, so the stored preview accumulates across calls.
	 */
	public void setSubstitutionPatch(Substitution.Preview patch) {
		if (substitutionPatch == null) {
			substitutionPatch = patch;
		} else {
			substitutionPatch.addLineItem(patch.lineItems);
		}

	}


	/**
	 * Cached sum of delivery-line prices; 0 means it has not been computed yet.
	 */
	private int deliveryPrice;

	/**
	 * Sums getItemPrice of delivery lines without multiplying by quantity and caches the total. It
	 * recomputes only while the cached value is not positive; for example, lines priced 299 and 0
	 * give 299, which later calls return directly.
	 */
	public int getDeliveryPrice() {

		if (deliveryPrice > 0) {
			return deliveryPrice;
		} else {
			for (CartProduct product : lineItems) {
				if (product.getId().contains("uber") || product.getId().contains("postmates") || product.getId().contains("deliv") || product.getId().contains("roadrunner")) {
					deliveryPrice += product.getItemPrice();
				}
			}
			return deliveryPrice;
		}
	}

	/**
	 * Price times quantity over non-delivery lines; for example, 2 x 150 plus 1 x 99 gives 399.
	 * Discount and adjustment lines are included, unlike in getProductOnlyItemCount.
	 */
	public int getItemPriceWithoutDelivery() {
		int totalItemPrice = 0;
		for (CartProduct product : lineItems) {
			if (!product.getId().contains("uber") && !product.getId().contains("postmates") && !product.getId().contains("deliv") && !product.getId().contains("roadrunner"))
				totalItemPrice += product.getItemPrice() * product.getQuantity();

		}
		return totalItemPrice;
	}

	/**
	 * Removal relies on PatchItem.equals, so the first staged item with the same csin and cpin is
	 * removed, even if it is a different object.
	 */
	public void removePatchItem(PatchItem patchItem) {
		if (mPatch != null) {
			mPatch.lineItems.remove(patchItem);
		}
	}


	public String getRetailer() {
		return retailer;
	}

	/**
	 * Quantities of non-delivery lines, so retailer-discount and pos-adjustment lines are counted
	 * too.
	 */
	public int getItemCount() {
		int count = 0;

		for (CartProduct product : lineItems) {
			if (!product.getId().contains("uber") && !product.getId().contains("postmates") && !product.getId().contains("deliv") && !product.getId().contains("roadrunner")) {
				count += product.getQuantity();
			}
		}
		return count;
	}


	/**
	 * Also drops the exact ids retailer-discount and pos-adjustment; for example, product
	 * quantities 2 and 1 plus a discount line of quantity 1 give 3.
	 */
	public int getProductOnlyItemCount() {
		int count = 0;

		for (CartProduct product : lineItems) {
			if (!product.getId().contains("uber") && !product.getId().contains("postmates") && !product.getId().contains("deliv") && !product.getId().contains("roadrunner") && !product.getId().equals("retailer-discount") && !product.getId().equals("pos-adjustment")) {
				count += product.getQuantity();
			}
		}
		return count;
	}

	/**
	 * Takes minAge from the first line item, which is the first in sorted order once
	 * initProductMap has run; an empty list yields 0.
	 */
	public int getMinAge() {
		return lineItems.isEmpty() ? 0 : lineItems.get(0).minAge;
	}

	public String getStoreId() {
		return storeId;
	}


	/**
	 * Declaration order matters because compareTo sorts by ordinal. Handoff and OnTheWay never
	 * come straight from the server status string; they are derived in getStatus and
	 * getDeliveryStatus.
	 */
	public enum State {
		Building,
		NeedsReview,
		Handoff,
		Ready,
		OnTheWay,
		InProgress,
		Completed,
		Cancelled,

	}


	/**
	 * Maps the server status string to a State once and caches it in mState, and any unrecognized
	 * string becomes Cancelled. Later changes to status or handoff are not seen, because the
	 * cached value is returned.
	 */
	public State getStatus() {
		if (mState == null) {
			switch (status) {
				case "building":
					mState = State.Building;
					break;
				case "in-progress":
					mState = State.InProgress;
					break;
				case "needs-review":
					mState = State.NeedsReview;
					break;
				case "ready":
					mState = State.Ready;
					break;
				case "completed":
					mState = State.Completed;
					break;
				case "cancelled":
					mState = State.Cancelled;
					break;
				default:
					mState = State.Cancelled;
					break;
			}

//			if the user is the receiver of the hand off, the state changes accordingly


			if (mState == State.NeedsReview && hasHandoff() && handoff.isReceiver()) {
				// A pickup awaiting review is shown to the receiving user as in progress.
				mState = State.InProgress;

			} else if ((mState == State.InProgress || mState == State.Ready) && hasHandoff() && handoff.isReceiver()) {
				// Only a handoff still in requested status turns InProgress or Ready into Handoff;
				// any other handoff status leaves the server state unchanged.
				if ("requested".equals(handoff.status)) {
					mState = State.Handoff;
				}

			}
		}
		return mState;
	}

	//Note: this does not take cancelled into account
	public State getDeliveryStatus() {
		// Defaults to InProgress. For a Completed pickup, the fetched delivery's own status
		// decides: in-progress becomes OnTheWay, completed stays Completed, and anything else
		// leaves InProgress. This relies on fetchDelivery having set mDeliveryObject.
		State state = State.InProgress;

		if (this.getStatus() == State.InProgress) {
			state = State.InProgress;
		} else if(this.getStatus() == State.Ready) {
			state = State.Ready;
		} else if (this.getStatus() == State.Completed) {
			switch (mDeliveryObject.status) {
				case "in-progress":
					state = State.OnTheWay;
					break;

				case "completed":
					state = State.Completed;
					break;
			}
		}
		return state;
	}


	public String getStatusString() {
		// Ready shares the in-progress string, and OnTheWay has no case, so it keeps this initial
		// value.
		int res = R.string.pickup_status_in_progress;
		switch (getStatus()) {
			case InProgress:
				res = R.string.pickup_status_in_progress;
				break;

			case NeedsReview:
				res = R.string.pickup_status_needs_review;
				break;
			case Completed:
				res = R.string.pickup_status_completed;
				break;
			case Ready:
				res = R.string.pickup_status_in_progress;
				break;
			case Building:
				res = R.string.pickup_status_building;
				break;
			case Cancelled:
				res = R.string.pickup_status_cancelled;
				break;
			case Handoff:
				res = R.string.pickup_status_handoff;
				break;
		}
		return Elvetro.getApp().getString(res);
	}

	transient private State mState;

	/**
	 * Orders by State ordinal first, then by scheduled time descending, so within one state the
	 * latest scheduled pickup comes first. For example, a Building pickup precedes a NeedsReview
	 * one whatever their times.
	 */
	@Override
	public int compareTo(@NonNull Pickup another) {
		int r = getStatus().ordinal() - another.getStatus().ordinal();
		if (r == 0) {
			r = another.getScheduledAt().compareTo(getScheduledAt());
		}
		return r;
	}

	transient private DateTime mScheduledAt;
	transient private DateTime mEstPickupTime;
	transient private DateTime mPickUpBefore;//--pickup by


	/**
	 * Falls back to createdAt when no schedule is set, parses the ISO string with Joda and
	 * converts it to the device's default zone. The result is cached, so a later zone change does
	 * not apply.
	 */
	public DateTime getScheduledAt() {
		if (mScheduledAt == null) {
			String t = (scheduledAt != null ? scheduledAt : createdAt);
			DateTimeZone timezone = DateTimeZone.getDefault();
			mScheduledAt = DateTime.parse(t).toDateTime(timezone);

		}
		return mScheduledAt;
	}

	/**
	 * Unlike the cached time getters, this parses on every call and returns the current time when
	 * createdAt is null or empty.
	 */
	public DateTime getCreatedAt() {
		String t;
		if (createdAt == null) {
			t = "";
		} else {
			t = createdAt;
		}
		DateTimeZone timezone = DateTimeZone.getDefault();
		if (t.isEmpty()) {
			return new DateTime(timezone);
		} else {
			return DateTime.parse(t).toDateTime(timezone);
		}
	}


	/**
	 * Same lazy parse-and-cache pattern as getScheduledAt, falling back to createdAt when no
	 * estimate is present.
	 */
	public DateTime getEstPickupTime() {
		if (mEstPickupTime == null) {
			String t = (estPickupTime != null ? estPickupTime : createdAt);
			DateTimeZone timezone = DateTimeZone.getDefault();
			mEstPickupTime = DateTime.parse(t).toDateTime(timezone);

		}
		return mEstPickupTime;
	}

	/**
	 * The pickupBy deadline, falling back to createdAt and cached in mPickUpBefore.
	 */
	public DateTime getPickupBeforeTime() {
		if (mPickUpBefore == null) {
			String t = (pickupBy != null ? pickupBy : createdAt);
			DateTimeZone timezone = DateTimeZone.getDefault();
			mPickUpBefore = DateTime.parse(t).toDateTime(timezone);

		}
		return mPickUpBefore;
	}


	public int getProductCount() {
		return lineItems.size();
	}

	public int getSubtotal() {
		return subtotal;
	}

	public int getTotal() {
		return total;
	}


	public String getId() {
		return id;
	}

	public List<CartProduct> getLineItems() {
		return lineItems;
	}

	public List<CartProduct> getFilteredLineItems() {
		List<CartProduct> list = new ArrayList<>();
		for (CartProduct product : lineItems) {
			if (!product.getId().contains("uber") && !product.getId().contains("postmates") && !product.getId().contains("deliv") && !product.getId().contains("roadrunner")) {
				list.add(product);
			}
		}
		return list;
	}


	public List<CartProduct> getProductOnlyLineItems() {
		List<CartProduct> list = new ArrayList<>();
		for (CartProduct product : lineItems) {
			if (!product.getId().contains("uber") && !product.getId().contains("postmates") && !product.getId().contains("deliv") && !product.getId().contains("roadrunner") && !product.getId().equals("retailer-discount") && !product.getId().equals("pos-adjustment")) {
				list.add(product);
			}
		}
		return list;
	}


	public int getTax() {
		return tax;
	}


	public String getPickupBy() {
		DateTime time = getPickupBeforeTime();
		// The pattern starts with a space, so the result does too, followed by the time, then the
		// weekday, month and day.
		DateTimeFormatter fmt = DateTimeFormat.forPattern(" h:mm a EEE MMM d");
		return fmt.print(time);
	}

	/**
	 * Both discounts in the same integer units as total and subtotal.
	 */
	public int getDiscount() {
		return retailerDiscount + elvetroDiscount;
	}

	/**
	 * Logs the analytics event and broadcasts InProgress before the request, then reports the
	 * server result from the Retrofit callback.
	 */
	public void keep() {
		mAnalytics.segmentEvent("Keep Pickup", "order_id", id);
		broadcast(getEventPath(), Type.Keep, Status.InProgress);
		ElvetroApi.getClient().keepPickup(id, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				broadcast(getEventPath(), Type.Keep, Status.Success);
			}

			@Override
			public void failure(RetrofitError error) {
				broadcast(getEventPath(), Type.Keep, Status.Failure);
			}
		});
	}


	public void cancel() {
		mAnalytics.segmentEvent("Cancel Pickup", "order_id", id);
		broadcast(getEventPath(), Type.Cancel, Status.InProgress);
		ElvetroApi.getClient().cancelPickup(id, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				// The cache is cleared and success goes to the bare pickup/ path rather than this
				// pickup's path; failure stays on the pickup's own path.
				TemporaryModelCache.INSTANCE.clearCache();
				broadcast("pickup/", Type.Cancel, Status.Success);
			}

			@Override
			public void failure(RetrofitError error) {
				broadcast(getEventPath(), Type.Cancel, Status.Failure);
			}
		});
	}


	/**
	 * True if the server flag is set or any line item id contains one of the delivery substrings.
	 */
	public boolean hasDelivery() {
		if (delivery) {
			return true;
		} else {
			for (CartProduct product : lineItems) {
				if (product.getId().contains("uber") || product.getId().contains("postmates") || product.getId().contains("deliv") || product.getId().contains("roadrunner")) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Requests options only when the payment is invalid and none are loaded yet. The result is
	 * stored asynchronously without a broadcast, so getPickupPaymentOptions can still return null
	 * right after this call; failures are only logged.
	 */
	public void getAlternatePaymentOptions() {
		if (invalidPayment && mPaymentOptions == null) {
			ElvetroApi.getClient().paymentOptionsForPickup(retailer, id, new Callback<PaymentOptions>() {
				@Override
				public void success(PaymentOptions paymentOptions, Response response) {
					mPaymentOptions = paymentOptions;

				}

				@Override
				public void failure(RetrofitError error) {
					Log.e("Pickup","RADLOG : Error getting payment options for pickup " + error);
				}
			});
		}
	}

	/**
	 * Sends the checkout payload for this pickup id and mirrors the outcome as Update events.
	 */
	public void update(Cart.Checkout checkout) {
		broadcast(getEventPath(), Type.Update, Status.InProgress);
		ElvetroApi.getClient().updatePickup(id, checkout, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				broadcast(getEventPath(), Type.Update, Status.Success);
			}

			@Override
			public void failure(RetrofitError error) {
				broadcast(getEventPath(), Type.Update, Status.Failure);
			}
		});
	}

	/**
	 * Stops at the first line reporting a mismatch; an empty list gives false.
	 */
	public boolean hasPriceMismatch() {
		for (CartProduct product : lineItems) {
			if (product.hasPriceMismatch()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasQuantityMismatch() {
		for(CartProduct product:lineItems) {
			if(product.hasQuantityMismatch()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasInvalidPayment() {
		return invalidPayment;
	}

	public List<String> getOrderIds() {
		return retailerOrderIds;
	}


	/**
	 * Gson-mapped message with hyphenated JSON keys.
	 */
	public static class Message {
		@SerializedName("message-body")
		public String messageBody;

		@SerializedName("message-id")
		public int messageId;

		@SerializedName("message-title")
		public String messageTitle;
	}

	public int getElvetroDiscount() {
		return elvetroDiscount;
	}

	/**
	 * Integer subtraction widened to float; tax is not added here.
	 */
	public float getTotalWithDiscount() {
		return total - elvetroDiscount;
	}

	/**
	 * Adds tax from getTax(float), which truncates total times rate; for example, total 1000,
	 * elvetroDiscount 100 and rate 0.0875 give 1000 - 100 + 87 = 987.
	 */
	public float getTotalWithDiscountAndTax(float mTaxRate) {
		return total - elvetroDiscount + getTax(mTaxRate);
	}


	transient private String mShortDate;

	/**
	 * Month and day of getScheduledAt, formatted once and then cached.
	 */
	public String getShortDate() {
		if (mShortDate == null) {
			DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM d");
			mShortDate = fmt.print(getScheduledAt());
		}
		return mShortDate;
	}

	public String getTimeDay() {
		// Counts whole calendar days from today to the estimated pickup date: 1 gives Tomorrow,
		// more gives the full weekday name, and 0 or a past date gives Today.
		LocalDate now = LocalDate.now();
		LocalDate otherDate = new LocalDate(getEstPickupTime());
		Period per = new Period(now, otherDate, PeriodType.days());
		DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
		String time = fmt.print(getEstPickupTime());
		String date;
		if (per.getDays() == 1) {
			date = "Tomorrow";
		} else if (per.getDays() > 1) {
			fmt = DateTimeFormat.forPattern("EEEE");
			date = fmt.print(getEstPickupTime());
		} else {
			date = "Today";
		}

		// Locales that print a.m. or p.m. are normalized to AM and PM; for example, an estimate
		// two days ahead at 17:05 yields 5:05 PM followed by that weekday.
		return String.format("%s %s", time, date).replace("a.m.", "AM").replace("p.m.", "PM");
	}

	public String getTime() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
		return fmt.print(getEstPickupTime()).replace("a.m.", "AM").replace("p.m.", "PM");
	}

	/**
	 * Parses createdAt on every call with no fallback, so createdAt must be present.
	 */
	public String getTimeDayCreated() {
		String t = (createdAt != null ? createdAt : null);
		DateTimeZone timezone = DateTimeZone.getDefault();
		DateTime dt = DateTime.parse(t).toDateTime(timezone);
		DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
		return fmt.print(dt).toUpperCase();

	}

	public String getTimeDayScheduled() {
		String t = (scheduledAt != null ? scheduledAt : createdAt);
		DateTimeZone timezone = DateTimeZone.getDefault();
		DateTime dt = DateTime.parse(t).toDateTime(timezone);
		DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
		// Upper-casing first turns a locale's a.m. into A.M., which the replace calls then
		// normalize to AM.
		return fmt.print(dt).toUpperCase().replace("A.M.", "AM").replace("P.M.", "PM");
	}


	/**
	 * Returns null when the pickup has no cancellation time; otherwise returns that day formatted
	 * as month, day and year.
	 */
	public String getCancelledAt() {
		String t = (cancelledAt != null ? cancelledAt : null);
		if (t != null) {
			DateTimeZone timezone = DateTimeZone.getDefault();
			DateTime dt = DateTime.parse(t).toDateTime(timezone);
			DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM d, YYYY");
			return fmt.print(dt);
		} else {
			return null;
		}
	}


	/**
	 * Requires createdAt, as getTimeDayCreated does.
	 */
	public String getDateCreated() {
		String t = (createdAt != null ? createdAt : null);
		DateTimeZone timezone = DateTimeZone.getDefault();
		DateTime dt = DateTime.parse(t).toDateTime(timezone);
		DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM d");

		return fmt.print(dt);

	}

	/**
	 * Starts as an empty Handoff so the getters can dereference it; hasHandoff tests for a
	 * non-null receiver rather than a null field.
	 */
	protected Handoff handoff = new Handoff();

	public HandoffParticipant getHandoffReceiver() {
		return handoff.receiver;
	}

	public HandoffParticipant getHandoffRequester() {
		return handoff.requester;

	}

	/**
	 * Compares the receiver's id with the current user's id; the receiver must be present, so
	 * check hasHandoff first.
	 */
	public boolean isReceiver() {
		return handoff.receiver.id == Elvetro.getApp().currentUser().getId();
	}

	public boolean hasHandoff() {
		return handoff.receiver != null;
	}

	public Handoff getHandoff() {
		return handoff;
	}


	/**
	 * After the server accepts, resolves the store through StoreCache and starts a CSUserSession
	 * trip keyed by this pickup id, at the mall id when the store has one and at the store id
	 * otherwise. A store cache error is only logged.
	 */
	public void acceptHandoff() {
		mAnalytics.segmentEvent("Accept HandOff", "order_id", id);
		broadcast(getEventPath(), Type.AcceptHandoff, Status.InProgress);
		ElvetroApi.getClient().acceptHandoff(handoff.id, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				broadcast(getEventPath(), Type.AcceptHandoff, Status.Success);


				mStoreCache.get(storeId)
						.subscribe(store -> {
							String mallId = store.getMallId();
							String mallIdOrStoreId = mallId != null ? mallId : storeId;
							CSUserSession.getInstance().startTripToSiteWithIdentifier(mallIdOrStoreId, id);
						}, throwable -> {
							Log.e(TAG, "RADLOG ERROR store cache: " + throwable.toString());
						});
			}

			@Override
			public void failure(RetrofitError error) {
				broadcast(getEventPath(), Type.AcceptHandoff, Status.Failure);
			}
		});
	}


	/**
	 * Rejects by the handoff's own id, not the pickup id.
	 */
	public void rejectHandoff() {
		mAnalytics.segmentEvent("Reject HandOff", "order_id", id);
		broadcast(getEventPath(), Type.RejectHandoff, Status.InProgress);
		ElvetroApi.getClient().rejectHandoff(handoff.id, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				broadcast(getEventPath(), Type.RejectHandoff, Status.Success);
			}

			@Override
			public void failure(RetrofitError error) {
				broadcast(getEventPath(), Type.RejectHandoff, Status.Failure);
			}
		});
	}

	public void clonePickup() {
		mAnalytics.segmentEvent("Clone Pickup", "order_id", id);
		broadcast(getEventPath(), Type.ClonePickup, Status.InProgress);
		ElvetroApi.getClient().clonePickup(id, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				broadcast(getEventPath(), Type.ClonePickup, Status.Success);
			}

			@Override
			public void failure(RetrofitError error) {
				// A 404 is reported as Failure and any other status as Error. getResponse can be
				// null for errors without an HTTP response; the resulting exception is caught and
				// also reported as Error.
				try {
					if (error.getResponse().getStatus() == 404) {
						broadcast(getEventPath(), Type.ClonePickup, Status.Failure);
					}
					else {
						broadcast(getEventPath(), Type.ClonePickup, Status.Error);
					}
				}
				catch (Exception e) {
					broadcast(getEventPath(), Type.ClonePickup, Status.Error);
					Log.d("Pickup", "Clone PickUp Failed", e);

				}
			}
		});
	}

	/**
	 * Set by fetchDelivery; getDeliveryStatus reads it for completed pickups.
	 */
	public Delivery mDeliveryObject;

	public void fetchDelivery() {
		ElvetroApi.getClient().fetchDeliveryForPickup(id, new Callback<Delivery>() {
			@Override
			public void success(Delivery delivery, Response response2) {
				mDeliveryObject = delivery;
				broadcast(getEventPath(), Type.FetchDelivery, Status.Success);
			}

			@Override
			public void failure(RetrofitError error) {
				broadcast(getEventPath(), Type.FetchDelivery, Status.Failure);
			}
		});
	}

	transient private String mEventPath;

	/**
	 * Built once from the id and cached, so the id must be set before the first call; every
	 * broadcast for this pickup uses this path.
	 */
	public String getEventPath() {
		if (mEventPath == null) {
			mEventPath = "pickup/" + id;
		}
		return mEventPath;
	}

	transient protected Card mCard;

	/**
	 * Returns the cached card if one is set. Otherwise it asks this store's cart to pick the best
	 * card from the user's card list and caches it, and it returns null when a service or the cart
	 * is missing.
	 */
	public Card setBestCard() {
		if (mCard != null) {
			return mCard;
		} else {

			if (mCartManager != null && mCardList != null) {
				Cart cart = mCartManager.getCart(storeId);
				if (cart != null) {
					mCard = cart.bestCardFromCardList(mCardList.getCards());
					return mCard;
				}
			}

		}
		return null;
	}


	public void setCard(Card card) {
		mCard = card;
	}


	public Card getCard() {
		return mCard;
	}


	public int getCreditCardsId() {
		return creditCardsId;
	}

	public static class Receipt {
		public String url;
		public String retailerOrderId;
	}

	/**
	 * The product is truncated toward zero; for example, total 1999 at rate 0.08 is 159.92,
	 * returned as 159.
	 */
	public int getTax(float tax) {
		return (int) (getTotal() * tax);
	}

	/**
	 * Subtracts both discounts, unlike getTotalWithDiscountAndTax, and clamps at 0; for example,
	 * total 500, rate 0.1 and discounts of 600 give 500 + 50 - 600 = -50, returned as 0.
	 */
	public float getTotalWithTaxAndDiscount(float mTaxRate) {
		int gTotal = (getTotal() + getTax(mTaxRate) - getDiscount());

		return Math.max(0, gTotal);
	}


	public String getPickupLocation() {
		return location;
	}

	public void setPickupLocation(String location) {
		this.location = location;
	}

	/**
	 * Staged edits for the next sendPatch; null until addPatchItem is called and set back to null
	 * after a successful patch.
	 */
	transient private Patch mPatch;

	/**
	 * Payment choice written into the staged Patch; sendPatch sets id, and pin only for cards that
	 * require a PIN.
	 */
	public static class PaymentSource {
		public String getType() {
			return type;
		}

		public String getPin() {
			return pin;
		}

		String type;
		String pin;
		int id;

	}

	/**
	 * Request body for patchPickup: the line item edits plus at most one payment source, since
	 * setPaymentSource replaces the list contents.
	 */
	public static class Patch {
		public String displayId;
		public List<PatchItem> lineItems;
		public List<PaymentSource> paymentSources;

		public Patch(String pickupId) {
			displayId = pickupId;
			lineItems = new ArrayList<>();
			paymentSources = new ArrayList<>();
		}

		public void setPaymentSource(PaymentSource paymentSource) {
			paymentSources.clear();
			paymentSources.add(paymentSource);

		}
	}


	/**
	 * Identity is the csin and cpin pair; delete, quantity and source are boxed, so unset values
	 * stay null.
	 */
	public static class PatchItem {
		public String csin;
		public String cpin;

		@SerializedName("_delete")
		public Boolean delete;  //set if deletion is necessary
		public Integer quantity;
		public String source;

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public PatchItem(String csin, String cpin) {
			this.csin = csin;
			this.cpin = cpin;
		}

		/**
		 * Hashes the concatenation, which stays consistent with equals; pairs such as ab/c and
		 * a/bc share a hash, which the contract allows.
		 */
		@Override
		public int hashCode() {
			return (csin + cpin).hashCode();
		}

		@Override
		public boolean equals(Object o) {
			boolean eq = false;
			if (o != null && o instanceof PatchItem) {
				PatchItem pi = (PatchItem) o;

				eq = true;
				eq &= (csin == null ? pi.csin == null : csin.equals(pi.csin));
				eq &= (cpin == null ? pi.cpin == null : cpin.equals(pi.cpin));
			}
			return eq;
		}
	}


	/**
	 * Uses the card with the given id, falling back to setBestCard when the card list does not
	 * know it. The staged patch must already exist from addPatchItem, because the payment source
	 * is written into it. A card that requires a PIN opens a dialog and sends only on
	 * confirmation; cancelling sends nothing.
	 */
	public void sendPatch(String method, int cardId, FragmentManager fragmentManager) {

		Log.d(TAG, "creditCardsId: " + cardId);
		Card card = mCardList.getCard(cardId);
		if (card == null) {
			setBestCard();
			card = getCard();
		}


		if (card.requiresPin()) {
			PinDialogFragment pdf = new PinDialogFragment();

			final Card finalCard = card;

			pdf.setCallback(new PinDialogFragment.CB() {
				@Override
				public void onOk(String pin) {
					PaymentSource paymentSource = new PaymentSource();

					paymentSource.id = finalCard.getId();
					paymentSource.pin = pin;
					mPatch.setPaymentSource(paymentSource);
					sendPatchWithPin(method);

				}

				@Override
				public void onCancel() {

				}
			});
			pdf.show(fragmentManager, "pin");
		} else {
			PaymentSource paymentSource = new PaymentSource();
			paymentSource.id = card.getId();
			mPatch.setPaymentSource(paymentSource);
			sendPatchWithPin(method);
		}
	}

	/**
	 * On success, discards the staged patch and clears the temporary model cache that Loader
	 * checks before fetching a single pickup. On failure, the patch is kept so it can be sent
	 * again.
	 */
	private void sendPatchWithPin(String method) {
		broadcast(getEventPath(), Type.PatchPickup, Status.InProgress);
		ElvetroApi.getClient().patchPickup(getId(), method, mPatch, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				mPatch = null;
				TemporaryModelCache.INSTANCE.clearCache();
				broadcast(getEventPath(), Type.PatchPickup, Status.Success);
			}

			@Override
			public void failure(RetrofitError error) {
				broadcast(getEventPath(), Type.PatchPickup, Status.Failure);
			}
		});
	}

	/**
	 * Exact id match, where the first match wins; a null id or no match gives 0.
	 */
	public int getLineItemQuantity(String id) {
		int quantity = 0;
		if (id != null) {
			for (CartProduct product : lineItems) {
				if (product.getId().equals(id)) {
					quantity = product.getQuantity();
					break;
				}
			}
		}
		return quantity;
	}

	public ArrayList<HashMap<String, CartProduct>> getProductMap() {
		return mProducts;
	}

	public static class Rating {
		public String comment;
		public int rating;
	}


	/**
	 * Without an id it fetches every pickup; with an id it returns one pickup, taken from the
	 * temporary cache when present. mStoreCache is injected in commonInit, after the superclass
	 * constructor has run.
	 */
	public static class Loader extends ModelListLoader<Pickup> {
		private String mPickupId;

		@Inject
		transient StoreCache mStoreCache;

		private void commonInit() {
			Elvetro.getApp().getScope().inject(this);
		}

		public Loader(Context context) {
			super(context);
			commonInit();
		}

		public Loader(Context context, String id) {
			super(context);
			mPickupId = id;
			commonInit();
		}

		/**
		 * Returns null when no user is signed in. Both branches then group non-delivery pickups in
		 * InProgress, Ready or NeedsReview by store id, and start a tracking trip per order at the
		 * store's mall id when it has one, or at the plain store id, which is also used if the
		 * lookup fails.
		 */
		@Override
		public List<Pickup> fetch() {
			User user = Elvetro.getApp().currentUser();
			if (user == null || !user.isSignedIn()) {
				Log.e(TAG, "RADLOG: FETCHING Pickup NO user Logged in. Ignoring");
				return null;
			}
			List<Pickup> response = null;
			if (mPickupId == null) // a null pickup id means the list of all pickups
			{
				response = ElvetroApi.getClient().getPickups();

				// Only the full-list branch triggers payment-option lookups and refreshes the
				// temporary cache; a single cached pickup is returned as it is.
				for (Pickup pickup : response) {
					if (pickup.getStatus() != State.Cancelled && pickup.hasInvalidPayment()) {
						Log.e(TAG, "RADLOG: FETCHING Pickup :" + System.identityHashCode(pickup) + " id : " + pickup.id + " hasinvalid : " + pickup.hasInvalidPayment());
						pickup.getAlternatePaymentOptions();
					}
				}

				TemporaryModelCache.INSTANCE.setPickups(response);
			} else {
				Log.e(TAG, "RADLOG: WE RE GETCHING!!!!**** !!!!()");
				response = new ArrayList<>();
				Pickup pickup = TemporaryModelCache.INSTANCE.getPickupWithID(mPickupId);
				if (pickup != null) {
					response.add(pickup);
				} else {
					// not cached: fetch it from the server
					response.add(ElvetroApi.getClient().getPickup(mPickupId));
				}

			}
			CSUserSession csSession = CSUserSession.getInstance();
			// For example, pickups A and B at store 7 and C at store 9 give {7: [A, B], 9: [C]},
			// so each store is resolved once.
			Map<String, List<String>> storeIdToOrdersMap = new HashMap<>();
			for (Pickup pickup : response) {
				State status = pickup.getStatus();
				if (!pickup.hasDelivery() && (status == State.InProgress || status == State.Ready || status == State.NeedsReview)) {
					String storeId = pickup.getStoreId();

					List<String> ids = storeIdToOrdersMap.get(storeId);
					if (ids == null) {
						ids = new ArrayList<>();
						storeIdToOrdersMap.put(storeId, ids);
					}
					ids.add(pickup.getId());
				}
			}
			for (Map.Entry<String, List<String>> ent: storeIdToOrdersMap.entrySet()) {
				String storeId = ent.getKey();

				// Trips start when the lookup emits, which may be after fetch has already returned
				// the list.
				mStoreCache.get(storeId).subscribe(
						resolvedStore -> {
							String trackigStoreID;
							if(resolvedStore.haveMallId()) {
								trackigStoreID = resolvedStore.getMallId();
							} else {
								trackigStoreID = storeId;
							}
							Log.e(TAG, "RADLOG Track Resolved : " + storeId +" to " + trackigStoreID);
							if (storeIdToOrdersMap.get(storeId) != null)
							{
								for(String orderId : storeIdToOrdersMap.get(storeId)) {
									csSession.startTripToSiteWithIdentifier(trackigStoreID, orderId);
								}
							}
						},
						e -> {
							if (storeIdToOrdersMap.get(storeId) != null)
							{
								for(String orderId : storeIdToOrdersMap.get(storeId)) {
									csSession.startTripToSiteWithIdentifier(storeId, orderId);
								}
							}
							Log.e(TAG, "RADLOG ERROR : " + e.toString());
						}
				);

			}


			return response;
		}
	}

	/**
	 * Always fetches from the server by id, bypassing the temporary cache; the constructor without
	 * an id leaves mPickupId null.
	 */
	public static class NeedsReviewLoader extends ModelLoader<Pickup> {

		private String mPickupId;

		public NeedsReviewLoader(Context context) {
			super(context);
		}

		public NeedsReviewLoader(Context context, String id) {
			super(context);
			mPickupId = id;
		}

		@Override
		public Pickup fetch() {
			return ElvetroApi.getClient().getPickup(mPickupId);
		}
	}
}
