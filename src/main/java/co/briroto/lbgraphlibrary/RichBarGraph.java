/*
 * Draws a bar chart in which each RichBar becomes one column filled with a horizontal gradient,
 * plus an optional second gradient segment stacked on top when the bar has a second point. Bars
 * are collected through addRichBar and cleared through resetData; onDraw hands the view canvas to
 * drawGraph. drawGraph paints everything into a fresh off-screen bitmap in a fixed order:
 * horizontal grid lines, left labels and unit, right scale, vertical lines, X labels, bars, then
 * border. It then copies that bitmap onto the view canvas. Padding, grids, paint and the getPerY
 * and getStringSize helpers come from LineBarGraph, and getBarRegion splits the plot width evenly
 * between bars.
 */
package co.briroto.lbgraphlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

import java.util.ArrayList;

public class RichBarGraph extends LineBarGraph {

	/**
	 * Bars are kept in insertion order. The index of a bar sets its column, and the list size sets
	 * the column width in getBarRegion.
	 */
	private ArrayList<RichBar> mArrayRichBar = new ArrayList<RichBar>();

	/**
	 * constructer.
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            Attributes
	 * @param defStyle
	 *            DefaultView Style
	 */
	public RichBarGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * constructer.
	 * 
	 * @param context
	 *            Context
	 */
	public RichBarGraph(Context context) {
		// Chains through the two-argument constructor with null attributes and ends at the
		// three-argument one with style 0.
		this(context, null);
	}

	/**
	 * constructer.
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            Attributes
	 */
	public RichBarGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * データリセット.
	 * 
	 * @param none
	 * 
	 * @return none
	 */
	@Override
	public void resetData() {
		super.resetData();
		// The base data is reset first, then the bars are dropped. With an empty list, drawGraph
		// stops right after painting the background.
		mArrayRichBar.clear();
	}

	/**
	 * add data each.
	 * 
	 * @param rb
	 *            SingleBar data
	 */
	public void addRichBar(RichBar rb) {
		mArrayRichBar.add(rb);
	}

	/**
	 * add data all.
	 * 
	 * @param array
	 *            SignleBars data
	 */
	public void addRichBar(ArrayList<RichBar> array) {
		// Appends rather than replaces; call resetData first to show only the new set.
		mArrayRichBar.addAll(array);
	}

	@Override
	public void onDraw(Canvas canvas) {

		drawGraph(canvas);

	}

	public void drawGraph(Canvas canvas) {

		// A new bitmap is made on every draw at the view's current size. Bitmap.createBitmap
		// throws if the width or height is zero.
		mCanvasImage = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mCanvasImage);

		// Background color
		mCanvas.drawColor(mBackgroundColor);

		resetPaint(mPaint);

		// With no bars the method returns before the final drawBitmap, so nothing from the bitmap,
		// not even the background, reaches the view canvas.
		if (mArrayRichBar.size() == 0)
			return;

		float _height = getHeight() - mPaddingBottom - mPaddingTop;
		float _width = getWidth() - mPaddingLeft - mPaddingRight;
		// left/top/right/bottom
		float x0 = mPaddingLeft;
		float y0 = mPaddingTop;
		float x1 = getWidth() - mPaddingRight;
		float y1 = getHeight() - mPaddingBottom;
		// Column width for every bar. It divides by the bar count, which the check above keeps
		// nonzero.
		float region = getBarRegion();

		// With both borders, draw grid line at left side grid between ends.
		if (mLeftGrid.getGridNum() > 2) {
			// Example: 5 grid marks over a height of 400 give a step of 100 and lines at y0+100,
			// 200 and 300. The two ends are skipped because the border covers them.
			float one_len = _height / (float) (mLeftGrid.getGridNum() - 1);
			for (int i = 1; i < mLeftGrid.getGridNum() - 1; i++) {
				float y = y0 + (i * one_len);

				// Grid line
				setPaintGridLine(mPaint);
				mCanvas.drawLine(x0, y, x1, y, mPaint);

			}
		}

