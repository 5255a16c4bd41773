/*
 * Checkbox preference that, after the standard binding, lets its title wrap onto several lines
 * instead of keeping it on one.
 */
package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

   public CustomCheckboxPreference(Context context) {
      super(context);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defRes) {
      super(context, attrs, defStyle, defRes);
   }

   @Override
   public final void onBindViewHolder(PreferenceViewHolder holder) {
      super.onBindViewHolder(holder);
      TextView titleView = (TextView) holder.findViewById(android.R.id.title);
      // A layout without a view carrying the platform title id is left as bound.
      if (titleView != null) {
         titleView.setSingleLine(false);
      }
   }
}
