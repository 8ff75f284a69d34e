/*
 * Shows a clickable token counter overlay on an activity and keeps its images, text and animations
 * in step with the paid and gifted token counts it is given. The constructor builds the view and
 * plays the out-of-tokens animation when both counts are zero. The setters post their work to the
 * view's queue and compare the new count with the stored one to choose between a blink, a state
 * change or a rebuild of the view. While unlocked, both setters ignore updates and the counter
 * shows a fixed unlocked image.
 */
package com.evsavio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mspacemedia.asteroid2012.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TokenCounter {

	private int mTokenCount;
	private int mGiftedTokenCount;
	private Activity mActivity;
	private RelativeLayout mWrapperLayout;
	private View mTokenView;
	/**
	 * Null margins make addTokenView anchor the view to the parent's right or top edge instead of
	 * offsetting it.
	 */
	private Integer mLeftMargin;
	private Integer mTopMargin;
	/**
	 * Read by both setters before they post work, so updates are dropped while it is true.
	 */
	private boolean mIsUnlocked;
	
	public TokenCounter(Activity activity, Integer left, Integer top, int giftedTokenCount, int tokenCount) {
		mActivity = activity;
		mLeftMargin = left;
		mTopMargin = top;
		mTokenCount = tokenCount;
		mGiftedTokenCount = giftedTokenCount;
		addTokenView();
		animate();
	}
	
	public void setTokenCount(int count) {
		if (!mIsUnlocked) {
			// The comparisons below read the old mTokenCount, which is only overwritten at the end
			// of this run.
			mTokenView.post(new Runnable() {
				public void run() {
					// A drop that stays above zero only blinks the new number, e.g. 5 to 3. A drop
					// to zero stores the count first so animate sees it and, if no gifts remain,
					// starts the out-of-tokens animation.
					if ((mTokenCount > count) && count > 0)
						decrementCount(R.id.pcTokenCountText, count);
					else if (count == 0) {
						mTokenCount = count;
						animate();
					} else if (mTokenCount == 0 && count > 0) {
						// Coming back from zero: stop the out-of-tokens animation started by
						// animate, restore the normal container and undo its red text.
						AnimationDrawable animation = (AnimationDrawable) getContainer().getBackground();
						if (animation != null) {
							animation.stop();
							getContainer().setImageResource(R.drawable.pc_tokens_container);
						}
						getTokenCountText().setTextColor(Color.WHITE);
					}
					// Any rise with no gifts, including one from zero, plays the tokens-added
					// animation, restarting it if it is still running.
					if (count > mTokenCount && mGiftedTokenCount == 0) {
						getContainer().setImageResource(R.drawable.pc_transparent_container);
						getContainer().setBackgroundResource(R.drawable.pc_tokens_added_animation);
						AnimationDrawable animation = (AnimationDrawable) getContainer().getBackground();
						if (animation.isRunning())
							animation.stop();
						animation.start();
					}
					mTokenCount = count;
					// Rewrites the text through the formatter, so the two-digit padding also
					// covers a value decrementCount just set.
					setTokenText();
				}
			});
		}
	}
	
	public void setGiftedTokenCount(int count) {
		if (!mIsUnlocked) {
			getTokenView().post(new Runnable() {
				public void run() {
					// Going from some gifts to none, or gaining gifts, switches between the two
					// layouts, so the view is inflated again, and the rebuilt view shows whether
					// the player is now out of tokens. Any other drop only blinks the new number.
					if ((mGiftedTokenCount > 0) && (count == 0) || 
							mGiftedTokenCount < count) {
						mGiftedTokenCount = count;
						addTokenView();
						animate();
					} else if (mGiftedTokenCount > count) {
						decrementCount(R.id.pcGiftedTokenCountText, count);
						mGiftedTokenCount = count;
					}
				}
			});
		}
	}
	
	/**
	 * Does nothing while any paid or gifted token remains; otherwise shows a transparent image
	 * over the out-of-tokens background animation, with red text.
	 */
	public void animate() {
		if (outOfTokens()) {
			getTokenView().post(new Runnable() {
				public void run() {
					getContainer().setImageResource(R.drawable.pc_transparent_container);
					getTokenCountText().setTextColor(Color.RED);
					getContainer().setBackgroundResource(R.drawable.pc_out_of_tokens_animation);
					AnimationDrawable animation = (AnimationDrawable) getContainer().getBackground();
					animation.start();					
				}
			});
		}
	}
	
	/**
	 * Empties the wrapper layout but leaves the wrapper itself attached to the activity.
	 */
	public void removeFromView() {
		mWrapperLayout.removeAllViews();
	}
	
	public void setIsUnlocked(boolean isUnlocked) { 
		// Only the first switch to unlocked changes the view; switching back to false just stores
		// the flag, and the setters then accept updates again.
		if (isUnlocked && !mIsUnlocked) {
			mWrapperLayout.post(new Runnable() {
				public void run() {
					AnimationDrawable animation = (AnimationDrawable) getContainer().getBackground();
					if (animation != null && animation.isRunning())
						animation.stop();
					getContainer().setImageResource(R.drawable.pc_unlocked_game);
					getContainer().setBackgroundResource(0); // 0 means no background
					getTokenCountText().setVisibility(View.INVISIBLE);
					// The gifted text exists only in the gifted layout, so it is looked up before
					// hiding it.
					if (getTokenView().findViewById(R.id.pcGiftedTokenCountText) != null) {
						TextView giftedText = (TextView) getTokenView().findViewById(R.id.pcGiftedTokenCountText);
						giftedText.setVisibility(View.INVISIBLE);
					}
					// Clearing the listener stops taps from calling EvsaVio.purchaseTokens.
					mTokenView.setOnClickListener(null);
				}
			});
		}
		mIsUnlocked = isUnlocked;
	}

	private View getTokenView() {
		return mTokenView;
	}
	
	private ImageView getContainer() {
		return (ImageView) getTokenView().findViewById(R.id.pcTokenContainer);
	}
	
	private TextView getTokenCountText() {		
		return (TextView) getTokenView().findViewById(R.id.pcTokenCountText);
	}

	/**
	 * Called on construction and whenever the layout must switch between gifted and plain: each
	 * call empties the previous wrapper, inflates the layout matching the gift count and attaches
	 * a new wrapper to the activity's content.
	 */
	private void addTokenView() {
		if (mWrapperLayout != null)
			mWrapperLayout.removeAllViews();
		
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTokenView = layoutInflater.inflate(
				(mGiftedTokenCount > 0 ? R.layout.pc_gifted_token_counter : R.layout.pc_token_counter),
				null
			);

		// The plain layout with tokens left gets the normal container image; other cases keep the
		// layout's own.
		if (mGiftedTokenCount < 1 && mTokenCount > 0)
			getContainer().setImageResource(R.drawable.pc_tokens_container);
		
		mTokenView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EvsaVio.purchaseTokens(v.getContext());
			}
		});
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT
			);

		// For example, left 20 with top null places the view 20 pixels from the left edge, aligned
		// to the top.
		if (mLeftMargin == null)
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else
			params.leftMargin = mLeftMargin;

		if (mTopMargin == null)
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else
			params.topMargin = mTopMargin;

		mWrapperLayout = new RelativeLayout(mActivity);
		mActivity.addContentView(
				mWrapperLayout,
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
					)
			);

		mWrapperLayout.addView(mTokenView, params);
		setTokenText();
	}
	
	private boolean outOfTokens() {
		// Gifted and paid tokens count together; e.g. 0 paid with 2 gifted is not out of tokens.
		return mGiftedTokenCount + mTokenCount == 0;
	}
	
	/**
	 * Sets the given text view to the new count unformatted and blinks it; callers store the count
	 * themselves.
	 */
	private void decrementCount(int textId, int resultingCount) {
		TextView text = (TextView) getTokenView().findViewById(textId);
		text.setText(Integer.toString(resultingCount));
		Animation blinkAnimation = AnimationUtils.loadAnimation(
			getTokenView().getContext(),
			R.anim.pc_decrement_tokens
		);
		text.startAnimation(blinkAnimation);
	}


	private void setTokenText() {
		// The pattern groups by threes and pads to two digits: 5 shows as 05 and 1234 as 1,234,
		// with the locale's separator.
		NumberFormat formatter = new DecimalFormat("###,###,#00");
		getTokenCountText().setText(formatter.format(mTokenCount));
		// The gifted text view exists only in the gifted layout, which addTokenView inflates when
		// this count is above zero.
		if (mGiftedTokenCount > 0) {
			TextView giftedTokenText = (TextView) getTokenView().findViewById(R.id.pcGiftedTokenCountText);
			giftedTokenText.setText(Integer.toString(mGiftedTokenCount));
		}
	}
}