		resetPaint(mPaint);

		// The label size starts at mMaxTextSize and shrinks to the smallest size that fits the
		// left labels, the right labels and the left unit. Each must fit the side padding minus 5
		// px per side and one grid step in height, so both scales share one size.
		float on_text_size = mMaxTextSize;
		float off_text_space = 5.0f;
		mPaint.setTextSize(on_text_size);

		float textsize;

		// 左右のYのSize合わせ
		if (mLeftGrid.getGridNum() - 1 > 0) {
			textsize = getStringSize(mPaddingLeft - (off_text_space * 2f),
					_height / (mLeftGrid.getGridNum() - 1), mPaint,
					mLeftGrid.getGridNameAll());

			resetPaint(mPaint);
			if (textsize < on_text_size)
				on_text_size = textsize;
			mPaint.setTextSize(on_text_size);
			
			if (mUseRightGrid) {
				if (mRightGrid.getGridNum() - 1 > 0) {
					textsize = getStringSize(
							mPaddingRight - (off_text_space * 2f), _height
									/ (mRightGrid.getGridNum() - 1), mPaint,
							mRightGrid.getGridNameAll());
					if (textsize < on_text_size)
						on_text_size = textsize;
					mPaint.setTextSize(on_text_size);
				}
			}
			if (!mLeftGrid.getUnit().equals("")) {
				String unit = mLeftGrid.getUnit();
				textsize = getStringSize(mPaddingLeft - (off_text_space * 2f),
						_height / (mLeftGrid.getGridNum() - 1), mPaint, unit);
				// Only the variable shrinks here; the size is applied to the paint when the left
				// labels are drawn.
				if (textsize < on_text_size)
					on_text_size = textsize;
			}
		}

		// Left grid name
		if (mLeftGrid.getGridNum() - 1 > 0) {
			resetPaint(mPaint);
			mPaint.setTextSize(on_text_size);
			mPaint.setColor(mLeftGrid.getLabelColor());
			mPaint.setTextAlign(Paint.Align.RIGHT);
			// Ascent is negative, so subtracting half of ascent plus descent centres the text on
			// y1. Example: ascent -20 and descent 5 give base_y = y1 + 7.5.
			float base_y = y1
					- ((mPaint.getFontMetrics().ascent + mPaint
							.getFontMetrics().descent) / 2);

			// Left grid name
			for (int i = 0; i <= mLeftGrid.getGridNum() - 1; i++) {
				// Label i is raised by i grid steps, so label 0 sits at the bottom edge and the
				// last one at the top. Text is right-aligned, ending 5 px left of the plot.
				mCanvas.drawText(
						mLeftGrid.getGridName(i),
						mPaddingLeft - off_text_space,
						base_y- i
								* (_height / ((float) mLeftGrid.getGridNum() - 1)),
						mPaint);
			}
			// Unit mark(left)...
			if (!mLeftGrid.getUnit().equals("")) {
				String unit = mLeftGrid.getUnit();
				Rect r = new Rect();
				// Only the first character is measured for its height; the non-empty check above
				// makes index 0 to 1 valid.
				mPaint.getTextBounds(unit, 0, 1, r);

				// Step times (count - 1) equals _height, so the unit sits one character height
				// plus 5 px above the top label.
				float base_y_unit = base_y
						- (_height / ((float) mLeftGrid.getGridNum() - 1) * ((float) mLeftGrid
								.getGridNum() - 1)) - (float) r.height()
						- off_text_space;
				mCanvas.drawText(unit, mPaddingLeft - off_text_space,
						base_y_unit, mPaint);

			}

		}

