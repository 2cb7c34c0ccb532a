/*
 * Draws a scrolling line graph as an Android view from two cached bitmaps: one holds the
 * background, axis labels, border and zero line, and the other holds the series lines and is built
 * one step wider than the view. Callers set the grids and mode and add LineBar series. onDraw then
 * builds whichever bitmap is missing and copies a window of the line bitmap, shifted by the scroll
 * position, into the plot rectangle. startAnimation passes one step width to a LineGraphAnimation.
 * The zero line, and the point where each series changes color, come from the left grid's range.
 */
package co.briroto.lbgraphlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

public class LineAnimeGraph extends View {

	// グラフのモード
	public static final int MODE_1_MINUTE = 0;
	public static final int MODE_5_MINUTE = 1;
	public static final int MODE_10_MINUTE = 2;
	// 目盛線を使用する軸
	public static final int USE_GRID_LEFT = 0;
	/**
	 * onDraw treats only USE_GRID_LEFT specially: a series with any other grid value, this one
	 * included, is scaled by the right grid.
	 */
	public static final int USE_GRID_RIGHT = 1;

	// グラフデータ
	private ArrayList<LineBar> mGraphData = new ArrayList<LineBar>();
	// 背景色指定
	private int mBackgroundColor = 0;
	/**
	 * Pixel margins around the plot rectangle; drawFrame also uses the left and right ones as the
	 * width allowed for Y-axis labels.
	 */
	private int mPaddingRight;
	private int mPaddingLeft;
	private int mPaddingTop;
	private int mPaddingBottom;
	// グラフ描画領域
	private Rect mRectGraph = new Rect();
	// 再描画必要
	private boolean mReDraw = false;
	// 左目盛線
	private GridLine mLeftGrid = new GridLine();
	// 右目盛線
	private GridLine mRightGrid = new GridLine();
	private boolean mUseRightGridLine = false;
	// 横軸目盛線
	private GridLine mXGrid = new GridLine();
	// グラフモード
	private int mMode = MODE_1_MINUTE;

	/**
	 * resetPaint replaces this with a new anti-aliased Paint, so no setting carries over from one
	 * drawing step to the next.
	 */
	private Paint mPaint;
	/**
	 * Horizontal offset in pixels into the line bitmap: 0 keeps the newest point just past the
	 * right edge, and one step width brings it onto the right edge.
	 */
	private float mMovePos = 0;
	/**
	 * mBitmapFrame is rebuilt when null or after setMode; mBitmapGraph is rebuilt only when null,
	 * which resetData forces.
	 */
	private Bitmap mBitmapGraph, mBitmapFrame;

	// コンストラクタ
	public LineAnimeGraph(Context context) {
		this(context, null);
	}

	public LineAnimeGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The screen's density and height come from the context's resources, so any context works.
	 */
	public LineAnimeGraph(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on and attributes are read with no default style; each padding
		// falls back to 40 px.
		super(context, attrs, 0);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.LineAnimeGraph, 0, 0);
		mBackgroundColor = a.getColor(R.styleable.LineAnimeGraph_llineBackground,
				Color.WHITE);
		mPaddingRight = a.getDimensionPixelOffset(
				R.styleable.LineAnimeGraph_lpaddingRight, 40);
		mPaddingLeft = a.getDimensionPixelOffset(
				R.styleable.LineAnimeGraph_lpaddingLeft, 40);
		mPaddingTop = a.getDimensionPixelOffset(
				R.styleable.LineAnimeGraph_lpaddingTop, 40);
		mPaddingBottom = a.getDimensionPixelOffset(
				R.styleable.LineAnimeGraph_lpaddingBottom, 40);
		a.recycle();

		DisplayMetrics metrics = new DisplayMetrics();

		metrics.setTo(context.getResources().getDisplayMetrics());

