/*
 * Draws a combined line and bar chart into an offscreen bitmap, then shows that bitmap mirrored
 * top to bottom. Left, optional right and x-axis GridLine objects supply the labels, units and
 * value ranges. Callers add LineBar series, set up the grids and pick an x mode through the
 * setMode overloads, which set the slot count mCount and the x labels; onDraw then places every
 * element from the paddings and mCount. A touch inside the plot area is mapped to a slot index,
 * stored as the selection and passed to the listener, and the chart is redrawn. resetData replaces
 * all three grids, so grid and mode setup must come after it.
 */
package co.briroto.lbgraphlibrary;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LineBarGraphReverse extends View {
	
	/**
	 * getGraph() is only compared with GRAPH_LINE; any other value is drawn as bars.
	 */
	public static final int GRAPH_LINE = 0;
	public static final int GRAPH_BAR = 1;
	/**
	 * getUseYGrid() is only compared with USE_GRID_LEFT; any other value scales the series against
	 * the right grid.
	 */
	public static final int USE_GRID_LEFT = 0;
	public static final int USE_GRID_RIGHT = 1;

	/**
	 * The two day modes change how slots map to data points and labels in getPoint,
	 * getXGridString, getBarPosition and the selection line; every other mode maps slot i straight
	 * to index i.
	 */
	public static final int GRID_X_MODE_MONTH = 3;
	public static final int GRID_X_MODE_WEEK = 2;
	public static final int GRID_X_MODE_SEKISAN = 4;
	public static int GRID_X_MODE_DAY_24 = 0;
	public static int GRID_X_MODE_DAY_12 = 1;
	
	/**
	 * Matched against LineBar.getTag() in getBarDataFromPos.
	 */
	public static String TAG_USE = "use";
    public static String TAG_HATUDEN = "gen";

	protected ArrayList<LineBar> mGraphData = new ArrayList<LineBar>();

    /**
     * -1 means no estimate marker is drawn; any other value is placed against the right grid's
     * range.
     */
    private float mEstUse = -1;
    private float mEstGen = -1;
    private int mEstUseColor = Color.RED;
    private int mEstGenColor = Color.BLUE;

	protected int mMode = GRID_X_MODE_DAY_24;
	
	private Context mContext;
	protected Canvas mCanvas;
	protected Bitmap mCanvasImage;
	protected Paint mPaint = new Paint();
	protected GridLine mLeftGrid = new GridLine();
	public boolean mUseRightGrid = false;
	protected boolean mUseRightGridLine = false;
	protected GridLine mRightGrid = new GridLine();
	
	protected boolean mUseXGridLine = true;
	protected GridLine mXGrid = new GridLine();
	
	protected float mGridXWidth = 1f;
	/**
	 * Number of x slots drawn; slot i is centred at getX0() + (i+1) * getBarRegion().
	 */
	protected int mCount = 12; 
	/**
	 * -1 means nothing is selected; in 12-hour mode this holds a data index, and only even indices
	 * fall on drawn slots.
	 */
	protected int mSelectedBarNum = -1;
	protected int mSelectedLineColor = Color.BLACK;
	protected float mSelectedLineWidth = 2f;
	protected int mPaddingRight;
	protected int mPaddingLeft;
	protected int mPaddingTop;
	protected int mPaddingBottom;
	protected int mBackgroundColor;
	
	/**
	 * Starting size for every auto-sized label; getStringSize only shrinks from it.
	 */
	protected float mMaxTextSize;
	
	private LineBarGraphListener mListener;

	public LineBarGraphReverse(Context context) {
		this(context, null);
	}

	public LineBarGraphReverse(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LineBarGraphReverse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
		mContext = context;
		
		// 解像度で文字の大きさを変える
        DisplayMetrics myDisplay = new DisplayMetrics();
        // Density below 1.4 together with a screen under 1300 px tall gives a cap of 25; any other
        // screen gets 40.
        myDisplay.setTo(mContext.getResources().getDisplayMetrics());
        float mDensity = myDisplay.density;
        int height = myDisplay.heightPixels;
        if (mDensity < 1.4 && height < 1300) {
        	mMaxTextSize = 25f;
        }else {
        	mMaxTextSize = 40f;
        }
  
    	
		// A value of -1 marks a side padding as unset. Values are in dip and converted to px; left
		// and right default to the shared padding of 40 dip.
		TypedArray a = context.getTheme()
			.obtainStyledAttributes(attrs, R.styleable.LineBarGraph, 0, 0);
		mBackgroundColor = a.getColor(R.styleable.LineBarGraph_lineBackground, Color.WHITE);
		int padding = a.getInteger(R.styleable.LineBarGraph_paddingYoko, 40);
		padding = getPxForDip(padding);
		int paddingRight = a.getInteger(R.styleable.LineBarGraph_paddingRight, -1);
		int paddingLeft = a.getInteger(R.styleable.LineBarGraph_paddingLeft, -1);
		int paddingTop = a.getInteger(R.styleable.LineBarGraph_paddingTop, -1);
		int paddingBottom = a.getInteger(R.styleable.LineBarGraph_paddingBottom, -1);
		a.recycle();
		// Top and bottom fall back to 30 and 40 dip and do not use paddingYoko.
		mPaddingTop = getPxForDip(30);
		mPaddingBottom = getPxForDip(40);
		mPaddingLeft = padding;
		mPaddingRight = padding;
		if (paddingRight >=0 ) {
			paddingRight = getPxForDip(paddingRight);
			mPaddingRight = paddingRight;
		}
		if (paddingLeft >= 0) {
			paddingLeft = getPxForDip(paddingLeft);
			mPaddingLeft = paddingLeft;
		}
		if (paddingTop >= 0) {
			paddingTop = getPxForDip(paddingTop);
			mPaddingTop = paddingTop;
		}
		if (paddingBottom >= 0) {
			paddingBottom = getPxForDip(paddingBottom);
			mPaddingBottom = paddingBottom;
		}
	}
	
	public void setListener(LineBarGraphListener listener) {
		mListener = listener;
	}
	
	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		mMode = mode;
		// mMode is stored first because setDayMode reads it to choose 24 or 12 slots.
		if (mode == GRID_X_MODE_DAY_24 ||
				mode == GRID_X_MODE_DAY_12) {
			setDayMode();
		}
	}
	
	public void setMode(int mode, ArrayList<String> xname) {
		mMode = mode;
		// Only GRID_X_MODE_SEKISAN does any setup here; other modes just record mMode and keep the
		// current count and labels.
		if (mode == GRID_X_MODE_SEKISAN) {
			setSekisanMode(xname);
			setDispCount(2);
		}
	}
	
	private void setSekisanMode(ArrayList<String> name) {
		mXGrid.clearGridName();
		mXGrid.addGridNameSekisan(name);
	}

	public void setMode(int mode, Calendar cal) {
		setMode(mode);
		// setWeekMode advances the caller's Calendar by six days.
		setWeekMode(cal);
	}
	
	public void setMode(int mode, int days) {
		setMode(mode);
		setDispCount(days);
		mXGrid.clearGridName();
		mXGrid.setUnit("(日)");
		// Odd days get a number and even days an empty label, so 5 days give 1, blank, 3, blank,
		// 5.
		for (int i=1;i<=days;i++) {
			if (i % 2 == 1)
				mXGrid.addGridName(String.format("%d", i));
			else mXGrid.addGridName("");
		}
	}
	
	public void setDayMode() {
		if (mMode == GRID_X_MODE_DAY_24)
			setDispCount(24);
		else setDispCount(12);
		// Both day modes load the same array; in 12-hour mode getXGridString reads it at doubled
		// indices.
		String[] arr = getResources().getStringArray(R.array.ARRAY_DAY_24);
		mXGrid.clearGridName();
		mXGrid.addGridName(arr);
		mXGrid.setUnit("(時)");
	}
	
	public void setWeekMode(Calendar cal) {
		setDispCount(7);
		mXGrid.clearGridName();
		// Seven labels, month then day: the given date and each of the six days after it.
		// Calendar.MONTH is zero-based, hence the +1.
		mXGrid.addGridName(String.format("%d月%d日", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
		for (int i=0;i<6;i++){
			cal.add(Calendar.DATE, 1);
			mXGrid.addGridName(String.format("%d月%d日", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
		}
	}
	
	public void resetData() {
		// Grids passed to setGridLeft, setGridRight or setGridX and any mode labels are dropped,
		// while mode and the right-grid flags are kept, so grids and labels must be set again
		// before drawing.
		mGraphData.clear();
		mSelectedBarNum = -1;
		mXGrid = new GridLine();
		mRightGrid = new GridLine();
		mLeftGrid = new GridLine();
	}
	
	public void changeDayData() {
		// Any mode other than 24-hour switches to 24-hour.
		if (mMode == GRID_X_MODE_DAY_24) {
			mMode = GRID_X_MODE_DAY_12;
		}else {
			mMode = GRID_X_MODE_DAY_24;
		}
		setDayMode();
		invalidate();
	}
	
	public void addGraphData(LineBar lb) {
		mGraphData.add(lb);
	}
	
	public void setGridLeft(GridLine grid) {
		mLeftGrid = grid;
	}
	
	public void setGridRight(GridLine grid) {
		mRightGrid = grid;
	}
	
	public void setUseRightGrid(boolean use, boolean LineUse) {
		mUseRightGrid = use;
		mUseRightGridLine =LineUse;
	}
	
	public void setGridX(GridLine grid) {
		mXGrid = grid;
	}
	
	public void setUseGridX(boolean b) {
		mUseXGridLine = b;
	}
	
	public void setDispCount(int count) {
		mCount = count;
	}

    /**
     * Converts dip to px for the current display; the result is truncated to int.
     */
    protected int getPxForDip(int dip) {
    	Resources r = getResources();
    	return (int)TypedValue.applyDimension(
    			TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

	// ペイントのリセット
    protected void resetPaint(Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
    }

    // ペイントを破線、線の幅1でセットします
    protected void setPaintGridLine(Paint paint) {
        // Resets the paint, then gives it a 5 on, 5 off dash, 1 px width and a fixed grey.
        resetPaint(paint);
        DashPathEffect de = new DashPathEffect(new float[] { 5, 5 }, 0);
        paint.setPathEffect(de);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xffB8B8B8);
    }
	
    // X軸目盛り幅を取得
    protected float getBarRegion() {
    	// Splits the plot width into mCount+1 regions so that a full region stays free at each
    	// end; 800 px and 12 slots give 61.5 px, with slots from 61.5 to 738 px.
    	float width = getX1() - getX0();
    	return width / (mCount+1);
    }
	
	// グラフ領域の左端X座標
	public int getX0() { 
		return mPaddingLeft;
	}
	// グラフ領域の右端X座標
	protected int getX1() {
		return getWidth() - mPaddingRight;
	}
	// グラフ領域の上端Y座標
	private int getY0() {
		return mPaddingTop;
	}
	// グラフ領域の下端Y座標
	private int getY1() {
		return getHeight() - mPaddingBottom;
	}
	public void setEstUse(float value){
    	mEstUse  = value;
    }
    public void setEstUseColor(int useColor) {
        mEstUseColor = useColor;
    }
    public void setEstGen(float value){
    	mEstGen = value;
    }
    public void setEstGenColor(int estColor) {
        mEstGenColor = estColor;
    }

	@Override
    public void onDraw(Canvas canvas) {
        drawGraph(canvas);
    }

    public void drawGraph(Canvas canvas) {
		//Bitmap をCanvasイメージに指定する
		mCanvasImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mCanvasImage);

		// 背景色
	    mCanvas.drawColor(mBackgroundColor);
	    resetPaint(mPaint);
		
	    // データがないときは描画しない
	    if (mGraphData.size() == 0) 
	    	return;

	    float mGraphHeight = (float)getHeight() - (float)mPaddingBottom - (float)mPaddingTop;
	    float mGraphWidth = (float)getWidth() - (float)mPaddingLeft - (float)mPaddingRight;
	    float xmin = mPaddingLeft; // グラフ描画可能領域の左端
	    float ymin = mPaddingTop; // グラフ描画可能領域の上端
	    float xmax = getWidth() - mPaddingRight; // グラフ描画可能領域の右端
	    float ymax = getHeight() - mPaddingBottom; // グラフ描画可能領域の下端
	    
	    float xscale = getBarRegion();
	    
	    // 縦軸格子描画
	    if (mLeftGrid.getGridNum() > 2) {
		    float height =  mGraphHeight / (mLeftGrid.getGridNum() - 1);
		    for (int j=1; j<mLeftGrid.getGridNum() - 1; j++) {
		    	float y = ymin + height * j;
			    setPaintGridLine(mPaint);
			    mCanvas.drawLine(xmin, y, xmax, y, mPaint);
		    }
	    }

	    float affectLength = 5f;
	    float maxsize = mMaxTextSize; // 最大のテキストサイズ
	    float size = maxsize;
	    mPaint.setTextSize(size);
        mPaint.setTypeface(Typeface.DEFAULT);
         // 縦軸左大きさを格子の幅などから決める
	    if (mLeftGrid.getGridNum() - 1 > 0) {
	    	ArrayList<String> numberLeft = mLeftGrid.getGridNameAll();
	    	size = getStringSize((float)mPaddingLeft - 2f * affectLength, 
	    			mGraphHeight / (mLeftGrid.getGridNum() - 1), mPaint, numberLeft);
	    	if (size < maxsize) maxsize = size;
	    	
	    	// 縦軸右大きさを格子の幅などから決める
	    	if (mUseRightGrid && mRightGrid.getGridNum() - 1 > 0) {
		    	ArrayList<String> numberRight = mRightGrid.getGridNameAll();
		    	size = getStringSize((float)mPaddingRight - 2f * affectLength, 
		    			mGraphHeight / (mRightGrid.getGridNum() - 1), mPaint, numberRight);
		    	if (size < maxsize) maxsize = size;
	    	}
	    }

	    // 縦軸左描画
	    if (mLeftGrid.getGridNum() - 1 > 0) {
		    resetPaint(mPaint);
		    mPaint.setTextSize(maxsize);
		    mPaint.setColor(mLeftGrid.getLabelColor());
		    mPaint.setTextAlign(Paint.Align.RIGHT);
		    	
		    // センタリング（縦軸名のY位置調整に使用）
		    float fontMetricsHeightMargin = (mPaint.getFontMetrics().ascent + mPaint.getFontMetrics().descent) / 2f;
	    	float canvasY = ymax - fontMetricsHeightMargin;
		    // Label 0 sits at ymax and the last label at ymin, one division apart.
		    for (int i=0; i<=mLeftGrid.getGridNum() - 1; i++){
		        float y = canvasY - (mGraphHeight/(mLeftGrid.getGridNum() - 1)) * i;
		        mCanvas.drawText(mLeftGrid.getGridName(i), mPaddingLeft - affectLength, y, mPaint);
		    }
		    if (!mLeftGrid.getUnit().equals("")) {
		    	String unit = mLeftGrid.getUnit();
		    	float unitSize = getStringSize(mPaddingLeft - 2f * affectLength, 
		    			mGraphHeight / (mLeftGrid.getGridNum() - 1), mPaint, unit);
		    	if (unitSize < maxsize) mPaint.setTextSize(unitSize);
		    	
			    Rect r = new Rect();
			    // The height is measured on the first character only; the unit sits that height
			    // plus 5 px above the top label.
			    mPaint.getTextBounds(unit, 0, 1, r);
		    	float y = canvasY - (mGraphHeight/(mLeftGrid.getGridNum() - 1)) * (mLeftGrid.getGridNum() - 1)
				        - r.height() - affectLength;
		    	mCanvas.drawText(unit, mPaddingLeft - affectLength, y, mPaint);
		    	
		    }
	    }
	    // 縦軸右描画
	    if (mUseRightGrid) {
		    // 縦軸右格子描画
		    if (mUseRightGridLine && mRightGrid.getGridNum() > 2) {
			    float height =  mGraphHeight / (mRightGrid.getGridNum() - 1);
			    for (int j=1; j<mRightGrid.getGridNum() - 1; j++) {
			    	float y = ymin + height * j;
				    resetPaint(mPaint);
				    mPaint.setStrokeWidth(1f);
				    mPaint.setColor(mRightGrid.getLineColor());
				    mCanvas.drawLine(xmin, y, xmax, y, mPaint);
			    }
		    }
		    
		    if (mRightGrid.getGridNum() - 1 > 0) {
			    resetPaint(mPaint);
			    mPaint.setTextSize(maxsize);
			    mPaint.setColor(mRightGrid.getLabelColor());
			    mPaint.setTextAlign(Paint.Align.LEFT);
			    float canvasY = ymax - (mPaint.getFontMetrics().ascent + mPaint.getFontMetrics().descent) / 2f;
			    for (int i=0; i<=mRightGrid.getGridNum() - 1; i++){
			        float y = canvasY- (mGraphHeight / (mRightGrid.getGridNum()-1) * i);
			        mCanvas.drawText(mRightGrid.getGridName(i),
		    				(float)getWidth() - (float)mPaddingRight + affectLength,
		    				y, mPaint);
			    }

			    if (!mRightGrid.getUnit().equals("")) {
			    	String unit = mRightGrid.getUnit();
			    	float unitSize = getStringSize(mPaddingRight - 2f * affectLength,
			    			mGraphHeight / (mRightGrid.getGridNum() - 1), mPaint, unit);
			    	if (unitSize < maxsize) mPaint.setTextSize(unitSize);
			    	
				    Rect r = new Rect();
				    mPaint.getTextBounds(unit, 0, 1, r);
			    	float y = canvasY - (mGraphHeight/(mRightGrid.getGridNum() - 1)) * (mRightGrid.getGridNum() - 1)
					        - r.height() - affectLength;
			    	mCanvas.drawText(unit, getWidth() - mPaddingRight + affectLength,
                            y, mPaint);
			    }
		    }
	    }


	    
	    // 横軸格子描画
	    if (mCount >= 1) {
		    if (mUseXGridLine) {
			    setPaintGridLine(mPaint); // ペイントを破線、線の幅1でセット
			    for (int i=0; i<mCount; i++){
			        // Shifted left by half of mGridXWidth so that a line of that width is centred
			        // on the slot.
			        float x = xmin + ((float)(i+1) * xscale) - ((mGridXWidth)/2f);
			        mCanvas.drawLine(x, ymin, x, ymax, mPaint);
			    }
		    }
	
		    // 横軸名描画
		    resetPaint(mPaint);
		    maxsize = mMaxTextSize;
		    mPaint.setTextSize(maxsize);
		    // x labels start again from mMaxTextSize and are fitted to the plot width divided by
		    // the label count and to the bottom padding less 10 px.
		    size = getStringSize(mGraphWidth / (float)mXGrid.getGridNameAll().size(),
		    		mPaddingBottom - 2f * affectLength, mPaint, mXGrid.getGridNameAll());
		    if (size < maxsize) mPaint.setTextSize(size);
	
		    mPaint.setColor(mXGrid.getLabelColor());
		    mPaint.setTextAlign(Paint.Align.CENTER);
		    // Height of one text line; baselines sit this far plus 5 px below ymax.
		    float scale = (mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent);
		    for (int i=0; i<mCount; i++){
		    	String text = getXGridString(i);
		        mCanvas.drawText(text, xmin + (float)(i+1) * xscale,
		        		ymax + scale + affectLength, mPaint);
		    }
		    if (!mXGrid.getUnit().equals("")) {
		    	String unit = mXGrid.getUnit();
		    	// The unit's size is fitted against the x labels, and the unit is drawn centred on
		    	// xmax.
		    	float unitSize = getStringSize(mGraphWidth / (float)mXGrid.getGridNameAll().size(),
		    			mPaddingBottom - 2f * affectLength, mPaint, mXGrid.getGridNameAll());
		    	if (unitSize < maxsize) mPaint.setTextSize(unitSize);
		    	
			    Rect r = new Rect();
			    mPaint.getTextBounds(unit, 0, 1, r);
		    	mCanvas.drawText(unit, xmax,ymax + scale - affectLength + r.height(), mPaint);
		    }
	    }
	    
	    // draw data
	    float max, min;
	    for (LineBar lb : mGraphData) {
	    	// 右縦軸か左縦軸か判断・取得
	    	if (lb.getUseYGrid() == USE_GRID_LEFT) {
	    		max = mLeftGrid.getMax();
		    	min = mLeftGrid.getMin();
	    	}else {
	    		max = mRightGrid.getMax();
		    	min = mRightGrid.getMin();
	    	}
	    	if (lb.getGraph() == GRAPH_LINE) {  // 折れ線グラフ
		        float oldx=0, oldy=0;
			    resetPaint(mPaint);
			    mPaint.setStrokeWidth(lb.getStrokeWidth());
			    mPaint.setColor(lb.getColor());
		        // Each series needs a point at every index getPoint asks for: mCount points, or
		        // indices up to 2*(mCount-1) in 12-hour mode. The first point only sets the start,
		        // and each later point draws a segment from the one before.
		        for (int i=0; i<mCount; i++){
		        	GraphPoint point = getPoint(lb, i);
		            float per = getPerY(min, max, point.getY());
		            if (i==0){
		                oldx = xmin + xscale;
		                oldy = ymax - (mGraphHeight*per);
		            }else{
		                float x = xmin+((float)(i+1) * xscale);
		                float y = ymax - (mGraphHeight*per);
					    resetPaint(mPaint);
		                // A point flagged isDot gives a 5 on, 5 off dash to the segment that ends
		                // at it; width and colour come from the series either way.
		                if (point.isDot()) {
					        DashPathEffect de = new DashPathEffect(new float[] { 5, 5 }, 0);
					        mPaint.setPathEffect(de);
					        mPaint.setStyle(Paint.Style.STROKE);
				            mPaint.setStrokeWidth(1f);
						    mPaint.setColor(lb.getColor());
		                }
					    mPaint.setStrokeWidth(lb.getStrokeWidth());
					    mPaint.setColor(lb.getColor());
			    		mCanvas.drawLine(oldx, oldy, x, y, mPaint);
	
		                oldx = x;
		                oldy = y;
		            }
		        }
	
			    resetPaint(mPaint);
		        // Markers are filled circles of radius getBarWidth() in each point's own colour,
		        // drawn after all segments so they sit on top.
		        for (int i=0; i<mCount; i++){
		        	GraphPoint point = getPoint(lb, i);
				    mPaint.setColor(point.getColor());
		            float per = getPerY(min, max, point.getY());
		            mCanvas.drawCircle(xmin + ((float)(i+1) * xscale),
		                    ymax - (mGraphHeight*per),
		                    lb.getBarWidth(), mPaint);
		        }

	    	} else { // 棒グラフ
			    resetPaint(mPaint);
	            // Here getBarWidth() is a fraction of a slot: 0.5 with a 61.5 px slot gives a
	            // 30.75 px bar.
	            float width = (lb.getBarWidth() * xscale);
	
		        for (int i=0; i<mCount; i++){
		        	GraphPoint point = getPoint(lb, i);
				    mPaint.setColor(point.getColor());
		            float per = getPerY(min, max, point.getY());
		            float x = xmin + ((float)(i+1) * xscale);
		    		// Each bar runs from its value down to ymax and is 1 px wider on the right.
		    		mCanvas.drawRect(x - (width/2f), ymax - (mGraphHeight*per),
		    				x + (width/2f)+1, ymax, mPaint);
		        }
	    	}
	    }

		// 選択中ライン描画
		if (mSelectedBarNum > -1) {
		    resetPaint(mPaint);
		    mPaint.setColor(mSelectedLineColor);
		    mPaint.setStrokeWidth(mSelectedLineWidth);
		    float x = 0f;
		    // In 12-hour mode the selection moves in half-slot steps: data index 2 lands on slot 1
		    // at xmin + 2*xscale, and index 3 falls halfway to slot 2.
		    if (mMode == GRID_X_MODE_DAY_12) {
		    	x = xmin + (xscale / 2f) * (float)(mSelectedBarNum+2) - (mSelectedLineWidth/2f) + 1;
		    }else{
		    	x = xmin + ((float)(mSelectedBarNum+1) * xscale) - (mSelectedLineWidth/2f) + 1;
		    }
		    mCanvas.drawLine(x, ymin, x, ymax,  mPaint);
		}

		// 外枠線
		mPaint.setStrokeWidth(3f);
		mPaint.setColor(Color.BLACK);
		mCanvas.drawLine(xmin, ymin, xmin, ymax, mPaint);
		mCanvas.drawLine(xmin, ymax, xmax, ymax, mPaint);
		mCanvas.drawLine(xmax, ymax, xmax, ymin, mPaint);
		mCanvas.drawLine(xmax, ymin, xmin, ymin, mPaint);

	    // 使用予測
	    if (mEstUse != -1) {
            float x = xmax + 5;
                float y = ymax - mGraphHeight*getPerY(mRightGrid.getMin(), mRightGrid.getMax(), mEstUse);
                Path path = getEstPath(x,y);
                resetPaint(mPaint);
                mPaint.setColor(mEstUseColor);
                mCanvas.drawPath(path, mPaint);
        }

        if (mEstGen != -1) {
            float x = xmax + 5;
                float y = ymax - mGraphHeight*getPerY(mRightGrid.getMin(), mRightGrid.getMax(), mEstGen);
                Path path = getEstPath(x,y);
                resetPaint(mPaint);
                mPaint.setColor(mEstGenColor);
                mCanvas.drawPath(path, mPaint);
        }

			Matrix flip = new Matrix();
	        // Mirrors the whole image top to bottom, text included: values drawn upward from ymax
	        // grow downward on screen, and the top padding ends up at the bottom.
	        flip.preScale(1.0f, -1.0f);// 上下反転
	        Bitmap canvasMirrorImage = Bitmap.createBitmap(mCanvasImage, 0, 0, getWidth(), getHeight(), flip, true);
	        canvas.drawBitmap(canvasMirrorImage, 0, 0, null);
	}
	private Path getEstPath(float x, float y) {
        // A triangle with its apex at (x, y), opening rightward, with its other corners at +30 and
        // -30 degrees, a third of the right padding away; 120 px of padding puts them at about
        // (x+34.6, y±20).
        float length = (float) mPaddingRight/3;
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo((float) (x + Math.cos(Math.toRadians(30))*length), y+(float)(Math.sin(Math.toRadians(30))*length));
        path.lineTo((float) (x + Math.cos(Math.toRadians(-30))*length), y+(float)(Math.sin(Math.toRadians(-30))*length));
        path.close();
	    return path;
    }

	/*
	 * 指定位置のデータ値を文字列で取得 TAG_HATUDEN, TAG_USEを
	 * 使うこと
	 */
	protected String getBarDataFromPos(int pos, String tag, int type) {
		// -1 doubles as not found, so a stored value of exactly -1 also gives "-". When several
		// series match, the last one wins. pos is a raw data index, not doubled in 12-hour mode.
		float num = -1f;
		for (LineBar lb : mGraphData) {
			if (lb.getGraph() == type && lb.getTag().equals(tag)
					&& pos < lb.getPoint().size())
				num = lb.getPoint().get(pos).getY();
		}
		if (num == -1f)
			return "-";
		else
			return String.format(Locale.JAPAN, "%.1f", num);
	}
	
	protected String getXGridString(int i){
		String text = "";
		// Only even slots get a label; odd slots show a single space.
		if (mMode == GRID_X_MODE_DAY_24) {
			if (i%2 == 0) {
				text = mXGrid.getGridName(i);
			}else {
				text = " ";
			}
		}else if (mMode == GRID_X_MODE_DAY_12) {
			if (i%2 == 0) {
				// Slot i shows data index 2i, so slot 2 shows label entry 4.
				text = mXGrid.getGridName(i*2);
			}else {
				text = " ";
			}
		}else {
			text = mXGrid.getGridName(i);
		}
		return text;
	}
	
	protected GraphPoint getPoint(LineBar lb, int pos) {
		if (mMode == GRID_X_MODE_DAY_12) {
			// Slot i reads data index 2i, so 12 slots read indices 0 to 22.
			return lb.getPoint().get(pos*2);
		}else {
			return lb.getPoint().get(pos);
		}
	}
	
	// グラフの値に応じた増減比率を取得　0～1の間、0が一番したで1が一番上
	protected float getPerY(float min, float max, float y) {
		// 0 at min and 1 at max, with no clamping, so out-of-range values land outside the frame;
		// min 0, max 50 and y 20 give 0.4. When max equals min, the float division gives infinity
		// or NaN instead of throwing.
		return (y - min) / (max - min);
	}
	
	// X軸のデータ数を取得
	protected int getDataNum() {
		return mXGrid.getGridNum();
	}
	
	// 最も小さい文字サイズを取得（ArrayList用）
	protected float getStringSize(float width, float height, Paint p, ArrayList<String> text) {
		// The result never drops below 20, even if the paint's own size is smaller.
		float minSize = 20f; // 20未満にはしない
		float size = p.getTextSize();
		for (int i=0; i<text.size(); i++) {
			float tempsize = getStringSize(width, height, p, text.get(i));
			if (tempsize < size){
				size = tempsize;
			}
		}
		if (size < minSize)
			return minSize;
		else return size;
	}
	// 最も小さい文字サイズを取得
	private float getStringSize(float width, float height, Paint p, String text) {
		// Works on a copy so the caller's paint is not changed; shrinks by 1 until the first
		// character's height fits, then until the full string's width fits, and stops at 20. An
		// empty string keeps the paint's size.
		float size = 0f;
		if (!text.equals("")) {
			Paint paint = new Paint(p);
			float textWidth = paint.measureText(text);
			size = paint.getTextSize();
			float minSize = 20f; // 20未満にはしない
			
			Rect rect = new Rect();
			paint.getTextBounds(text, 0, 1, rect);
			float textHeight = rect.height();

			while (height < textHeight) {
				if (minSize >= size){
					size = minSize;
					break;
				}
				
				size--;
				paint.setTextSize(size);
				rect = new Rect();
				paint.getTextBounds(text, 0, 1, rect);
				textHeight = rect.height();
			}
			while (width < textWidth) {
				if (minSize >= size){
					size = minSize;
					break;
				}
				size--;
				paint.setTextSize(size);
				textWidth = paint.measureText(text);
			}
		}else size = p.getTextSize();
		
		return size;
		
	}
	
	private int getBarPosition(int x) {
    	int posX = x;
    	int MODE_12_POSITION = 1;
        posX -= getX0();
        float xscale = getBarRegion();

        // Slot i covers posX from (i+0.5) to (i+1.5) regions; with 61.5 px regions, posX 100 gives
        // 1.13, which is slot 1. The int cast truncates toward zero, so points left of half a
        // region also give 0.
        int num = (int)(((float)posX - (xscale / 2f)) / xscale);
        float numf = ((float)posX - (xscale / 2f)) / xscale;
        // In 12-hour mode the fraction picks one of three data indices per slot after the
        // decrement: above 0.66 gives 2(num+1)-1, from 0.33 up gives 2num, and below that gives
        // 2num-1. numf of 1.8, 1.5 and 1.1 give 3, 2 and 1, and num 0 takes the middle branch so
        // the result is never negative.
        if (mMode == GRID_X_MODE_DAY_12) {
        	float rest = numf - (int)numf;
        	if (0.66f < rest) {//1/3と2/3
        		num = (num+1)*2;
        	}else if(0.33f <= rest || num == 0) {
        		num = num*2 + MODE_12_POSITION;
        	}else {
        		num = num*2;
        	}
        	num--;
        	Log.v("LineBarGraph", String.format("numf:%.2f rest:%.2f num:%d", numf, rest, num));
        }
        // Indices past the last x grid entry are clamped to getGridNum() - 1.
        int max = getDataNum();
        if (max <= num) {
        	num = max - 1;
        }
        return num;
	}
	
	private void checkPosition(int x) {
		int nowBar = getBarPosition(x);
		// The listener and the redraw fire only when the index changes, so moving within one slot
		// does nothing.
		if (nowBar != mSelectedBarNum) {
			mSelectedBarNum = nowBar;
			if (mListener != null) {
				mListener.touchPosition(mSelectedBarNum);
			}			
			invalidate();
		}
	}
	private boolean isTouchedGraph(float x, float y) {
    	// Bounds are inclusive, compared after truncating to int, and use the padding positions
    	// before mirroring.
    	boolean touched = ((int) x >= getX0() && getX1() >= (int) x) && 
    			((int) y >= getY0() && getY1() >= (int) y);
    	return touched;
   }
	
	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	boolean mDownTouch = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 // Only events inside the plot area are handled. DOWN returns true, and UP after a DOWN
		 // calls performClick and returns true; every other case returns false.
		 super.onTouchEvent(event);
	        float x = event.getX();
        float y = event.getY();
        if (isTouchedGraph(x, y)) {
            // MotionEventオブジェクトからアクションを取得
	        	int action = event.getAction();
	        switch (action) {
		        case MotionEvent.ACTION_DOWN:
		        	mDownTouch = true;
		    	    checkPosition((int)x);
		            return true;
		        case MotionEvent.ACTION_UP:
		        	if (mDownTouch) {
		        		performClick();
		        		return true;
		        	}
		        case MotionEvent.ACTION_MOVE:
		    	    checkPosition((int)x);
		    	    break; 
	        }
        }
        
		return false;
	}
}