		// Draw right side scale.
		if (mUseRightGrid) {
			// Grid line
			if (mUseRightGridLine) {
				// With both borders, draw grid line at right side grid between
				// ends.
				if (mRightGrid.getGridNum() > 2) {
					// These lines use the right grid's own colour at stroke 1. The paint is reset
					// on each pass.
					float one_len = _height
							/ (float) (mRightGrid.getGridNum() - 1);
					for (int i = 1; i < mRightGrid.getGridNum() - 1; i++) {
						float y = y0 + (i * one_len);

						// Grid line
						resetPaint(mPaint);
						mPaint.setStrokeWidth(1f);
						mPaint.setColor(mRightGrid.getLineColor());
						mCanvas.drawLine(x0, y, x1, y, mPaint);
					}
				}
			}
			// Right Grid name
			if (mRightGrid.getGridNum() - 1 > 0) {

				resetPaint(mPaint);
				mPaint.setTextSize(on_text_size);
				mPaint.setColor(mRightGrid.getLabelColor());
				mPaint.setTextAlign(Paint.Align.LEFT);
				float base_y = y1
						- ((mPaint.getFontMetrics().ascent + mPaint
								.getFontMetrics().descent) / 2);

				// Right labels are left-aligned, starting 5 px right of the plot, at the same
				// heights as the left ones.
				for (int i = 0; i <= mRightGrid.getGridNum() - 1; i++) {
					mCanvas.drawText(mRightGrid.getGridName(i), getWidth()
							- mPaddingRight + off_text_space,
							base_y- i
									* (_height / ((float) mRightGrid.getGridNum() - 1)),
							mPaint);
				}
				// Unit mark(right)...
				if (!mRightGrid.getUnit().equals("")) {
					String unit = mRightGrid.getUnit();
					Rect r = new Rect();
					mPaint.getTextBounds(unit, 0, 1, r);

					float base_y_unit = base_y
							- (_height / ((float) mRightGrid.getGridNum() - 1) * ((float) mRightGrid
									.getGridNum() - 1)) - (float) r.height()
							- off_text_space;
					mCanvas.drawText(unit, getWidth() - mPaddingRight
							+ off_text_space, base_y_unit, mPaint);

				}
			}
		}

		// Grid line
		if (mArrayRichBar.size() >= 2) {
			if (mUseXGridLine) {
				// Draw vertical grid lines between bars.
				setPaintGridLine(mPaint);

					// The loop bound is mCount from the base class, not the bar count. Each line
					// sits on a column boundary shifted left by half of mGridXWidth. Example:
					// region 100, x0 50 and mGridXWidth 4 put the first line at 148.
					for (int i = 0; i < mCount - 1; i++) {

						float tx = (float) (i + 1) * region + x0 - mGridXWidth / 2f;
						mCanvas.drawLine(tx, y0, tx, y1, mPaint);
					}
			}
		}

		// X Grid Name

		if (mXGrid.getGridNameAll().size() > 0) {
			resetPaint(mPaint);

			float X_text_size = mMaxTextSize;
			mPaint.setTextSize(X_text_size);
			// Each X label may use the plot width divided by the label count, and the bottom
			// padding minus 10 px in height.
			textsize = getStringSize((_width) / (mXGrid.getGridNameAll().size()),
					mPaddingBottom - (off_text_space * 2f), mPaint,
					mXGrid.getGridNameAll());

			if (textsize < X_text_size)
				mPaint.setTextSize(textsize);

			mPaint.setColor(mXGrid.getLabelColor());
			mPaint.setTextAlign(Paint.Align.CENTER);

			float fontHeight = (mPaint.getFontMetrics().descent)
					- mPaint.getFontMetrics().ascent;
			// The baseline is one font height below the bottom edge of the plot; 5 px more is
			// added when drawing.
			float fontBaseY = (y1 + fontHeight);
			for (int i = 0; i < mXGrid.getGridNameAll().size(); i++) {
				String str = "";
				str = getXGridString(i);

				// Label i is centred in column i at i*region + x0 + region/2, so labels line up
				// with bars by index.
				mCanvas.drawText(str, (i) * region + x0 + region * 0.5f,
						fontBaseY + off_text_space, mPaint);
			}
			if (!mXGrid.getUnit().equals("")) {
				String unit = mXGrid.getUnit();
				Rect r = new Rect();
				mPaint.getTextBounds(unit, 0, 1, r);

				// The unit is centred on the right edge just under the plot, using the first
				// character's height as an offset.
				mCanvas.drawText(unit, x1, y1 - fontHeight + 10f + r.height() , mPaint);
			}

		}

