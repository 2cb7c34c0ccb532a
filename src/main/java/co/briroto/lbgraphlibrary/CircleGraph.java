/*
 * Draws a ring gauge: a pie sweep that starts at the top with its angle taken from a data value, a
 * stretched bitmap frame, a black centre disc with a bold title fitted inside, and optionally a
 * maximum label above and a number-with-unit panel to the right. setData converts a value into
 * mTargetAngle using mMax and the colour arrays. startAnimation then runs a CircleGraphAnimation
 * toward that angle, and setAngle supplies mAngle and the progress that onDraw renders. Each full
 * turn past the first switches to the next colour of the plus or minus array, and the number of
 * colours caps how many turns are drawn.
 */
package co.briroto.lbgraphlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class CircleGraph extends View{
	
	private Bitmap mBitmap;
	private Paint mPaint;
	
	// アニメーション開始時の角度
	private int mStartAngle=-90;
	
	// 円弧を囲うための四角オブジェクト
	private RectF mRect=new RectF();
	private Point mCenter = new Point();
	
	// アニメーションのかかる角度(0-来た数値により回転数が変わる)
	private float mTargetAngle=0;
	
	// 円の半径
	private int mRadius=200;
	// 円の外枠線幅
	private int mOutFrameWidth=50;
	// 黒の円の半径
	private int mCenterRadius=150;
	// 真ん中のテキストのサイズ
	private int mTitleSize=50;
	// 真ん中のテキスト
	private String mTitle = "使用中";
	private int mTitleColor = Color.WHITE;
	
	// 最大値(終点)
	private float mMax = 100;
	// 1回転(グラデーションの色数)
	private int mPlusRound=1;
	/**
	 * Number of turns allowed below zero, equal to the length of mMinusColors; setData caps
	 * negative angles at -360 times this.
	 */
	private int mMinusRound=0;
	// 表示データ値
	private float mData=0f;
	private float mDataLast = 0f;
	
	/**
	 * One colour per turn for positive values; setPlusColor makes its length the value of
	 * mPlusRound.
	 */
	private int[] mPlusColors = {0xff0000ff};
	private int[] mMinusColors = {};
	
	private Rect mRectRight=new Rect();
		
	private float mAnimProgress=0f;
	// アニメーションをかけている途中の点。ライン描画で使用
	private float mAngle;
	
	private String mRightTitle="";
	private String mRightUnit="";
	
	// 最大値を表す単位をSetする
	private boolean mIsDispUnit = false;
	private int mUnitTextSize = 20;
	private int mUnitTextColor = 0xff000000;
	private String mUnitText = "1000";
	
	
	/**
	 * Reads the layout attributes, falling back to the defaults shown, then picks the right-panel
	 * text sizes from the screen. Dimension attributes are truncated to whole pixels, while
	 * titleSize is read as a plain integer.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CircleGraph, 0, 0);
        
        // 円の半径
        mRadius	= (int)a.getDimension(R.styleable.CircleGraph_radius,100f);
        // 真ん中の黒い円の半径
        mCenterRadius = (int)a.getDimension(R.styleable.CircleGraph_centerRadius,50f);
        // 円弧の幅
        mOutFrameWidth = (int)a.getDimension(R.styleable.CircleGraph_outFrameWidth,30f);
        
        // 真ん中の文字のフォントサイズ
        mTitleSize=a.getInt(R.styleable.CircleGraph_titleSize, 50);
        // 真ん中の文字
        String title=a.getString(R.styleable.CircleGraph_title);
        if(title!=null) mTitle=title;
        
        mShowRightData	= a.getBoolean(R.styleable.CircleGraph_showRightData, false);
        mIsDispUnit = a.getBoolean(R.styleable.CircleGraph_showUnit, false);
        mUnitTextSize = a.getDimensionPixelSize(R.styleable.CircleGraph_unitTextSize,14);
        mUnitTextColor = a.getInt(R.styleable.CircleGraph_unitTextColor,0xff000000);
        a.recycle();
        
		mAngle = 0;
		
		// 画面の密度と高さで右側テキストのサイズを切り替える
		DisplayMetrics dm = new DisplayMetrics();
		dm.setTo(context.getResources().getDisplayMetrics());
		float dpi = dm.density;
		int h = dm.heightPixels;
		// A density of at least 1.4 or a screen at least 1300 pixels tall selects the larger set;
		// density 1.0 at 1280 pixels gives 70, 40 and 30.
		if(dpi>=1.4 || h>=1300)
		{
			mTextSizeRightData		= 100;
			mTextSizeRightTitle  	= 50;
			mTextSizeRightUnit		= 40;
		} else {
			mTextSizeRightData		= 70;
			mTextSizeRightTitle  	= 40;
			mTextSizeRightUnit		= 30;
		}
    }
	
	public CircleGraph(Context context) {
        this(context, null);
	}
	

	
	public CircleGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}
	public CircleGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		resetPaint();
		
		// 表示 ROUND*360+angle
		int round;
		float angle;
		int colors;
		int nextColor;
		float copyAngle=mAngle;
		
		// (123 /360)=round 123%360=angle
		round=(int)Math.abs(mAngle/360);
		// Java's remainder keeps the sign, so a negative mAngle gives a negative or zero angle
		// here.
		angle=(mAngle % 360);
		
		// Exactly one full turn counts as round 0, so 360 draws a complete circle in the first
		// colour rather than switching colours.
		if(round==1 && angle==0) round--;
		
		// Clamps the round to the last colour index; with two plus colours, 720 gives round 2,
		// which is clamped to 1 and draws a full circle in the second colour.
		if(mAngle>=0 && round>=mPlusRound) round=mPlusRound-1;
		else if(mAngle<0 && round>=mMinusRound) round=mMinusRound-1;
		
		// With the right panel shown, the ring moves to one third of the width and the panel
		// starts at the ring's right edge.
		if(mShowRightData)
		{
			mCenter.x		= this.getWidth()/3;
			mRectRight.set(
					mCenter.x+mRadius,
					0,
					this.getWidth(),
					this.getHeight());
			
		}
		else
		{
			mCenter.x		= this.getWidth()/2;
		}
		
		if(mIsDispUnit)
		{
			// The label shows the value reached at the end of the current turn; round 1 with mMax
			// 100 gives 200.
			mUnitText = String.format("%d", (round+1)*(int)mMax);
			
			mPaint.setColor(mUnitTextColor);
			mPaint.setTextSize(mUnitTextSize);
			FontMetrics fm = mPaint.getFontMetrics();
			float textHeight = fm.descent - fm.ascent;
			int padding      = 0;
			
			mCenter.y		 = this.getHeight()/2+padding+(int)textHeight/2;
			Point centerUnit = getDrawTextPoint(
					mCenter.x,
					mCenter.y-mRadius - padding-textHeight/2,
					mPaint,
					mUnitText);
			
			canvas.drawText(mUnitText, centerUnit.x, centerUnit.y, mPaint);
		}
		else
		{
			mCenter.y		= this.getHeight()/2;
		}
		
		mRect.set(
				mCenter.x-mRadius,
				mCenter.y-mRadius,
				mCenter.x+mRadius,
				mCenter.y+mRadius);
		
		if(round==0)
		{
			// 0番目
			if(angle==0) colors= (mAngle>=0)? mPlusColors[0] : mMinusColors[0];
			else colors= (mAngle>0)? mPlusColors[0] : mMinusColors[0];
			
			mPaint.setColor(colors);
		}
		else
		{
			// 二週目以降
			if(copyAngle>=0)
			{
				// Past the first turn, the previous turn's colour fills the whole circle and the
				// current colour sweeps over it; mAngle 540 draws a full first-colour circle and
				// then a 180-degree sweep in the second colour.
				colors=mPlusColors[round-1];
				nextColor=mPlusColors[round];
				copyAngle-=round*360;
			}
			else
			{
				colors=mMinusColors[round-1];
				nextColor=mMinusColors[round];
				// Negative angles use the minus colours and add back full turns, so copyAngle
				// stays negative and sweeps counter-clockwise.
				copyAngle+=round*360;
			}
			
			// 前の部分の準備
			mPaint.setColor(colors);
			canvas.drawArc(mRect, 0, 360, true, mPaint);
			
			// 新しい部分の設定
			mPaint.setColor(nextColor);
		}
    	// The sweep starts at -90 degrees, the top of the circle, and runs clockwise for a
    	// positive copyAngle.
    	canvas.drawArc(mRect, -90.0f, copyAngle, true, mPaint);
    	
    	// Keeps the arc colour so the right-hand number is drawn in the same colour as the current
    	// sweep.
    	int rightColor	= mPaint.getColor();
    	
		resetPaint();
		
		// 外枠線を書く
    	if(mBitmap==null)
    	{
    		int rid;
    		// The frame image is chosen from the width at the first draw only, then cached in
    		// mBitmap.
    		if(this.getWidth()>300)
    		{
    			rid = R.drawable.circle_out_500; 
    		}
    		else
    		{
    			rid = R.drawable.circle_out_300; 
    		}
			mBitmap = BitmapFactory.decodeResource(this.getResources(),
                rid);
    	}

		Rect src = new Rect(0, 0,
				mBitmap.getWidth(),
				mBitmap.getHeight());
    	mRect.set(
    			mRect.left,
    			mRect.top,
    			mRect.right,
    			mRect.bottom);
    	canvas.drawBitmap(mBitmap, src, mRect,null);
    	
    	resetPaint();
    	
    	// 真ん中の色塗りだめ。
    	mPaint.setColor(0xff000000);
    	mRect.set(
				mCenter.x-mCenterRadius,
				mCenter.y-mCenterRadius,
				mCenter.x+mCenterRadius,
				mCenter.y+mCenterRadius);
		canvas.drawArc(mRect, 0, 360, true, mPaint);
		
		// Corners at 150 and 330 degrees give a box inside the centre disc about 1.73 radii wide
		// and one radius tall, such as 86.6 by 50 pixels for radius 50; the title is fitted into
		// it.
		float sX = mCenter.x+(float)mCenterRadius*(float)Math.cos(Math.toRadians(150));
		float sY = mCenter.y-(float)mCenterRadius*(float)Math.sin(Math.toRadians(150));
		
				
		float eX = mCenter.x + (float)mCenterRadius * (float)Math.cos(Math.toRadians(360-30));
		float eY = mCenter.y - (float)mCenterRadius * (float)Math.sin(Math.toRadians(360-30));
		
		mRect.set(sX,
				sY,
				eX,
				eY);
		
		resetPaint();
		mPaint.setColor(mTitleColor);
		mPaint.setTextSize(mTitleSize);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		float size = getStringSize(
				mRect.right-mRect.left, // テキスト枠幅
				mRect.bottom-mRect.top, // テキスト枠高さ
				mPaint, 				// 変更するペイント
				mTitle);
		
		mPaint.setTextSize(size);
		// 円の中心に文字列の中央を合わせる
		
		FontMetrics fontMetrics = mPaint.getFontMetrics();
		float titleWidth = mPaint.measureText(mTitle);
		
		float baseX = mCenter.x-titleWidth/2;
		// Ascent is negative, so subtracting the mean of ascent and descent puts the middle of the
		// text on the centre.
		float baseY = mCenter.y-(fontMetrics.ascent+fontMetrics.descent)/2;
		
		canvas.drawText(
				mTitle,
				baseX,
				baseY,
				mPaint);
			
		// 右側表示データ
		if(mShowRightData)
		{		
			resetPaint();
			mPaint.setColor(0xff000000);
			mPaint.setTextSize(mTextSizeRightTitle);
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			
			float titleCenterX 	=  mRectRight.left + mRectRight.width()/2;
			float titleCenterY	=  mRectRight.top + mRectRight.top+mRectRight.height()/8*3;
			Point p = getDrawTextPoint(titleCenterX, titleCenterY, mPaint, mRightTitle);
			canvas.drawText(mRightTitle, p.x,p.y, mPaint);
			// 文字描画
			
			// animation
			 float dataCenterX 	=  mRectRight.left + mRectRight.width()/8*4;
			 float dataCenterY	=  mRectRight.top + mRectRight.top+mRectRight.height()/8*5;
			 
			// Blends the previous and current data linearly by animation progress, so 20 to 80 at
			// progress 0.5 gives 50; the sign is dropped for display.
			int num = (int)( mDataLast + (mData-mDataLast)*mAnimProgress);
			
			 String data =String.valueOf(Math.abs(num));
			 mPaint.setTextSize(mTextSizeRightData);
			 mPaint.setColor(rightColor);
			 p = getDrawTextPoint(dataCenterX, dataCenterY, mPaint, data); 
			 canvas.drawText(data, p.x,p.y, mPaint);
			 
			 float unitCenterX 	=  mRectRight.left + mRectRight.width()/8*7;
			 float unitCenterY	=  mRectRight.top + mRectRight.top+mRectRight.height()/8*5;
			 
			//　小さい方の文字に合わせる度に 下にずらす必要あり
			// 1. ブロック設定
			FontMetrics dmet = mPaint.getFontMetrics();
			
			// 2.　単位の文字サイズ設定
			mPaint.setTextSize(mTextSizeRightUnit);
			mPaint.setColor(0xff000000);
			FontMetrics umet = mPaint.getFontMetrics();
			
			// 3. ベースライン計算
			float base = dmet.bottom-umet.bottom;
			 
			 // Moving the unit down by the difference between the two fonts' bottoms lines its
			 // bottom up with the larger number.
			 p = getDrawTextPoint(unitCenterX, unitCenterY, mPaint, mRightUnit);
			 // データ文字とベースラインを揃えて描画
			 canvas.drawText(mRightUnit, p.x,p.y+base, mPaint);
			 // 文字描画
			 mPaint.setStyle(Style.STROKE);
		}
    }
	
	/************************************************************
	 * MyLibrary 関数
	 ************************************************************/
	
	private int mTextSizeRightData;
	private int mTextSizeRightTitle;
	private int mTextSizeRightUnit;
	private boolean mShowRightData=false;
	
	/**
	 * Creates a fresh anti-aliased Paint, so any colour, size or typeface needed after a call must
	 * be set again.
	 */
	private void	resetPaint()
	{
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}
	
	/************************************************************
	 * MyLibrary 定義
	 ************************************************************/
	
	/**
	 *  @brief	アニメーション処理中の現在位置を返す
	 *  @return CircleGraphAnimationのInterpolatedTimeに対応する角度
	 * */
	public float getAngle()
	{
		return mAngle;
	}
	
	/**
	 *  @brief 種々の設定値を一括設定
	 *  @param float angle アニメーション設定値
	 *  @param float progess アニメーションのInterpolatedTimeに対応 
	 * */
	public void setAngle(float angle,float progess)
	{
		mAngle = angle;
		mAnimProgress=progess;
	}
	
	/**
	 *  @brief アニメーション設定した角度をそのまま形にする。<br>
	 *  @note 内部のデータ量に関係なくここで設定した角度まで変化
	 * */
	public void setTargetAngle(float angle)
	{
		// Targets the given angle directly from the current drawn angle, bypassing the conversion
		// and caps in setData.
		mStartAngle=(int)mAngle;
		mTargetAngle=angle;
		Log.v("START",String.format("from:%d to:%.1f",mStartAngle,mTargetAngle));
	}
	
	/**
	 *  @brief 一回転が示す単位を設定 100なら二周目は200
	 * */
	public void setMax(float m)
	{
		mMax=m;
	}
	
	/**
	 *  @brief 色設定 int配列の2つ目から二週目以降の設定になる。Setting={Red,Green,Blue}なら2週目以降での色はGreen、3週目以降はBlue
	 *  @note 値 16進数0xff??????
	 * */
	public void setPlusColor(int[] colors)
	{
		mPlusColors = colors;
		// The array length sets how many positive turns are drawn and the cap that setData
		// applies.
		mPlusRound=mPlusColors.length;
	}
	
	/**
	 *  @brief 色設定 Plusのマイナスバージョン
	 * */
	public void setMinusColor(int[] colors)
	{
		mMinusColors = colors;
		mMinusRound=mMinusColors.length;
	}
	
	/**
	 *  @brief パーセント設定 全体の設定角度を出す
	 * */
	public void setData(float d)
	{
		mDataLast = mData;
		mData = d;
		
		// mMax below 1 truncates to 0, and this integer division then throws. For max 100 and two
		// colours each way: d=150 gives 360+180=540, d=250 is capped at 720, and d=-150 gives -540.
		int rounds 	= (int)d / (int)mMax;
		float rem	= d%mMax;
		
		if(0.0f<=d)
		{
			if(rounds>=mPlusRound)
				mTargetAngle = 360*mPlusRound;
			else
				mTargetAngle = 360*rem / mMax + 360*rounds;
		}
		else
		{
			if(-mMinusRound>=rounds)
				mTargetAngle=-360*mMinusRound;
			else
				mTargetAngle=360*rem / mMax+ 360*rounds ;
		}
		
		mStartAngle=(int)mAngle;
	}
	
	
	public float getData()
	{
		return(mData);
	}
	
	/**
	 *  @brief タイトル設定
	 * */
	public void setTitle(String title)
	{
		mTitle=title;
	}
	
	public void setTitleColor(int color)
	{
		mTitleColor = color;
	}
	
	public void setRightTitle(String t)
	{
		mRightTitle = t;
	}

	public void setRightUnit(String s)
	{
		mRightUnit = s;
	}
	
	
	/**
	 * Returns the baseline start that centres text on the point; a width of 60, ascent -40 and
	 * descent 10 at (100,100) give (70,115), truncated to int.
	 */
	private Point getDrawTextPoint(float centerX,float centerY,Paint paint,String text)
	{
		FontMetrics fontmetrics = paint.getFontMetrics();
		float titleWidth = paint.measureText(text);
		
		float baseX = centerX-titleWidth/2;
		float baseY = centerY-(fontmetrics.ascent+fontmetrics.descent)/2 ;
	    
		Point p = new Point((int)(baseX),(int)(baseY));
	    
		return p;
	}

	/**
	 * Works on a copy of the paint and lowers the size by one until the first character's height
	 * fits, then until the string's width fits. It returns 20 whenever the text still does not fit
	 * at 20 or below. An empty string returns the current size.
	 */
	protected float getStringSize(float width, float height, 
			Paint paint, String str){
		if(!str.equals("")){
			Paint p = new Paint(paint);
			float retSize = 0;
			float textWidth = p.measureText(str); //文字列の幅を取得
				retSize = p.getTextSize(); //Paintオブジェクトに設定されているテキストサイズを取得
			
				//ここから高さがオーバーしているかを見て、オーバーしていたら縮小(最小20)
				final float MIN = 20;
				Rect bounds = new Rect();
				p.getTextBounds(str, 0, 1, bounds);
				float textHeight = bounds.height();
				while(height < textHeight){
					if(MIN >= retSize){
						retSize = MIN;
						return retSize;
					}
					retSize -=1;
					p.setTextSize(retSize);
					bounds = new Rect();
					p.getTextBounds(str, 0, 1, bounds);
					textHeight = bounds.height();
				} //ここまで
				
				//ここから幅がオーバーしているか以下略
				while(width < textWidth){
					if(MIN >= retSize){
						retSize = MIN;
						return retSize;
					}
					retSize -= 1;
					p.setTextSize(retSize);
					textWidth = p.measureText(str);
				}
				return retSize;
		} else {
			return paint.getTextSize();
		}
	}
	
    /**
     * Resets mAngle to the recorded start, then animates toward mTargetAngle, truncated to whole
     * degrees, over 1200 ms with easing at both ends.
     */
    public void startAnimation()
    {
       	mAngle  = mStartAngle;
    	AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
	
    	CircleGraphAnimation anim = new CircleGraphAnimation(this, (int)mTargetAngle);
    	anim.setDuration(1200);
        anim.setInterpolator(interpolator);
        startAnimation(anim);
    }

}
