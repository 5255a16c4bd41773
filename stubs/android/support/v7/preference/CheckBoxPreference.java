/*
 * Stand-in for android.support.v7.preference.CheckBoxPreference (preference-v7, which no
 * registry here serves): the platform's CheckBoxPreference does the work, and its bound view is
 * handed to onBindViewHolder wrapped in a PreferenceViewHolder.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty, unlike the support library's version, which binds the checkbox. Here the platform's
     * onBindView has already done that.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