		float density = metrics.density;
		int pixel = metrics.heightPixels;
		// Low-density, short screens get 10 extra px on each side for labels, e.g. density 1.0
		// with 1280 px height turns 40 into 50.
		if (density < 1.4 && pixel < 1300) {
			mPaddingRight += 10;
			mPaddingLeft += 10;
		}

	}

	public void resetData() {
		mGraphData.clear();
		// The next onDraw redraws every series; addData alone does not rebuild a bitmap that
		// already exists, so call this before adding fresh data.
		mBitmapGraph = null;
	}

	public void setMode(int mode) {
		mMode = mode;
		// Only the frame is redrawn on the next draw, while the step width used for x positions
		// changes at once.
		mReDraw = true;
	}

	public void addData(LineBar bar) {
		mGraphData.add(bar);
	}

	public void addLeftGrid(GridLine line) {
		mLeftGrid = line;
	}

	public void addRightGrid(GridLine line) {
		mRightGrid = line;
	}

	public void addXGrid(GridLine line) {
		mXGrid = line;
	}

	public void setPosition(float pos) {
		mMovePos = pos;
	}

	// 描画処理
	@Override
	public void onDraw(Canvas canvas) {
		// This must run before drawFrame, which lays out labels and borders from mRectGraph.
		mRectGraph.set(mPaddingLeft, mPaddingTop, getWidth() - mPaddingRight,
				getHeight() - mPaddingBottom);
		// Gap between adjacent points, e.g. a 950 px plot in 1-minute mode gives 950 / 19 = 50 px.
		float mPerWidth = (float) mRectGraph.width() / (getDevX() - 1);

		// 枠描画
		if (mReDraw || mBitmapFrame == null) {
			drawFrame();
			mReDraw = false;
		}
		// 折れ線グラフ描画
		if (mGraphData.size() == 0) {
			return;
		}
		if (mBitmapGraph == null) {
			// The extra step of width holds the newest point beyond the plot's right edge until
			// the scroll offset reveals it.
			mBitmapGraph = Bitmap.createBitmap(getWidth() + (int) mPerWidth,
					getHeight(), Bitmap.Config.ARGB_8888);

			for (LineBar line : mGraphData) {
				// 使用する目盛線の範囲
				float max;
				float min;
				if (line.getUseYGrid() == USE_GRID_LEFT) {
					max = mLeftGrid.getMax();
					min = mLeftGrid.getMin();
				} else {
					max = mRightGrid.getMax();
					min = mRightGrid.getMin();
				}
				// 色設定
				int color1 = line.getColor();
				int color2 = line.getColor2();
				// A second color of 0 means none was set, so below-zero parts reuse the main
				// color.
				if (color2 == 0) {
					color2 = color1;
				}

				Canvas c = new Canvas(mBitmapGraph);

				ArrayList<GraphPoint> point = line.getPoint();
				// A single point forms no segment.
				if (point.size() == 1) {
					continue;
				}

				float beforeX = 0;
				float beforeY = 0;
				// Up to devX + 1 points are drawn, newest first. With 30 points and devX 20, start
				// is 9: point 29 sits at right + step and point 9 at right - 19 steps, which is
				// the left edge.
				int start = point.size() - getDevX() - 1;
				if (start < 0) {
					start = 0;
				}
				for (int i = point.size() - 1; i >= start; i--) {
					float y = mRectGraph.bottom
							- getPerY(min, max, point.get(i).getY())
							* mRectGraph.height();
					float x = mRectGraph.right + mPerWidth - (point.size() - 1 - i)
							* mPerWidth;
					// The newest point only seeds the previous position; each later point draws a
					// segment back to it.
					if (i != point.size() - 1) {
						resetPaint();
						mPaint.setStrokeWidth(line.getStrokeWidth());
						mPaint.setStyle(Paint.Style.STROKE);
						// The segment runs from the older point (x, y) to the newer one (beforeX,
						// beforeY); if it crosses the zero line it is split at the crossing so
						// each side gets its own color.
						if (isCrossLine(beforeX, beforeY, x, y)) {
							// 交点取得
							Point crossP = getCrossedPoint(beforeX, beforeY, x,
									y);
							// A smaller y means the older point is higher on screen, above the
							// zero line, so its half gets color1.
							if (y < beforeY) {
								mPaint.setColor(color1);
								c.drawLine(x, y, crossP.x, crossP.y, mPaint);
								mPaint.setColor(color2);
								c.drawLine(crossP.x, crossP.y, beforeX,
										beforeY, mPaint);
							} else {
								mPaint.setColor(color2);
								c.drawLine(x, y, crossP.x, crossP.y, mPaint);
								mPaint.setColor(color1);
								c.drawLine(crossP.x, crossP.y, beforeX,
										beforeY, mPaint);
							}
						} else {
							// A segment that does not cross takes its color from the sign of the
							// older point's value.
							if (point.get(i).getY() >= 0) {
								mPaint.setColor(color1);
							} else {
								mPaint.setColor(color2);
							}
							c.drawLine(beforeX, beforeY, x, y, mPaint);
						}

					}
					beforeX = x;
					beforeY = y;

				}
			}
		}

		// The source and destination stretch 10 px above and below the plot so strokes at a
		// clamped top or bottom are not cut off.
		Rect srcRectGraph = new Rect(mRectGraph);
		srcRectGraph.left = (int) (mRectGraph.left + mMovePos);
		srcRectGraph.right = (int) (mRectGraph.right + mMovePos);
		srcRectGraph.top = mRectGraph.top - 10;
		srcRectGraph.bottom = mRectGraph.bottom + 10;
		
		Rect dstRectGraph = new Rect(mRectGraph);
		dstRectGraph.top = mRectGraph.top - 10;
		dstRectGraph.bottom = mRectGraph.bottom + 10;
		
		
		// The frame covers the whole view, and the line slice is drawn over it.
		canvas.drawBitmap(mBitmapFrame, 0, 0, null);
		canvas.drawBitmap(mBitmapGraph, srcRectGraph, dstRectGraph, null);
	}

	// 枠描画
	private void drawFrame() {
		mBitmapFrame = Bitmap.createBitmap(this.getWidth(), this.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmapFrame);
		canvas.drawColor(mBackgroundColor);
		// 目盛り文字を全表示する為に文字サイズを取得
		resetPaint();
		// Labels start at size 30 and shrink only if they do not fit.
		float mTextSize = 30;
		mPaint.setTextSize(mTextSize);
		mPaint.setTypeface(Typeface.DEFAULT);
		if (mLeftGrid.getGridNum() > 0) {
			// Each label may use its padding minus 5 px in width and one grid interval in height;
			// the right grid is measured only when a left grid exists, and the smaller size wins.
			mTextSize = getStringSize(
					mPaddingLeft - 5,
					mRectGraph.height() / (mLeftGrid.getGridNum() - 1), mPaint,
					mLeftGrid.getGridNameAll());
			if (mTextSize < 30) {
				mPaint.setTextSize(mTextSize);
			}
			if (mRightGrid.getGridNum() > 0) {
				float tsize = getStringSize(
						mPaddingRight - 5,
						mRectGraph.height() / (mRightGrid.getGridNum() - 1),
						mPaint, mRightGrid.getGridNameAll());
				if (tsize < mTextSize) {
					mTextSize = tsize;
				}
			}
		}

		// メモリの色
		resetPaint();
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(mLeftGrid.getLabelColor());
		mPaint.setTextAlign(Paint.Align.RIGHT);
		// ascent is negative, so half this sum moves each baseline down by about half the glyph
		// height, centring a label on its grid line.
		float mTextPos = (mPaint.getFontMetrics().ascent + mPaint
				.getFontMetrics().descent);
		// 左目盛り
		float mHeight = (float) mRectGraph.height()
				/ (mLeftGrid.getGridNum() - 1);
		// Label 0 sits on the bottom edge, and each following label is one interval higher.
		for (int i = 0; i < mLeftGrid.getGridNum(); i++) {
			String strNum = mLeftGrid.getGridName(i);
			canvas.drawText(strNum, mPaddingLeft - 5, mRectGraph.bottom
					- mTextPos / 2.0f - i * mHeight, mPaint);
		}
		// 単位
		if (!mLeftGrid.getUnit().equals("")) {
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mLeftGrid.getUnit(), mPaddingLeft - 5,
					mRectGraph.top + mTextPos * 1.5f, mPaint);
		}
		// 右目盛線があれば
		if (mRightGrid.getGridNum() > 0) {
			// 右目盛り
			mPaint.setTextAlign(Paint.Align.LEFT);
			float mHeightRight = (float) mRectGraph.height()
					/ (mRightGrid.getGridNum() - 1);
			for (int i = 0; i < mRightGrid.getGridNum(); i++) {
				String strNumR = mRightGrid.getGridName(i);
				canvas.drawText(strNumR, mRectGraph.right + 5, mRectGraph.bottom
						- mTextPos / 2.0f - i * mHeightRight, mPaint);
			}
			// 単位
			if (!mRightGrid.getUnit().equals("")) {
				mPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(mRightGrid.getUnit(), mRectGraph.right,
						mRectGraph.top + mTextPos * 1.5f, mPaint);
			}
		}

		// X軸目盛り
		if (mXGrid.getGridNum() > 0) {
			mPaint.setTextAlign(Paint.Align.CENTER);
			float mTextPos2 = mPaint.getFontMetrics().descent
					- mPaint.getFontMetrics().ascent;
			// X labels run leftward from the right edge, e.g. 5 labels over 400 px fall 100 px
			// apart starting at the right border.
			for (int i = 0; i < mXGrid.getGridNum(); i++) {
				String strNumX = mXGrid.getGridName(i);

				canvas.drawText(strNumX,
						mPaddingLeft
								+ mRectGraph.width()
								- (float) mRectGraph.width()
								/ (mXGrid.getGridNum() - 1) * i,
						mRectGraph.bottom + mTextPos2, mPaint);
			}
			// 単位
			if (!mXGrid.getUnit().equals("")) {
				canvas.drawText(mXGrid.getUnit(), mPaddingLeft
						+ mRectGraph.width() + mTextPos2, mRectGraph.bottom
						+ mTextPos2 * 1.5f, mPaint);
			}
		}
		// グラフ枠線
		resetPaint();
		mPaint.setColor(Color.BLACK);
		// The left, right and bottom borders are drawn and the top stays open; the zero line
		// follows.
		canvas.drawLine(mRectGraph.left, mRectGraph.top, mRectGraph.left,
				mRectGraph.bottom, mPaint);
		canvas.drawLine(mRectGraph.right, mRectGraph.top, mRectGraph.right,
				mRectGraph.bottom, mPaint);
		canvas.drawLine(mRectGraph.left, mRectGraph.bottom, mRectGraph.right,
				mRectGraph.bottom, mPaint);

		float mZeroY = getZeroLineY();
		canvas.drawLine(mRectGraph.left, mZeroY, mRectGraph.right, mZeroY,
				mPaint);

	}

	// 表示点数取得
	private int getDevX() {
		// Points across the plot: 20, 100 or 200; any unknown mode gets 200.
		int devX = 20;
		if (mMode == MODE_1_MINUTE) {
			devX = 20;
		} else if (mMode == MODE_5_MINUTE) {
			devX = 100;
		} else {
			devX = 200;
		}
		return devX;
	}

	/*
	 * 
	 * 
	 * 描画処理
	 * 
	 * 
	 */
	protected float getPerY(float base1, float base2, float mVal) {
		// Gives the value's fraction of the range, clamped to 0..1: with -50..50, 0 gives 0.5 and
		// 80 gives 1.
		float ret = (mVal - base1) / (base2 - base1);
		if (ret >= 1) {
			ret = 1;
		} else if (ret < 0) {
			ret = 0;
		}
		return ret;
	}

	// 0ラインY原点
	private float getZeroLineY() {
		// If 0 lies outside the left grid's range, the clamp puts the line on the bottom or top
		// edge.
		float mPer = getPerY(mLeftGrid.getMin(), mLeftGrid.getMax(), 0);
		return mRectGraph.bottom - mRectGraph.height() * mPer;
	}

	// 0ライン超えたかチェック
	private boolean isCrossLine(float startX, float startY, float endX,
			float endY) {
		boolean isCross;
		// A horizontal segment never counts as a crossing.
		if (startY == endY) {
			isCross = false;
		} else {

			// Coordinates are truncated to int here as in getCrossedPoint, so both methods agree
			// on which side each end lies.
			int aY = (int) startY;
			int aX = (int) startX;

			int bY = (int) endY;
			int bX = (int) endX;

			int midY = (int) getZeroLineY();
			// Ends on the same side of the zero line cannot cross.
			if ((aY >= midY && bY >= midY) || (aY < midY && bY < midY)) {

				return false;
			}

			// 線2次元版
			Point P1 = new Point(aX, aY);
			Point P2 = new Point(bX, bY);
			Point P3 = new Point(mRectGraph.left, midY);
			Point P4 = new Point(mRectGraph.right, midY);
			// Standard segment test: ta and tb check whether the zero line's ends lie on opposite
			// sides of the segment, and tc and td the reverse; a product of 0 (touching) counts as
			// a crossing.
			float ta = (P1.x - P2.x) * (P3.y - P1.y) + (P1.y - P2.y)
					* (P1.x - P3.x);
			float tb = (P1.x - P2.x) * (P4.y - P1.y) + (P1.y - P2.y)
					* (P1.x - P4.x);

			if (ta * tb > 0) {
				isCross = false;
			} else {
				float tc = (P3.x - P4.x) * (P1.y - P3.y) + (P3.y - P4.y)
						* (P3.x - P1.x);
				float td = (P3.x - P4.x) * (P2.y - P3.y) + (P3.y - P4.y)
						* (P3.x - P2.x);
				isCross = !(tc * td > 0);
			}
		}

		return isCross;
	}

	// 交点を取得
	private Point getCrossedPoint(float startX, float startY, float endX,
			float endY) {
		Point crossPoint = null;

		int aY = (int) startY;
		int aX = (int) startX;

		int bY = (int) endY;
		int bX = (int) endX;

		// 線2次元版
		Point P1 = new Point(aX, aY);
		Point P3 = new Point(bX, bY);
		int midY = (int) getZeroLineY();

		Point P2 = new Point(mRectGraph.left, midY);
		Point P4 = new Point(mRectGraph.right, midY);

		// P2 and P4 share midY, so the second product is 0 and s1 / (s1 + s2) reduces to (aY -
		// midY) / (aY - bY). For example, aY 100, bY 200 and midY 150 give 0.5, the segment's
		// midpoint.
		float s1 = (P4.x - P2.x) * (P1.y - P2.y) - (P4.y - P2.y)
				* (P1.x - P2.x) / 2;
		float s2 = (P4.x - P2.x) * (P2.y - P3.y) - (P4.y - P2.y)
				* (P2.x - P3.x) / 2;

		float rX = P1.x + (P3.x - P1.x) * s1 / (s1 + s2);
		float rY = P1.y + (P3.y - P1.y) * s1 / (s1 + s2);

		crossPoint = new Point((int) rX, (int) rY);

		return crossPoint;
	}

	// Paint設定
	private void resetPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	private float getStringSize(float paddingHor, float devHeight, Paint buffP,
			ArrayList<String> mList) {
		// Takes the smallest size any label needs, but never returns less than 20, even when a
		// label would fit only smaller; labels are not shrunk below this floor.
		float minSize = 20;
		float nowSize = buffP.getTextSize();
		for (int i = 0; i < mList.size(); i++) {
			float tempSize = getStringSize(paddingHor, devHeight, buffP,
					mList.get(i));
			if (tempSize < nowSize) {
				nowSize = tempSize;
			}
		}
		if (nowSize < minSize) {
			nowSize = minSize;
		}
		return nowSize;
	}

	private float getStringSize(float paddingHor, float devHeight, Paint buffP,
			String str) {
		float minSize = 20;
		// An empty label keeps the current size.
		if (!str.equals("")) {
			Paint mP = new Paint(buffP);
			float mWidth = mP.measureText(str);// 文字列幅を取得
			float mTxtSize = mP.getTextSize();
			Rect mRect = new Rect();
			// Height is measured from the first character only.
			mP.getTextBounds(str, 0, 1, mRect);
			float mHeight = mRect.height();
			// Shrinks one unit at a time until the height fits devHeight, then until the width
			// fits paddingHor; both loops stop at 20.
			while (devHeight < mHeight) {
				if (mTxtSize <= minSize) {
					mTxtSize = minSize;
					break;
				}
				mTxtSize -= 1;
				mP.setTextSize(mTxtSize);
				mRect = new Rect();
				mP.getTextBounds(str, 0, 1, mRect);
				mHeight = mRect.height();
			}

			while (paddingHor < mWidth) {
				if (mTxtSize <= minSize) {
					mTxtSize = minSize;
					break;
				}
				mTxtSize -= 1;
				mP.setTextSize(mTxtSize);
				mWidth = mP.measureText(str);
			}

			return mTxtSize;
		} else {
			return buffP.getTextSize();
		}
	}

	// AnimationStart
	public void startAnimation() {
		AccelerateDecelerateInterpolator interpolator =
				new AccelerateDecelerateInterpolator();

		// The step comes from mRectGraph, which stays empty until the first onDraw, so before that
		// the step is 0.
		LineGraphAnimation anime = new LineGraphAnimation(
				this, (float) mRectGraph.width()
						/ (getDevX() - 1));
		anime.setDuration(1200);
		anime.setInterpolator(interpolator);
		this.startAnimation(anime);
	}
}
