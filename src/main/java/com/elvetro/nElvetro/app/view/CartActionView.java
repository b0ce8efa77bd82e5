/*
 * Image button that draws a rounded badge with the cart's total item count over its icon. On
 * attach it subscribes to cart events on the app event bus and reads the current count from the
 * injected CartManager. Each event refreshes the count and triggers a redraw only when the count
 * changed. Detaching ends the subscription.
 */
package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.model.CartManager;

import javax.inject.Inject;

import rx.Subscription;
import rx.functions.Action1;

public class CartActionView extends ImageButton
{
    private static String TAG = "CartActionView";
    @Inject
    CartManager mCartManager;

    /**
     * Kept as a string so onDraw can measure and draw it directly. The value "0" hides the badge.
     */
    private String mCount = "0";
    private Subscription mSubscription;
    private Paint mRectPaint;
    private Paint mTextPaint;
    private RectF mBadgeRect;
    private Rect mTextBounds;

    public CartActionView(Context context)
    {
        super(context);
        init();
    }

    public CartActionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CartActionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Every constructor runs this, so mCartManager is injected before onAttachedToWindow uses
        // it.
        Elvetro.getApp().getScope().inject(this);

        mRectPaint = new Paint();
        mRectPaint.setColor(getResources().getColor(R.color.cs_error));
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setAntiAlias(true);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);

        mTextBounds = new Rect();
        mBadgeRect = new RectF();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas)
    {
        super.onDraw(canvas);

        if (!mCount.equals("0"))
        {
            // Example: a button 100 pixels high gives text size 25. If the text bounds are 18
            // high, the badge grows 9 pixels on each side, is centred 65% across and 35% down, and
            // has a corner radius of 30% of its height.
            mTextPaint.setTextSize(getHeight() * 0.25f);
            mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTextBounds);
            mBadgeRect.set(mTextBounds);
            mBadgeRect.inset(-mTextBounds.height() * 0.5f, -mTextBounds.height() * 0.5f);

            float cx = getWidth() * 0.65f;
            float cy = getHeight() * 0.35f;
            mBadgeRect.offsetTo(cx - mBadgeRect.width() * 0.5f, cy - mBadgeRect.height() * 0.5f);
            canvas.drawRoundRect(mBadgeRect, mBadgeRect.height() * 0.3f, mBadgeRect.height() * 0.3f, mRectPaint);
            // The text is centre-aligned horizontally, and adding half its bound height to cy puts
            // it roughly in the vertical middle of the badge.
            canvas.drawText(mCount, cx, cy + mTextBounds.height() * 0.5f, mTextPaint);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Errors from the event stream are only logged.
        mSubscription = Elvetro.getApp().getEventBus().filter("cart/.*")
                .subscribe(mCartObserver,
                        throwable -> Log.e(TAG, "RADLOG ERROR subscribing to cart/.*: " + throwable.toString()));
        mCartManager.updateCartMap();
        // The count is read directly here so it is right on the first draw, before any event
        // arrives.
        mCount = String.valueOf(mCartManager.getTotalItemCount());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Pairs with the subscribe on attach, so a detached view stops receiving cart events.
        mSubscription.unsubscribe();
    }

    private Action1<Event> mCartObserver = new Action1<Event>()
    {
        @Override
        public void call(Event event)
        {
            String oldCount = mCount;
            mCartManager.updateCartMap();
            mCount = String.valueOf(mCartManager.getTotalItemCount());
            if (!mCount.equals(oldCount))
                invalidate();
        }
    };
}
