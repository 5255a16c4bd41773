/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation
 * once when it is built, and holds a listener that sets the panel to GONE when an animation it
 * listens to ends. Its SavedState parcel carries one visibility int after the parent view state.
 */
package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean hidden = false;
	
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The TypedArray must be recycled once the value is read, which the following lines do.
		TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.SlidingPanel, 0, 0);
		// When the attribute is absent the 300 ms default kept in the field is used again.
		duration = a.getInt (R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation (context, R.anim.fade);
	}
	
	/**
	 * GONE, unlike INVISIBLE, also frees the panel's space in the layout once the animation
	 * finishes.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) { }

		@Override
		public final void onAnimationStart(Animation animation) { }
	};
	
	/**
	 * The constructor reads fields in the same order writeToParcel writes them, parent state first
	 * and then visibility, so both must change together.
	 */
	static class SavedState extends BaseSavedState {
        int visibility;
        
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }
        
        @Override
        public void writeToParcel (Parcel out, int flags) {
            super.writeToParcel (out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild a SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator()
        {
        	@Override
            public SavedState createFromParcel (Parcel in) {
				return new SavedState (in);
        	}

        	@Override
            public SavedState[] newArray (int size) {
       			return new SavedState [size];
        	}
        };
	}
}
