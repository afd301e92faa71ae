package smsr.com.sc.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import smsr.com.sc.R;

/**
 * A popup window next to an anchor view holding one row of action items, icon over title. It
 * opens below the anchor when it fits there, otherwise on the side with more room, and its arrow
 * points at the anchor. A tap on an item runs the item's listener and closes the popup.
 */
public class QuickAction {

	/**
	 * Animation styles: the popup grows from its left, right or centre; 4 picks one of these by
	 * where the anchor sits across the screen.
	 */
	private static final int ANIM_GROW_FROM_LEFT = 1;
	private static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_AUTO = 4;

	private final View anchor;
	private final PopupWindow window;
	private final View root;
	private final ViewGroup tracks;
	private final ImageView arrowUp;
	private final ImageView arrowDown;
	private final LayoutInflater inflater;
	private int animStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		Context context = anchor.getContext();
		inflater = LayoutInflater.from(context);
		root = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);

		window = new PopupWindow(context);
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		View view = inflater.inflate(R.layout.action_item, tracks, false);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.icon);
		((TextView) view.findViewById(R.id.title)).setText(item.title);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (item.listener != null)
					item.listener.onClick(v);
				window.dismiss();
			}
		});
		tracks.addView(view);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorLeft = location[0];
		int anchorTop = location[1];
		int anchorBottom = anchorTop + anchor.getHeight();
		int anchorCenter = anchorLeft + anchor.getWidth() / 2;

		DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		arrowDown.setVisibility(View.GONE);
		root.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();

		int roomBelow = screenHeight - anchorBottom;
		boolean above = roomBelow < height && anchorTop > roomBelow;

		int x = Math.max(0, Math.min(anchorCenter - width / 2, screenWidth - width));
		int y = above ? anchorTop - height : anchorBottom;

		ImageView arrow = above ? arrowDown : arrowUp;
		arrowUp.setVisibility(above ? View.GONE : View.VISIBLE);
		arrowDown.setVisibility(above ? View.VISIBLE : View.GONE);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		// Both arrows are the same size; only the up one was measured.
		params.leftMargin = anchorCenter - x - arrowUp.getMeasuredWidth() / 2;

		int side = animStyle;
		if (side == ANIM_AUTO)
			side = anchorCenter < screenWidth / 3 ? ANIM_GROW_FROM_LEFT
					: anchorCenter > screenWidth * 2 / 3 ? ANIM_GROW_FROM_RIGHT : 0;
		if (side == ANIM_GROW_FROM_LEFT)
			window.setAnimationStyle(above ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
		else if (side == ANIM_GROW_FROM_RIGHT)
			window.setAnimationStyle(above ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
		else
			window.setAnimationStyle(above ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);

		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
