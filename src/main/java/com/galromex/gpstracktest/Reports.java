/*
 * Lists the user's recorded delays below a summary of short and long delay counts, and lets a
 * delay be deleted by swiping its row past a quarter of its width or by holding it for
 * LONG_PRESS_TIME ms. Both gestures end in animateRemoval, which asks for confirmation in a
 * dialog. mTouchListener and animateRemoval share the mItemPressed and mSwiping flags, and the
 * list stays disabled during a swipe animation until snap-back or animateRemoval enables it again.
 * A confirmed deletion marks the delay deleted in GlobalData, adjusts the counters, saves, uploads
 * and rebuilds the list through fillData.
 */
package com.galromex.gpstracktest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Reports extends BaseActivity {											
    /**
     * Milliseconds a finger must stay down before the delete dialog opens; any move, lift or
     * cancel removes the pending callback.
     */
    public static int LONG_PRESS_TIME = 500;
	/**
	 * Length in ms of a full swipe animation, shortened by the fraction of the distance already
	 * covered.
	 */
	private static final int SWIPE_DURATION = 250;

	ListView mListView;
	
	boolean mItemPressed = false;
	boolean mSwiping = false;	
	final Handler _handler = new Handler();
	/**
	 * Posted on ACTION_DOWN; it acts on the touchingView recorded at that moment.
	 */
	Runnable _longPressed = new Runnable() { @Override public void run() {
		if(touchingView != null) {
			animateRemoval(touchingView);
		}
	}};	
	View touchingView;
	
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		// -1 means not read yet; the scaled touch slop is read on the first touch and reused
		// afterwards.
		private int mSwipeSlop = -1;
		
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			if (mSwipeSlop < 0) {
				mSwipeSlop = ViewConfiguration.get(Reports.this)
						.getScaledTouchSlop();
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (mItemPressed) {
					// Multi-item swipes not handled
					return false;
				}
				mItemPressed = true;
				mDownX = event.getX();

				_handler.postDelayed(_longPressed, LONG_PRESS_TIME);
				touchingView = v;
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				_handler.removeCallbacks(_longPressed);
				mSwiping = false;
				v.setAlpha(1);
				v.setTranslationX(0);
				mItemPressed = false;
				break;
			}
			case MotionEvent.ACTION_UP: {

				_handler.removeCallbacks(_longPressed);
				if (mSwiping) {
					// The event x is relative to the translated row, so adding the translation
					// gives the position relative to the row's resting place.
					float x = event.getX() + v.getTranslationX();
					float deltaX = x - mDownX;
					float deltaXAbs = Math.abs(deltaX);
					float fractionCovered;
					float endX;
					float endAlpha;
					final boolean remove;
					// The quarter is integer division of the width. Example for a row 400 wide: a
					// drag of 150 exceeds 100, so fractionCovered is 0.375, the duration is 156 ms
					// and the row slides to ±400 with alpha 0. A drag of 60 gives fractionCovered
					// 0.85 and a 37 ms snap back to 0.
					if (deltaXAbs > v.getWidth() / 4) {
						// Greater than a quarter of the width - animate it out
						fractionCovered = deltaXAbs / v.getWidth();
						endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
						endAlpha = 0;
						remove = true;
					} else {
						// Not far enough - animate it back
						fractionCovered = 1 - (deltaXAbs / v.getWidth());
						endX = 0;
						endAlpha = 1;
						remove = false;
					}
					// Animate position and alpha of swiped item
					long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
					// Keeps other rows from starting touches mid-animation; it is re-enabled on
					// snap-back or in animateRemoval.
					mListView.setEnabled(false);
					v.animate().setDuration(duration).alpha(endAlpha)
							.translationX(endX)
							.withEndAction(new Runnable() {
								@Override
								public void run() {
									// The row is restored in place, so it stays visible whether or
									// not the deletion is then confirmed.
									v.setAlpha(1);
									v.setTranslationX(0);
									if (remove) {
										animateRemoval(v);
									} else {
										mSwiping = false;
										mListView.setEnabled(true);
									}
								}
							});
				}
				mItemPressed = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Any movement cancels the long-press deletion, even a move smaller than the slop.
				_handler.removeCallbacks(_longPressed);
				float x = event.getX() + v.getTranslationX();
				float deltaX = x - mDownX;
				float deltaXAbs = Math.abs(deltaX);
				if (!mSwiping) {
					if (deltaXAbs > mSwipeSlop) {
						mSwiping = true;
						// Once the horizontal drag passes the slop, this keeps the ListView from
						// taking the gesture over as a scroll.
						mListView.requestDisallowInterceptTouchEvent(true);
					}
				}
				if (mSwiping) {
					v.setTranslationX(x - mDownX);
					// Alpha fades linearly with distance; a drag of 100 on a 400-wide row gives
					// 0.75.
					v.setAlpha(1 - (deltaXAbs / v.getWidth()));
				}
				break;
			}
			default:
				return false;
			}
			return true;
		}

		// X of the ACTION_DOWN relative to the row, the origin for every later delta.
		float mDownX;
	};		
	
	@SuppressWarnings("deprecation")
	public String getDateCurrentTimeZone(long timestamp) {
		try{
		    Calendar calendar = Calendar.getInstance();
		    TimeZone tz = TimeZone.getDefault();
		    calendar.setTimeInMillis(timestamp * 1000);
		    calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
		    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
		    sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // the offset is already added above
		    return sdf.format(calendar.getTime());
		}catch (Exception e) {
			Log.e("getDateTimeZoneExc", e.getLocalizedMessage());
		}
		return "";
	}	
	
	void fillData() {
    	GlobalData obj = GlobalData.getInstance();

        List<Item> items = new ArrayList<Item>();
        items.add(new HeaderItem(getString(R.string.summary)));
		{
        	// The same string resource is filled with 15 and 30, the minute thresholds that the
        	// two counters use.
        	items.add(new SummaryItem(getString(R.string.over__min_delays, 15), ""+obj.shortDelaysNum, getResources().getColor(R.color.shortdelay)));
        	items.add(new SummaryItem(getString(R.string.over__min_delays, 30), ""+obj.longDelaysNum, getResources().getColor(R.color.longdelay)));
		}
        items.add(new HeaderItem(getString(R.string.details)));
    	int counter = 0;
    	for(int i = 0; i < obj.delays.size(); i++) {
    		LTDelay cdel = obj.delays.get(i);
    		// Soft-deleted delays are skipped, so counter numbers only the visible rows, starting
    		// at 1.
    		if(cdel.deleted > 0) continue;
    		counter++;
    		int col = getResources().getColor(R.color.shortdelay);
    		// Delays of 30 or more get the long-delay colour; all others get the short-delay
    		// colour.
    		if(cdel.delayValue >= 30) col = getResources().getColor(R.color.longdelay);
            items.add(new DetailsItem(counter, getDateCurrentTimeZone(cdel.timestamp), cdel.from + " -> " + cdel.to, cdel.delayValue, col, cdel));
    	}
    	
    	ReportsListArrayAdapter adapter = new ReportsListArrayAdapter(this, 0, items, mTouchListener);
    	mListView.setAdapter(adapter);
    	
    	// The add button is shown only while no delay rows are visible.
    	if(counter > 0) {
    		findViewById(R.id.addLateBtn).setVisibility(View.GONE);
    	} else {
    		findViewById(R.id.addLateBtn).setVisibility(View.VISIBLE);
    	}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        mListView = (ListView)findViewById(R.id.listView);

        fillData();
        
		findViewById(R.id.addLateBtn).setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View arg0) {
	        	Intent intent = new Intent(Reports.this, AddLate.class);
	        	startActivity(intent);
	        }
		});        
    }
	
     @Override
     public void onResume() { 
         super.onResume();
     }
     
     int deletingPos = -1;
     private void animateRemoval(final View viewToRemove) {
    	 // The position is captured now because the dialog callback runs later and reads the item
    	 // at that position.
    	 deletingPos = mListView.getPositionForView(viewToRemove);
    	 
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle(R.string.do_you_want_to_delete_the_delay);
    	    builder.setMessage(R.string.this_can_not_be_undone);
    	    builder.setCancelable(true);
    	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
    	    	LTDelay cdel = ((DetailsItem)mListView.getItemAtPosition(deletingPos)).del;
    	    	
    	    	GlobalData obj = GlobalData.getInstance();
    	    	cdel.deleted = 1;
    	    	obj.saveUser();
    	    	// A delay of 40 decrements both counters, a delay of 20 only the short one, and
    	    	// one under 15 neither.
    	    	if(cdel.delayValue >= 15) obj.shortDelaysNum--;
    	    	if(cdel.delayValue >= 30) obj.longDelaysNum--;
    	    	obj.deletedDelaysNum++;
    	    	obj.uploadPendingDelays();
    	    	fillData();
    			
    	        dialog.dismiss();
    	    }});
    	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
    	        dialog.dismiss();
    	    }});
    	    AlertDialog dialog = builder.create();
    	    dialog.show();
	         
         // show does not block, so this runs at once and re-enables the list whether or not the
         // user answers.
         mSwiping = false;
         mListView.setEnabled(true);
     }
}
