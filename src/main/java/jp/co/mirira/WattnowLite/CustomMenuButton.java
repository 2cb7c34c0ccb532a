/*
 * Draws its own menu-button face instead of the normal Button text. Inside a 10% margin at the top
 * and bottom, a square icon fills the upper 70% of the height and a single-line title fills the
 * lower 30%. Both regions are recomputed from the current size on every draw, and the title font
 * is shrunk until it fits its region. The icon bitmap is decoded from a resource at construction
 * and again whenever setCenterImage is called.
 */
package jp.co.mirira.WattnowLite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class CustomMenuButton extends Button{
	
	// カスタム要素
	// 属性がない時の既定: "no title" と no_icon
	private String	mCenterText = "no title";
	private int		mCenterImageID = R.drawable.no_icon;

	// イメージ拡大縮小
	private Bitmap mBitmap = null;

	// ボタン描画用の領域
	private RectF mRectIcon = null;
	private RectF mRectTitle = null;
	
	// 文字描画用のペイト
	private Paint mPaintTitle = null;
	
	private final static int SELECTOR_PRESSED = Color.argb(255, 220, 220, 220);
	
	private static final float PADDING_WIDTH = 10;
	private static final float MIN_FONT_SIZE = 10;
	
	public CustomMenuButton(Context context) {
	    this(context, null);
	}
	
	public CustomMenuButton(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public CustomMenuButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, 0);
	    // Only the centerImage and centerText attributes are read. An empty title is replaced, so
	    // mCenterText is never empty, which getStringSize relies on when it measures the first
	    // character.
	    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomMenuButton);
	    final int n = ta.getIndexCount();
	    for(int i=0; i<n; ++i){
	        int attr = ta.getIndex(i);
	        switch(attr){
	        case R.styleable.CustomMenuButton_centerImage:
	        	mCenterImageID = ta.getResourceId(attr, R.drawable.no_icon);
	        	break;
	        case R.styleable.CustomMenuButton_centerText:
	        	mCenterText = ta.getString(attr);
	        	if(mCenterText.length() == 0){
	        		mCenterText = "no title";
	        	}
	            break;
	        }
	    }
	    ta.recycle();
	    // The bitmap is decoded once here rather than on each draw.
	    mBitmap = BitmapFactory.decodeResource(getResources(), mCenterImageID);
	    
	    // 文字描画設定
	    mPaintTitle = new Paint();
	    mPaintTitle.setAntiAlias(true);
	    // 40 px is only the starting title size; drawTitle overwrites it on every draw.
	    mPaintTitle.setTextSize(40);
	    mPaintTitle.setTypeface(Typeface.DEFAULT);
	    mPaintTitle.setTextAlign(Paint.Align.CENTER);
	    
	    setClickable(true);
	}
	
	public void setCenterImage(int rid){
		mCenterImageID = rid;
	    mBitmap = BitmapFactory.decodeResource(getResources(), mCenterImageID);
	    invalidate();
	}
	
	public boolean onTouch(View v, MotionEvent event) {
        invalidate();
        return true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	    // The pressed state paints a light-gray background. Otherwise a fully transparent color is
	    // drawn, which leaves the background unchanged.
	    if(isPressed()){
	        canvas.drawColor(SELECTOR_PRESSED);
	    }
	    else{
	        canvas.drawColor(Color.argb(0, 0, 0, 0));
	    }
	    
	    // 描画する領域を設定
	    setRegion();
	    
	    // 描画
	    drawIcon(canvas);
	    drawTitle(canvas);
	}
	
	public void drawIcon(Canvas canvas){
		float xcenter, ycenter;
		float w = mRectIcon.width();
		float h = mRectIcon.height();
		RectF iconPt;
		// Fits a centered square inside the icon region. Example: a 200×100 region gives xcenter
		// 50 and a square from 50 to 150. The bitmap is scaled to that square whatever its own
		// aspect ratio.
		if(w >= h){
			xcenter = (w - h)/2;
			iconPt = new RectF(xcenter, mRectIcon.top, mRectIcon.right - xcenter, mRectIcon.bottom);
		}else{
			ycenter = (h - w)/2;
			iconPt = new RectF(mRectIcon.left, mRectIcon.top + ycenter, mRectIcon.right, mRectIcon.bottom - ycenter);
		}
		canvas.drawBitmap(mBitmap, null, iconPt, null);
	}
	
	// 文字列描画
	public void drawTitle(Canvas canvas){
		float top = mRectTitle.top;
		float w = mRectTitle.width();
		float h = mRectTitle.height();
		
		// The search starts from mPaintTitle's current size, which is the result of the previous
		// draw (40 px the first time), so the title size can stay the same or shrink across draws
		// but never grows back.
		float fontsize = getStringSize(mRectTitle.width(), mRectTitle.height(), mPaintTitle, mCenterText);
		mPaintTitle.setTextSize(fontsize);
		//開始位置はベースライン左下の座標で与えるので文字の高さの中心を持ってくるために体裁つ
		int y = (int)(top + h/2 - (mPaintTitle.descent() + mPaintTitle.ascent())/ 2);
		// The title region is PADDING_WIDTH narrower than the view, so x = (getWidth() − 10)/2 + 5
		// = getWidth()/2, centering the text on the whole button.
		canvas.drawText(mCenterText, w/2 + PADDING_WIDTH/2, y, mPaintTitle);	
	}
	
	
	/**
	 * 指定サイズに対しての文字列の大きさ 基準はすべての文字が入る場合 入りきらない時は高さを基準としそれでも入らない時は幅を基準とする
	 * @param width
	 * @param height
	 * @param paint
	 * @param text
	 * @return
	 */
	private float getStringSize(final float width, final float height, final Paint paint, String text) {
		// The loops work on a copy, so mPaintTitle is left untouched until drawTitle applies the
		// result.
		final Paint adjust = new Paint(paint);
		float textWidth = adjust.measureText(text);
		float fontsize = adjust.getTextSize();

		// まず高さを基準に調整
		Rect bounds = new Rect();
		adjust.getTextBounds(text, 0, 1, bounds);
		float th = (float) bounds.height(); // 先頭文字の高さ

		// 文字の高さが領域の高さよりも大きければ入らない
		while (height < th) {
			// 1pxずつサイズを調整してぴったりの大きさを抽出
			if (MIN_FONT_SIZE >= fontsize) {
				fontsize = MIN_FONT_SIZE;
				break;
			}
			fontsize--;
			adjust.setTextSize(fontsize);
			bounds = new Rect();
			adjust.getTextBounds(text, 0, 1, bounds);
			th = (float) bounds.height();
		}

		// 幅を基準に変更
		while (width < textWidth) {
			// 1pxずつサイズを調整してぴったりの大きさを抽出
			if (MIN_FONT_SIZE >= fontsize) {
				fontsize = MIN_FONT_SIZE;
				break;
			}
			fontsize--;
			adjust.setTextSize(fontsize);
			textWidth = adjust.measureText(text);
		}
		return fontsize;
	}
	
	private void setRegion(){
		// Example: a 200 px tall button gives 20 px padding and a 160 px region. The icon spans y
		// 20–132 and the title spans 132–180.
		float PADDING_HEIGHT = getHeight() * 0.1f;
		float regionHeight = getHeight() - PADDING_HEIGHT * 2;
		mRectIcon = new RectF(0, 								PADDING_HEIGHT, 	getWidth(), 						regionHeight * 0.7f + PADDING_HEIGHT);
		mRectTitle = new RectF(0, 		regionHeight * 0.7f + PADDING_HEIGHT, 		getWidth() - PADDING_WIDTH, regionHeight + PADDING_HEIGHT);
	}
}
