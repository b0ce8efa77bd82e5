/*
 * Shows a bottom sheet listing the apps that accept ACTION_SEND for the launching intent's MIME
 * type, three per list row, and forwards the share to the app that is tapped. The header text
 * comes from the intent's EXTRA_SUBJECT and EXTRA_TEXT, or, when both are absent, from the first
 * Referral a loader delivers; that referral then also supplies the shared message and subject.
 * onCreate builds the header and footer, posts a slide-in animation that needs measured heights,
 * and creates the adapter, whose constructor fills mResolveInfoList, which the row holders also
 * read. onBackPressed plays the slide in reverse and finishes the activity only when the list
 * animation ends.
 */
package com.elvetro.nElvetro.app.promo;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Referral;

import java.util.List;

public class ShareSelectionActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<List<Referral>> {

    private Referral mReferral;
    private AppAdapter mAdapter;
    /**
     * Filled once in the AppAdapter constructor and read by getCount, getView and Holder.onClick;
     * it is never refreshed, so the list reflects the apps installed when the activity was
     * created.
     */
    private List<ResolveInfo> mResolveInfoList;

    private View mLayout;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private ListView mListView;
    private View mFooterSpacer;

    /**
     * Only a true extra makes the title and subtitle visible; otherwise they keep the visibility
     * set in the header layout.
     */
    private boolean mShowTitle;