		RichBar rb; 
		
		for (int i = 0; i < mArrayRichBar.size(); i++) {

			rb = mArrayRichBar.get(i);

			float vhalfmax, vhalfmin;

			// USE_GRID_LEFT selects the left scale; any other value selects the right one.
			if (rb.getUseYGrid() == USE_GRID_LEFT) {
				// Bar heights are scaled against the chosen grid's min and max.
				vhalfmax = mLeftGrid.getMax();
				vhalfmin = mLeftGrid.getMin();
			} else {
				vhalfmax = mRightGrid.getMax();
				vhalfmin = mRightGrid.getMin();
			}

			resetPaint(mPaint);
			// Side margin inside a column. Example: region 100 and bar width 0.6 give space 20,
			// bar length 60 and x = i*100 + x0 + 20.
			float space = (region - (region * rb.getBarWidth())) / 2f;
			// Only the first point's Y sets the main bar. Every bar needs at least one point, or
			// get(0) throws.
			float value = rb.getPoint().get(0).getY();
			float h = getPerY(vhalfmin, vhalfmax, value);

			float x = (float) (i) * region + x0 + space;
			// h is used as a fraction of the plot height: h = 0.25 with _height 400 puts the bar
			// top 100 px above the bottom edge.
			float y = y1 - (h * _height);
			float length = (region - space) - space;

			int color1, color2;

			color1 = rb.getColor();
			color2 = rb.getColor2();
			// The gradient runs left to right from color to color2 across the bar. CLAMP holds the
			// end colours outside that span.
			Shader shader = new LinearGradient(x, y, x + length + 1, y, color1,
					color2, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
			mCanvas.drawRect(x, y, x + length, y1, mPaint);

			// 複数点対応は2colusしかだめ

			if (rb.getPoint().size() >= 2) {

				resetPaint(mPaint);

				// The second segment sits on top of the first bar.
				float bottom = y;

				// The second point is placed on the same scale from the bottom edge, not added to
				// the first. The segment spans from the first bar's top up to this point's height.
				value = rb.getPoint().get(1).getY();

				h = getPerY(vhalfmin, vhalfmax, value);

				x = (float) (i) * region + x0 + space;
				y = y1 - (h * _height);
				length = (region - space) - space;

				// The stacked segment has its own gradient pair.
				color1 = rb.getColorEx1();
				color2 = rb.getColorEx2();

				shader = new LinearGradient(x, y, x + length, y, color1,
						color2, Shader.TileMode.CLAMP);

				mPaint.setShader(shader);

				mCanvas.drawRect(x, y, x + length, bottom, mPaint);

			}

		}

		// Draw border.
		resetPaint(mPaint);
		// The border is drawn last at 3 px, so it lies over the bar ends and the grid ends.
		mPaint.setStrokeWidth(3f);
		mPaint.setColor(Color.BLACK);
		// left
		mCanvas.drawLine(x0, y0, x0, y1, mPaint);
		// bottom
		mCanvas.drawLine(x0, y1, x1, y1, mPaint);
		// right
		mCanvas.drawLine(x1, y1, x1, y0, mPaint);
		// top
		mCanvas.drawLine(x1, y0, x0, y0, mPaint);

		// Draw on canvas.
		canvas.drawBitmap(mCanvasImage, 0f, 0f, null);

	}

	/**
	 * get region.
	 * 
	 * @param none
	 * 
	 * @return region.
	 */
	@Override
	public float getBarRegion() {
		// Plot width from the base class's left and right edges is split evenly by the bar count.
		// With no bars this float division gives Infinity or NaN rather than throwing.
		float x0 = getX0();
		float x1 = getX1();
		float width = x1 - x0;

		return (width / (float) mArrayRichBar.size());
	}

}
