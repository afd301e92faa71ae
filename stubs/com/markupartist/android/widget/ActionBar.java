/*
 * Stand-in for the android-actionbar widget library (com.markupartist.android.widget.ActionBar),
 * which no registry serves: a small working replacement with only the members the app calls.
 * Its views are built in code: an optional home button, a title and a row of action buttons;
 * a tap on a button performs its action.
 */
package com.markupartist.android.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import smsr.com.sc.R;

public class ActionBar extends LinearLayout {
	private final ImageButton mHomeButton;
	private final TextView mTitleView;
	private final LinearLayout mActions;

	/** Inflated from layouts (id actionbar). */
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mHomeButton = new ImageButton(context);
		mHomeButton.setVisibility(GONE);
		addView(mHomeButton);
		mTitleView = new TextView(context);
		addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mActions = new LinearLayout(context);
		addView(mActions);
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	/** Shows the home button, which performs the given action. */
	public void setHomeAction(Action action) {
		bind(mHomeButton, action);
		mHomeButton.setVisibility(VISIBLE);
	}

	/** Adds a button for the action at the end of the row. */
	public void addAction(Action action) {
		ImageButton button = new ImageButton(getContext());
		bind(button, action);
		mActions.addView(button);
	}

	private static void bind(ImageButton button, final Action action) {
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				action.performAction(v);
			}
		});
	}

	/** Something the action bar can do: an icon and what a tap does. */
	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	/** An action that starts its intent; tells the user when nothing can handle it. */
	public static class IntentAction implements Action {
		private final Context mContext;
		private final Intent mIntent;
		private final int mDrawable;

		public IntentAction(Context context, Intent intent, int drawable) {
			mContext = context;
			mIntent = intent;
			mDrawable = drawable;
		}

		public int getDrawable() {
			return mDrawable;
		}

		public void performAction(View view) {
			try {
				mContext.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, mContext.getText(R.string.actionbar_activity_not_found), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