    /**
     * If either of these is non-null the loader is skipped, and both are forwarded unchanged when
     * no referral has been loaded.
     */
    private String mText;
    private String mSubject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_sheet);

        mShowTitle = getIntent().getBooleanExtra("com.elvetro.EXTRA_SHOW_SHARE_TITLE", false);

        mText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        mSubject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);

        mLayout = findViewById(R.id.layout);
        mListView = (ListView) findViewById(R.id.list);

        mFooterSpacer = findViewById(R.id.bottom_spacer);

        View header = View.inflate(this, R.layout.share_header, null);
        View headerSpacer = header.findViewById(R.id.spacer);
        View headerSpacerLandScape = header.findViewById(R.id.spacer_landscape);
        mTitleView = (TextView) header.findViewById(R.id.title);
        mSubtitleView = (TextView) header.findViewById(R.id.subtitle);
        mListView.addHeaderView(header, null, false);

        View footer = new View(this);
        mListView.addFooterView(footer, null, false);

        // The spacer fills the see-through area above the sheet, so tapping it dismisses through
        // the same animated path as the back button.
        headerSpacer.setOnClickListener(view -> onBackPressed());

        if (mShowTitle) {
            mTitleView.setVisibility(View.VISIBLE);
            mSubtitleView.setVisibility(View.VISIBLE);
        }

        // Posted so that the heights read below come from a laid-out view rather than the zero
        // values available during onCreate.
        mLayout.post(() -> {

            int padding = getResources().getDimensionPixelSize(R.dimen.dp16);
            footer.setMinimumHeight(padding);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                headerSpacer.setVisibility(View.VISIBLE);
                headerSpacerLandScape.setVisibility(View.GONE);
            } else {
                headerSpacer.setVisibility(View.GONE);
                headerSpacerLandScape.setVisibility(View.VISIBLE);
            }

            int headerHeight = headerSpacer.getHeight();
            // For example, a 1200px list with a 400px header spacer gives an 800px footer spacer,
            // and both views start 800px lower and move up to 0 over 300ms.
            int height = mListView.getHeight() - headerHeight;

            ViewGroup.LayoutParams params = mFooterSpacer.getLayoutParams();
            params.height = height;
            mFooterSpacer.setLayoutParams(params);

            // slide the sheet in from below while fading in the background
            mFooterSpacer.setTranslationY(height);
            mListView.setTranslationY(height);
            mListView.animate().translationY(0).setDuration(300);
            // The layout background must be a TransitionDrawable, or the cast on the next line
            // throws.
            mFooterSpacer.animate().translationY(0).setDuration(300);
            ((TransitionDrawable) mLayout.getBackground()).startTransition(300);
        });

        mAdapter = new AppAdapter(this);
        mListView.setAdapter(mAdapter);

        // The loader runs only when both extras are missing; with only a subject given, the title
        // shows it and the subtitle is set to null text.
        if (mText == null && mSubject == null) {
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            mTitleView.setText(mSubject);
            mSubtitleView.setText(mText);
        }
    }

    @Override
    public Loader<List<Referral>> onCreateLoader(int id, Bundle args) {
        return new Referral.Loader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Referral>> loader, List<Referral> data) {
        // An empty result leaves mReferral null, so a click forwards mText and mSubject, which are
        // both null on this path.
        if (data.size() > 0) {
            mReferral = data.get(0);
            mTitleView.setText(mReferral.getTitle());
            // Only the subtitle is parsed as HTML; the title is shown as plain text.
            mSubtitleView.setText(Html.fromHtml(mReferral.getSubtitle()));
        }
    }

    /**
     * mReferral is left in place, so the last loaded referral is still used for sharing.
     */
    @Override
    public void onLoaderReset(Loader<List<Referral>> loader) {

    }

    /**
     * Each adapter item is a row of three cells, not a single app, which is why getItem has no
     * object to return and getItemId is just the row index.
     */
    class AppAdapter extends BaseAdapter {
        private final Context mContext;

        public AppAdapter(Context context) {
            mContext = context;
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The MIME type is copied from the launching intent so only apps that accept that type
            // are listed.
            intent.setType(getIntent().getType());
            mResolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
        }

        /**
         * Each row shows up to three apps.
         */
        @Override
        public int getCount() {
            // For example, 7 apps give 7 / 3f = 2.33, rounded up to 3 rows; 0 apps give 0 rows.
            return (int) Math.ceil(mResolveInfoList.size() / 3f);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = new LinearLayout(mContext);

                int padding = getResources().getDimensionPixelSize(R.dimen.dp16);
                int paddingTb = getResources().getDimensionPixelSize(R.dimen.dp8);
                view.setPadding(padding, paddingTb, padding, paddingTb);
                view.setBackgroundColor(getResources().getColor(R.color.cs_white));

                // Cells are created only when the view is first built. Their number is fixed at
                // that point at three, so a reused row can always hold a full row of apps.
                for (int i = 0; i < 3; i++) {
                    View viewItem = View.inflate(mContext, R.layout.share_item, null);

                    // The constructor stores itself as the cell's tag and as its click listener,
                    // so the instance need not be kept here.
                    new Holder(viewItem);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    ((ViewGroup) view).addView(viewItem, params);
                }
            }

            ViewGroup rootView = (ViewGroup) view;

            for (int i = 0; i < rootView.getChildCount(); i++) {
                Holder holder = (Holder) rootView.getChildAt(i).getTag();

                // For example, row 2, cell 1 maps to app 7; cells past the end of the list are
                // cleared, and their clicks are ignored in onClick.
                int index = position * 3 + i;
                // Rows are recycled, so the position is rewritten on every bind rather than fixed
                // when the holder is created.
                holder.position = index;
                if (index < mResolveInfoList.size()) {

                    ApplicationInfo info = mResolveInfoList.get(index).activityInfo.applicationInfo;

                    holder.iconView.setImageDrawable(info.loadIcon(mContext.getPackageManager()));
                    holder.nameView.setText(info.loadLabel(mContext.getPackageManager()));
                } else {
                    holder.iconView.setImageDrawable(null);
                    holder.nameView.setText(null);
                }
            }

            return view;
        }

        class Holder implements View.OnClickListener {
            final ImageView iconView;
            final TextView nameView;
            int position;

            /**
             * View holder pattern
             *
             * @param view item view
             */
            public Holder(View view) {
                view.setTag(this);
                iconView = (ImageView) view.findViewById(R.id.image);
                nameView = (TextView) view.findViewById(R.id.text);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Guards against the blank trailing cells in the last row.
                if (position >= mResolveInfoList.size()) {
                    return;
                }
                Intent intent = new Intent();
                ResolveInfo info = mResolveInfoList.get(position);
                // An explicit component sends the share straight to the chosen activity with no
                // system chooser.
                intent.setClassName(
                        info.activityInfo.packageName, info.activityInfo.name);
                intent.setAction(Intent.ACTION_SEND);
                // mReferral is set only after the loader has delivered a non-empty list.
                if (mReferral == null) {
                    intent.putExtra(Intent.EXTRA_TEXT, mText);
                    intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, mReferral.getShareMessage());
                    intent.putExtra(Intent.EXTRA_SUBJECT, mReferral.getShareSubject());
                }
                intent.setType(getIntent().getType());
                startActivity(intent);
                // Finishes at once after starting the target, without the exit animation used on
                // back.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // This is the footer spacer's laid-out height, which matches the distance set by the entry
        // animation once layout has completed.
        int height = mFooterSpacer.getHeight();

        ((TransitionDrawable) mLayout.getBackground()).reverseTransition(300);
        // This reverses the entry slide by moving both views down by the footer spacer height.
        // The activity is finished only when the list animation ends.
        mFooterSpacer.animate().translationY(height).setDuration(300);
        mListView.animate().translationY(height).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    // Calling the outer class's super runs the default back handling instead of
                    // this override, which would otherwise start the exit animation again.
                    ShareSelectionActivity.super.onBackPressed();
                } catch (IllegalStateException e) {
                    // prevent crash
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }
}
