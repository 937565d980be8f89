/*
 * Draws the open-tab count over the button image in white 12dp text, centred slightly right of the
 * middle. setTabsNumber stores a new count and requests a redraw.
 */
package net.cyvolor.iam.handset;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TabsSwitcherButtonView extends ImageView {

	private int tabsNumber = 1;
	private Paint paint;
	private float textSize;

	public TabsSwitcherButtonView(Context context) {
		this(context, null);
	}

	public TabsSwitcherButtonView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TabsSwitcherButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		paint = new Paint();
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.WHITE);
		float scale = context.getResources().getDisplayMetrics().density;
		// Density converts 12dp to pixels, so at density 2.0 the text is 24px.
		textSize = 12 * scale;
		paint.setTextSize(textSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The x position is shifted right by a fifth of the text size (4.8px at 24px), and the
		// baseline sits at 11/20 of the height. Integer division drops any fraction of that height
		// value.
		canvas.drawText(Integer.toString(tabsNumber), getWidth()/2 + textSize/5, getHeight()*11/20, paint);
	}

	public void setTabsNumber(int tabsNumber) {
		this.tabsNumber = tabsNumber;
		// invalidate() schedules onDraw, so the new count appears on the next frame.
		invalidate();
	}
}
