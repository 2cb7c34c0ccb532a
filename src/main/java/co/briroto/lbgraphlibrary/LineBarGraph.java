/*
 * Draws one or more data series as lines or bars inside a padded plot rectangle, with dashed grid
 * lines, Y-axis scale labels on the left and optionally the right, X-axis labels below, and
 * optional estimate markers, and lets the user pick an X slot by touch. Callers set the X mode
 * through a setMode overload (which fills the X grid names and the slot count mCount), supply
 * grids and series, then invalidate. onDraw picks a normal layout or a double layout that splits
 * the plot at half height, with bar series above and all other series mirrored below. Each frame
 * is painted into a new off-screen bitmap and then copied to the view canvas, and label sizes are
 * shrunk per frame by getStringSize to fit their cells. A touch inside the plot is mapped by
 * getBarPosition to an index, stored in mSelectedBarNum, reported to the listener and drawn as a
 * vertical selection line.
 */
package co.briroto.lbgraphlibrary;

import android.content.Context;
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

public class LineBarGraph extends View {
    /**
     * Compared with LineBar.getUseYGrid() in drawNormalGraph. Any value other than USE_GRID_LEFT
     * scales the series on the right grid.
     */
    public static final int USE_GRID_LEFT = 0;
    public static final int USE_GRID_RIGHT = 1;
    public static String TAG_USE = "use";
    public static String TAG_HATUDEN = "gen";
    /**
     * Values of LineBar.getGraph(). The normal layout draws anything other than GRAPH_LINE as
     * bars, and the double layout sends anything other than GRAPH_BAR to the lower half.
     */
    public static final int GRAPH_LINE = 0;
    public static final int GRAPH_BAR = 1;
    /**
     * Checked in onDraw: GRAPH_TYPE_DOUBLE selects the split layout, and every other value selects
     * the normal one.
     */
    public static final int GRAPH_TYPE_NORMAL = 0;
    public static final int GRAPH_TYPE_DOUBLE = 1;
    /**
     * Only the two day modes rebuild the X names through setMode(int). DAY_12 also changes
     * getPoint, getXGridString, getBarPosition and the selection line so that each slot covers two
     * data points.
     */
    public static int GRID_X_MODE_DAY_24 = 0;
    public static int GRID_X_MODE_DAY_12 = 1;
    public static final int GRID_X_MODE_WEEK = 2;
    public static final int GRID_X_MODE_MONTH = 3;
    /**
     * Takes effect only through setMode(int, ArrayList).
     */
    public static final int GRID_X_MODE_SEKISAN = 4;
    protected Paint mPaint;
    protected ArrayList<LineBar> mGraphData = new ArrayList<LineBar>();
    protected GridLine mLeftGrid;
    public boolean mUseRightGrid = false;
    protected boolean mUseRightGridLine = false;
    protected GridLine mRightGrid;
    protected boolean mUseXGridLine = true;
    protected GridLine mXGrid;
    protected float mGridXWidth = 1;
    protected int mMode = GRID_X_MODE_DAY_24;
    /**
     * Number of X slots drawn. The plot width is split into mCount + 1 equal parts, and slot i is
     * centred (i + 1) parts from the left edge.
     */
    protected int mCount = 12;
    /**
     * -1 means nothing is selected and no selection line is drawn. In DAY_12 mode this holds a
     * data index rather than a slot index, as produced by getBarPosition.
     */
    protected int mSelectedBarNum = -1;
    protected int mSelectedLineColor = 0xff000000;
    protected float mSelectedLineWidth = 2;
    public int mGraphType;
    /**
     * Margins read from the view's own styled attributes, not the View's built-in padding. They
     * bound the plot rectangle and hold the axis labels, and mPaddingRight also sets the size of
     * the estimate markers.
     */
    protected int mPaddingRight;
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingBottom;
    
    /**
     * Both are replaced on every draw and hold the frame that is copied to the view canvas at the
     * end of the draw.
     */
    protected Bitmap mCanvasImage;
    protected Canvas mCanvas;
    
    private Context mContext;
    private LineBarGraphListener mListener;
    /**
     * -1 means no marker is drawn. Any other value is placed on the right grid's scale, even when
     * the right grid is not shown.
     */
    private float mEstUse = -1;
    private float mEstGen = -1;
    private int mEstUseColor = Color.RED;
    private int mEstGenColor = Color.BLUE;
    protected int mBackgroundColor;
    /**
     * Upper bound for label text size, chosen in the constructor from screen density and height.
     */
    protected float mMaxTextSize;
    

    public LineBarGraph(Context context) {
        this(context, null);
    }

    public LineBarGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Passes 0 as the default style to View, and reads the colour and padding from the
     * theme-resolved attributes.
     */
    public LineBarGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);
        mContext = context;

        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(mContext.getResources().getDisplayMetrics());
        float dp = dm.density;
        float pxY = dm.heightPixels;
        
        // Small text is used only for low-density, short screens. For example, density 1.0 with a
        // height of 1280 px gives 25, while density 2.0 gives 40 whatever the height.
        if(dp < 1.4 && pxY < 1300){
            mMaxTextSize = 25;
        }else{
            mMaxTextSize = 40;
        }

        mPaint = new Paint();
        mLeftGrid = new GridLine();
        mRightGrid = new GridLine();
        mXGrid = new GridLine();
        
        // 背景色と余白の取得
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LineBarGraph,
                0, 0);
        // Missing attributes default to white and zero padding.
        mBackgroundColor = a.getColor(R.styleable.LineBarGraph_lineBackground, Color.WHITE);
        mPaddingRight = (int)a.getDimension(R.styleable.LineBarGraph_paddingRight, 0);
        mPaddingLeft = (int)a.getDimension(R.styleable.LineBarGraph_paddingLeft, 0);
        mPaddingTop = (int)a.getDimension(R.styleable.LineBarGraph_paddingTop, 0);
        mPaddingBottom = (int)a.getDimension(R.styleable.LineBarGraph_paddingBottom, 0);
        // A TypedArray must be recycled once its values have been read.
        a.recycle();
    }

    public void setListener(LineBarGraphListener listener) {
        mListener = listener;
    }

    public int getMode() {
        return mMode;
    }

    public void setGraphType(int graphType) {
        mGraphType = graphType;
    }

    public int getGraphType() {
        return mGraphType;
    }

    /**
     * Other modes only store the value and leave the X names and mCount as they were, so month,
     * week and sekisan setup come from the overloads.
     */
    public void setMode(int mode) {
        mMode = mode;
        if (mode == GRID_X_MODE_DAY_24 || mode == GRID_X_MODE_DAY_12) {
            setDayMode();
        }
    }

    /**
     * Acts only for GRID_X_MODE_SEKISAN, which fixes the slot count at 2 whatever the length of
     * xname. For other modes only mMode changes.
     */
    public void setMode(int mode, ArrayList<String> xname) {
        mMode = mode;
        if (mode == GRID_X_MODE_SEKISAN) {
            setSekisanMode(xname);
            setDispCount(2);
        }
    }

    private void setSekisanMode(ArrayList<String> xname) {
        mXGrid.clearGridName();
        mXGrid.addGridNameSekisan(xname);
    }

    /**
     * Calls setWeekMode for any mode passed, so seven date labels replace whatever setMode(mode)
     * built.
     */
    public void setMode(int mode, Calendar cal) {
        setMode(mode);
        setWeekMode(cal);
    }

    /**
     * Builds count labels, filling only the odd days. For example, count 5 gives "1", "", "3", "",
     * "5".
     */
    public void setMode(int mode, int count) {
        setMode(mode);
        setDispCount(count);
        mXGrid.clearGridName();
        mXGrid.setUnit("(日)");
        for (int x = 1; x <= count; x++) {
            if (x % 2 == 1) {
                mXGrid.addGridName(String.format("%d", x));                
            } else {
                mXGrid.addGridName("");
            }
        }
    }

    /**
     * Both day modes load the full ARRAY_DAY_24 list. In 12-slot mode, getXGridString reads every
     * second name (index i * 2) instead of using a shorter list.
     */
    public void setDayMode() {
        if (mMode == GRID_X_MODE_DAY_24) {
            setDispCount(24);
        } else {
            setDispCount(12);
        }
        String[] names = getResources().getStringArray(R.array.ARRAY_DAY_24);
        mXGrid.clearGridName();
        mXGrid.addGridName(names);
        mXGrid.setUnit("(時)");
    }

    /**
     * Calendar.MONTH is zero-based, hence the + 1. The loop advances the Calendar passed in by six
     * days, so the caller's object ends on the seventh date.
     */
    public void setWeekMode(Calendar cal) {
        setDispCount(7);
        mXGrid.clearGridName();
        mXGrid.addGridName(String.format("%d月%d日", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
        
        for (int i = 0; i < 6; i++) {
            cal.add(Calendar.DATE, 1);
            mXGrid.addGridName(String.format("%d月%d日", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
        }
    }

    /**
     * The grids are replaced, not cleared, so the X names and unit are gone until a setMode
     * overload or setGridX is called again. mMode and mCount are kept.
     */
    public void resetData() {
        mGraphData.clear();
        mSelectedBarNum = -1;
        mXGrid = new GridLine();
        mRightGrid = new GridLine();
        mLeftGrid = new GridLine();
        mGraphType = GRAPH_TYPE_NORMAL;
    }

    /**
     * Any mode other than DAY_24, including non-day modes, switches to DAY_24.
     */
    public void changeDayData() {
        if (mMode == GRID_X_MODE_DAY_24) {
            mMode = GRID_X_MODE_DAY_12;
        } else {
            mMode = GRID_X_MODE_DAY_24;
        }
        setDayMode();
        invalidate();
    }


    /**
     * Series are drawn in insertion order, so later series paint over earlier ones.
     */
    public void addGraphData(LineBar bar) {
        mGraphData.add(bar);
    }

    public void setGridLeft(GridLine grid) {
        mLeftGrid = grid;
    }

    public void setGridRight(GridLine grid) {
        mRightGrid = grid;
    }

    public void setUseRightGrid(boolean useGrid, boolean useGridLine) {
        mUseRightGrid = useGrid;
        mUseRightGridLine = useGridLine;
    }

    public void setGridX(GridLine grid) {
        mXGrid = grid;
    }

    public void setUseGridX(boolean useGrid) {
        mUseXGridLine = useGrid;
    }

    /**
     * getPoint reads up to index mCount - 1, or 2 * (mCount - 1) in DAY_12 mode, so every series
     * needs at least that many points.
     */
    public void setDispCount(int count) {
        mCount = count;
    }

    /**
     * The converted value is truncated to an int.
     */
    protected int getPxForDip(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources()
                .getDisplayMetrics());
    }

    protected void resetPaint(Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
    }

    /**
     * Dashed pattern of 5 px on and 5 px off, in light grey, used for the interior grid lines.
     */
    protected void setPaintGridLine(Paint paint) {
        resetPaint(paint);
        paint.setPathEffect(new DashPathEffect(new float[] {
                5, 5
        }, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xffb8b8b8);
    }

    /**
     * Width of one slot. For example, a plot width of 650 with mCount 12 gives 50, so slot centres
     * fall at 50, 100, ..., 600 past x0, leaving one half-slot margin at each end.
     */
    protected float getBarRegion() {
        float x = getX0();
        float x1 = getX1();
        float region = x1 - x;
        float regionPerBar = region / (mCount + 1);
        return regionPerBar;
    }

    /**
     * The next four methods give the plot rectangle's edges in view pixels, from the padding
     * fields and the current view size.
     */
    public int getX0() {
        return mPaddingLeft;
    }

    protected int getX1() {
        return (getWidth() - mPaddingRight);
    }

    private int getY0() {
        return mPaddingTop;
    }

    private int getY1() {
        return (getHeight() - mPaddingBottom);
    }

    public void setEstUse(float estUse) {
        mEstUse = estUse;
    }

    public void setEstUseColor(int color) {
        mEstUseColor = color;
    }

    public void setEstGen(float estGen) {
        mEstGen = estGen;
    }

    public void setEstGenColor(int color) {
        mEstGenColor = color;
    }

    public void setSelectedBarNum(int setNum) {
        mSelectedBarNum = setNum;
    }

    public int getSelectedBarNum() {
        return mSelectedBarNum;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mGraphType == GRAPH_TYPE_DOUBLE) {
            drawDoubleGraph(canvas);
        } else {
            drawNormalGraph(canvas);
        }
    }

    /**
     * The normal layout needs at least one series, a non-empty first series and at least one left
     * grid name. Only the first series' point count is checked.
     */
    private boolean checkData() {
        if (mGraphData.size() == 0) {
            return false;
        } else if (mGraphData.get(0).getPoint().size() == 0) {
            return false;
        } else if (mLeftGrid.getGridNameAll().size() == 0){
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * The whole frame is built in mCanvasImage in layers: grid lines, axis labels, series,
     * selection line, outline and estimate markers, then copied to the view canvas. The early
     * return below leaves before that copy.
     */
    private void drawNormalGraph(Canvas canvas) {
        mCanvasImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mCanvasImage);
        mCanvas.drawColor(mBackgroundColor);
        
        resetPaint(mPaint);

        if (!checkData()) {
            return;
        }

        float h = getHeight() - mPaddingBottom - mPaddingTop;
        float w = getWidth() - mPaddingLeft - mPaddingRight;

        float x, x1, y, y1;
        x = mPaddingLeft;
        y = mPaddingTop;
        x1 = getWidth() - mPaddingRight;
        y1 = getHeight() - mPaddingBottom;

        // バーのx軸の間隔をきめる
        float barX = getBarRegion();

        // 左Y軸のグリッドの描画
        if (mLeftGrid.getGridNum() > 2) {
            // Only the interior levels get lines, because the outline drawn later covers the top
            // and bottom edges. For example, 5 levels over h = 400 give a spacing of 100 and lines
            // at y + 100, 200 and 300.
            float gridYWidth = h / (mLeftGrid.getGridNum() - 1);
            for (int i = 1; i < mLeftGrid.getGridNum() - 1; i++) {
                float lineY = y + gridYWidth * i;
                setPaintGridLine(mPaint);
                mCanvas.drawLine(x, lineY, x1, lineY, mPaint);
            }
        }

        // keep leftTextSize
        float maxTextSize = mMaxTextSize;
        // Gap in pixels between the plot edge and the labels, used on every side.
        float xSpacing = 5;
        mPaint.setTextSize(maxTextSize);
        mPaint.setTypeface(Typeface.DEFAULT);
        // A left label cell is the left padding minus one gap on each side wide and one grid step
        // tall. getStringSize returns the smallest size at which every name fits, but never below
        // 20.
        float leftMaxW = mPaddingLeft - xSpacing * 2;
        float comH = 0, comW = leftMaxW;
        if (mLeftGrid.getGridNum() - 1 > 0) {
            comH = h / (mLeftGrid.getGridNum() - 1);
            float tratio = getStringSize(comW, comH, mPaint, mLeftGrid.getGridNameAll());
            if (tratio < maxTextSize) {
                maxTextSize = tratio;
            }
            mPaint.setTextSize(maxTextSize);
            
            // The right labels shrink the same maxTextSize, so both Y axes end up with one common
            // size.
            if (mUseRightGrid) {
                if (mRightGrid.getGridNum() - 1 > 0) {
                    comH = h / (mRightGrid.getGridNum() - 1);
                    tratio = getStringSize(mPaddingRight - xSpacing * 2, comH, mPaint, mRightGrid.getGridNameAll());
                    if (tratio < maxTextSize) {
                        maxTextSize = tratio;
                    }
                    mPaint.setTextSize(maxTextSize);
                }
            }

            // 左Y軸の単位
            if (!mLeftGrid.getUnit().equals("")) {
                String gridName = mLeftGrid.getUnit();
                comW = mPaddingLeft - xSpacing * 2;
                comH = h / (mLeftGrid.getGridNum() - 1);
                tratio = getStringSize(comW, comH, mPaint, gridName);
                if (tratio < maxTextSize) {
                    maxTextSize = tratio;
                }
            }
        }

        // 左Y軸のスケールを描画
        if (mLeftGrid.getGridNum() - 1 > 0) {
            resetPaint(mPaint);
            mPaint.setTextSize(maxTextSize);
            mPaint.setColor(mLeftGrid.getLabelColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Ascent is negative, so this lowers the baseline by half the glyph height to centre
            // text on y1. For example, ascent -30 and descent 8 put the baseline 11 px below y1.
            float baseLine = y1 - (fm.ascent + fm.descent) / 2;
            // Name r is drawn at level r counted from the bottom: index 0 sits on the plot bottom
            // and the last index on the plot top.
            for (int r = 0; r <= mLeftGrid.getGridNum() - 1; r++) {
                float pozY = baseLine + -(h / (mLeftGrid.getGridNum() - 1) * r);
                mCanvas.drawText(mLeftGrid.getGridName(r), mPaddingLeft - xSpacing, pozY, mPaint);
            }

            // 左Y軸の単位
            if (!mLeftGrid.getUnit().equals("")) {
                String gridName = mLeftGrid.getUnit();
                mPaint.setTextSize(maxTextSize);
                Rect bounds = new Rect();
                mPaint.getTextBounds(gridName, 0, 1, bounds);
                // The level offset equals h, so the unit sits above the top label, raised by the
                // first character's height plus one gap.
                float pozY = baseLine + -(h / (mLeftGrid.getGridNum() - 1) * (mLeftGrid.getGridNum() - 1))
                        - bounds.height() - xSpacing;
                mCanvas.drawText(gridName, mPaddingLeft - xSpacing, pozY, mPaint);
            }
        }

        // 右Y軸の範囲のグリッドを描画
        if (mUseRightGrid) {
            if (mUseRightGridLine) {
                
                if (mRightGrid.getGridNum() > 2) {
                    float gridYWidth = h / (mRightGrid.getGridNum() - 1);
                    for (int i = 1; i < mRightGrid.getGridNum() - 1; i++) {
                        float lineY = y + gridYWidth * i;
                        // 1~上から２番目から最後の1つ手前まで線をのばす
                        resetPaint(mPaint);
                        mPaint.setStrokeWidth(1);
                        mPaint.setColor(mRightGrid.getLineColor());
                        mCanvas.drawLine(x, lineY, x1, lineY, mPaint);
                    }
                }
            }

            // Right labels are left-aligned, starting one gap to the right of the plot.
            if (mRightGrid.getGridNum() - 1 > 0) {
                resetPaint(mPaint);
                mPaint.setTextSize(maxTextSize);
                mPaint.setColor(mRightGrid.getLabelColor());
                mPaint.setTextAlign(Paint.Align.LEFT);
                Paint.FontMetrics fm = mPaint.getFontMetrics();
                float baseLine = y1 - (fm.ascent + fm.descent) / 2;
                for (int r = 0; r <= mRightGrid.getGridNum() - 1; r++) {
                    float pozY = baseLine + (-(h / (mRightGrid.getGridNum() - 1) * r));
                    mCanvas.drawText(mRightGrid.getGridName(r), getWidth() - mPaddingRight + xSpacing, pozY, mPaint);
                }

                // 右Y軸の単位
                if (!mRightGrid.getUnit().equals("")) {
                    String gridName = mRightGrid.getUnit();
                    comW = mPaddingRight - xSpacing * 2;
                    comH = h / (mRightGrid.getGridNum() - 1);
                    // The unit's fitted size is applied to the paint only when it is smaller, and
                    // only for this unit text.
                    float ratio = getStringSize(comW, comH, mPaint, gridName);
                    if (ratio < maxTextSize) {
                        mPaint.setTextSize(ratio);
                    }
                    Rect bounds = new Rect();
                    mPaint.getTextBounds(gridName, 0, 1, bounds);
                    float pozY = baseLine + (-(h / (mRightGrid.getGridNum() - 1) * (mRightGrid.getGridNum() - 1)))
                            - bounds.height() - xSpacing;
                    mCanvas.drawText(gridName, getWidth() - mPaddingRight + xSpacing, pozY, mPaint);
                }
            }
        }

        // X軸の目盛りを描画
        if (mCount >= 1) {
            // 縦線を描く
            if (mUseXGridLine) {
                setPaintGridLine(mPaint);
                for (int i = 0; i < mCount; i++) {
                    // One line per slot centre, shifted left by half the X grid width.
                    float lineX = (i + 1) * barX + x - mGridXWidth / 2;
                    mCanvas.drawLine(lineX, y, lineX, y1, mPaint);
                }
            }

            // x label
            resetPaint(mPaint);
            float maxLabelSize = mMaxTextSize;
            mPaint.setTextSize(maxLabelSize);
            // Cells are sized from the number of X names, not mCount. In DAY_12 mode that is 24
            // names across 12 slots.
            comW = w / mXGrid.getGridNameAll().size();
            comH = mPaddingBottom - xSpacing * 2;
            float ratio = getStringSize(comW, comH, mPaint, mXGrid.getGridNameAll());
            if (ratio < maxLabelSize) {
                mPaint.setTextSize(ratio);
            }
            mPaint.setColor(mXGrid.getLabelColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float fontHeight = fm.descent - fm.ascent;
            for (int i = 0; i < mCount; i++) {
                String text = getXGridString(i);
                float textX = (i + 1) * barX + x;
                // The label baseline sits one font height plus one gap below the plot bottom.
                float realBottom = y1 +fontHeight;
                mCanvas.drawText(text, textX, realBottom + xSpacing, mPaint);
            }

            // The unit is drawn with the centred paint at the plot's right edge, just below the
            // labels.
            if (!mXGrid.getUnit().equals("")) {
                String gridName = mXGrid.getUnit();
                comW = w / mXGrid.getGridNameAll().size();
                comH = mPaddingBottom - xSpacing * 2;
                ratio = getStringSize(comW, comH, mPaint, mXGrid.getGridNameAll());
                if (ratio < maxLabelSize) {
                    mPaint.setTextSize(ratio);
                }

                Rect bounds = new Rect();
                mPaint.getTextBounds(gridName, 0, 1, bounds);
                float h2 = fm.descent - fm.ascent;
                float pozY = y1 + h2 - xSpacing + bounds.height();
                mCanvas.drawText(gridName, x1, pozY, mPaint);
            }
        }

        // グラフのバーを描画
        for (LineBar baritem : mGraphData) {
            float max,
            min;
            // Each series chooses its own vertical range, so left and right series can share the
            // plot at different scales.
            if (baritem.getUseYGrid() == USE_GRID_LEFT) {
                max = mLeftGrid.getMax();
                min = mLeftGrid.getMin();
            } else {
                max = mRightGrid.getMax();
                min = mRightGrid.getMin();
            }

            if (baritem.getGraph() == GRAPH_LINE) {
                resetPaint(mPaint);
                mPaint.setStrokeWidth(baritem.getStrokeWidth());
                mPaint.setColor(baritem.getColor());
                // The first point only sets the starting position. Each later point draws a
                // segment from the previous one, so mCount points give mCount - 1 segments.
                float lastX = 0, lastY = 0;
                for (int i = 0; i < mCount; i++) {
                    GraphPoint point = getPoint(baritem, i);
                    float ty = getPerY(min, max, point.getY());

                    if (i == 0) {
                        lastX = x + barX;
                        lastY = y1 - h * ty;
                    } else {
                        float newX = x + (i + 1) * barX;
                        float newY = y1 - h * ty;
                        resetPaint(mPaint);
                        // The dotted flag of the segment's end point makes that segment dashed.
                        // For example, a dotted point 3 dashes the segment from point 2 to point
                        // 3. The width and colour set next replace the ones set here, but the dash
                        // stays.
                        if (point.isDot()) {
                            mPaint.setPathEffect(new DashPathEffect(new float[] {
                                    5, 5
                            }, 0));
                            mPaint.setStyle(Paint.Style.STROKE);
                            mPaint.setStrokeWidth(1);
                            mPaint.setColor(baritem.getColor());
                        }
                        mPaint.setStrokeWidth(baritem.getStrokeWidth());
                        mPaint.setColor(baritem.getColor());
                        mCanvas.drawLine(lastX, lastY, newX, newY, mPaint);
                        lastX = newX;
                        lastY = newY;
                    }
                }

                resetPaint(mPaint);
                // Markers are drawn after all segments so they sit on top. Their radius is the
                // series' bar width, and their colour comes from each point.
                for (int i = 0; i < mCount; i++) {
                    GraphPoint p = getPoint(baritem, i);
                    mPaint.setColor(p.getColor());
                    float ty = getPerY(min, max, p.getY());
                    mCanvas.drawCircle((i + 1) * barX + x, y1 - h * ty, baritem.getBarWidth(), mPaint);
                }
            } else {
                resetPaint(mPaint);
                // Bar width is a fraction of the slot width. For example, barX 50 and a bar width
                // of 0.6 give a 30 px bar centred on the slot, plus 1 px on the right.
                float barW = barX * baritem.getBarWidth();
                for (int i = 0; i < mCount; i++) {
                    GraphPoint point = getPoint(baritem, i);
                    mPaint.setColor(point.getColor());

                    float ty = getPerY(min, max, point.getY());

                    float barX0 = (i + 1) * barX + x - barW / 2;
                    float rx1 = barX0 + barW + 1;

                    // getPerY caps ty at 1, so a bar never rises above the plot top.
                    mCanvas.drawRect(barX0, y1 - h * ty, rx1, y1, mPaint);
                }
            }
        }

        // 選択したBarのラインを表示
        if (mSelectedBarNum > -1) {
            resetPaint(mPaint);
            mPaint.setColor(mSelectedLineColor);

            mPaint.setStrokeWidth(mSelectedLineWidth);
            float xx = 0;
            // In DAY_12 mode the index is a data index, so data index 2k lands on slot k at (k +
            // 1) * barX, and an odd index lands halfway between slots. For example, index 3 lands
            // at 2.5 * barX. The remaining terms centre the stroke.
            if (mMode == GRID_X_MODE_DAY_12) {
                xx = barX / 2 * (mSelectedBarNum + 2) + x - mSelectedLineWidth / 2 + 1;
            } else {
                xx = (mSelectedBarNum + 1) * barX + x - mSelectedLineWidth / 2 + 1;
            }
            mCanvas.drawLine(xx, y, xx, y1, mPaint);
        }

        // 輪郭を描画する
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.BLACK);
        mCanvas.drawLine(x, y, x, y1, mPaint);
        mCanvas.drawLine(x, y1, x1, y1, mPaint);
        mCanvas.drawLine(x1, y1, x1, y, mPaint);
        mCanvas.drawLine(x1, y, x, y, mPaint);
        
        // Marker height uses the right grid's range. For example, min 0, max 100 and an estimate
        // of 50 put the marker tip halfway up the plot, 5 px right of the plot.
        if (mEstUse != -1) {
            float rx = x1 + 5, ry;
            float ty = getPerY(mRightGrid.getMin(), mRightGrid.getMax(), mEstUse);
            ry = y1 - h * ty;

            Path upper = getEstPath(rx, ry);
            resetPaint(mPaint);
            mPaint.setColor(mEstUseColor);
            mCanvas.drawPath(upper, mPaint);
        }

        if (mEstGen != -1) {
            float rx = x1 + 5, ry;
            float ty = getPerY(mRightGrid.getMin(), mRightGrid.getMax(), mEstGen);
            ry = y1 - h * ty;

            Path upper = getEstPath(rx, ry);
            resetPaint(mPaint);
            mPaint.setColor(mEstGenColor);
            mCanvas.drawPath(upper, mPaint);
        }
        
        canvas.drawBitmap(mCanvasImage, 0, 0, null);
    }

    /**
     * The split layout draws the X axis, a mirrored left scale and dashed lines across the full
     * plot. It then renders bar series into an upper strip and the other series into a lower strip
     * that is flipped vertically, and finishes with the outline, a centre line and the selection
     * line. Only the series count is checked before drawing.
     */
    private void drawDoubleGraph(Canvas canvas) {
        mCanvasImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mCanvasImage);
        mCanvas.drawColor(mBackgroundColor);
        
        resetPaint(mPaint);
        if (mGraphData.size() == 0) {
            return;
        }
        float h = getHeight() - mPaddingBottom - mPaddingTop;
        float w = getWidth() - mPaddingLeft - mPaddingRight;

        float x, x1, y, y1, yhalf;
        x = mPaddingLeft;
        y = mPaddingTop;
        x1 = getWidth() - mPaddingRight;
        y1 = getHeight() - mPaddingBottom;
        // Split line between the upper and lower halves, in view coordinates.
        yhalf = mPaddingTop + h / 2;

        // バーのx軸の間隔をきめる
        float barX = getBarRegion();
        float xSpacing = 5;

        // X軸の目盛りを描画
        if (mCount >= 1) {
            // 縦線を描く
            if (mUseXGridLine) {
                setPaintGridLine(mPaint);
                for (int i = 0; i < mCount; i++) {
                    float lineX = (i + 1) * barX + x - mGridXWidth / 2;
                    mCanvas.drawLine(lineX, y, lineX, y1, mPaint);
                }
            }

            // x label
            resetPaint(mPaint);
            float maxLabelSize = mMaxTextSize;
            mPaint.setTextSize(maxLabelSize);
            float comW = w / mXGrid.getGridNameAll().size();
            float comH = mPaddingBottom - xSpacing * 2;
            float ratio = getStringSize(comW, comH, mPaint, mXGrid.getGridNameAll());
            if (ratio < maxLabelSize) {
                mPaint.setTextSize(ratio);
            }
            mPaint.setColor(mXGrid.getLabelColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float fontHeight = fm.descent - fm.ascent;
            for (int i = 0; i < mCount; i++) {
                String text = getXGridString(i);
                float textX = (i + 1) * barX + x;
                float realBottom = y1 +fontHeight;
                mCanvas.drawText(text, textX, realBottom + xSpacing, mPaint);
            }

            if (!mXGrid.getUnit().equals("")) {
                String gridName = mXGrid.getUnit();
                comW = w / mXGrid.getGridNameAll().size();
                comH = mPaddingBottom - xSpacing * 2;
                ratio = getStringSize(comW, comH, mPaint, mXGrid.getGridNameAll());
                if (ratio < maxLabelSize) {
                    mPaint.setTextSize(ratio);
                }

                Rect bounds = new Rect();
                mPaint.getTextBounds(gridName, 0, 1, bounds);
                float h2 = fm.descent - fm.ascent;
                float pozY = y1 + h2 - xSpacing + bounds.height();
                mCanvas.drawText(gridName, x1, pozY, mPaint);
            }
        }

        // 左Y軸のグリッドの描画
        float maxTextSize = mMaxTextSize;
        mPaint.setTextSize(maxTextSize);
        mPaint.setTypeface(Typeface.DEFAULT);
        if (mLeftGrid.getGridNum() - 1 > 0) {
            // Each half holds N - 1 steps, so a label cell here is half a grid step tall.
            float comH2 = h / (2 * (mLeftGrid.getGridNum() - 1));
            float tratio = getStringSize(mPaddingLeft - xSpacing * 2, comH2, mPaint, mLeftGrid.getGridNameAll());
            if (tratio < maxTextSize) {
                maxTextSize = tratio;
            }
            mPaint.setTextSize(maxTextSize);
    
            // 左Y軸の単位
            if (!mLeftGrid.getUnit().equals("")) {
                String gridName = mLeftGrid.getUnit();
                float comW2 = mPaddingLeft - xSpacing * 2;
                comH2 = h / (mLeftGrid.getGridNum() - 1);
                tratio = getStringSize(comW2, comH2, mPaint, gridName);
                if (tratio < maxTextSize) {
                    maxTextSize = tratio;
                }
            }
        }

        // Builds the mirrored scale: names from last to first, then from the second name up again,
        // giving 2N - 1 labels with the first name in the middle. For example, names 0, 50 and 100
        // become 100, 50, 0, 50, 100.
        ArrayList<String> memori = new ArrayList<String>();
        for (int i = mLeftGrid.getGridNameAll().size() - 1; i >= 0; i--) {
            memori.add(mLeftGrid.getGridName(i));
        }
        for (int i = 1; i < mLeftGrid.getGridNameAll().size(); i++) {
            memori.add(mLeftGrid.getGridName(i));
        }

        // With an odd label count, one of these dashed lines falls on yhalf, where the solid
        // centre line is drawn over it later.
        if (memori.size() > 2) {
            float gridYWidth = h / (memori.size() - 1);
            for (int i = 1; i < memori.size() - 1; i++) {
                float lineY = y + gridYWidth * i;
                setPaintGridLine(mPaint);
                mCanvas.drawLine(x, lineY, x1, lineY, mPaint);
            }
        }

        // 左Y軸のスケールを描画
        if (mLeftGrid.getGridNum() - 1 > 0) {
            resetPaint(mPaint);
            mPaint.setTextSize(maxTextSize);
            mPaint.setColor(mLeftGrid.getLabelColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float baseLine = y1 - (fm.ascent + fm.descent) / 2;
            // The mirrored list is drawn from the bottom up, so both plot edges show the last name
            // and the middle shows the first.
            for (int r = 0; r < memori.size(); r++) {
                float pozY = baseLine + -(h / (memori.size() - 1) * r);
                mCanvas.drawText(memori.get(r), mPaddingLeft - xSpacing, pozY, mPaint);
            }

            // 左Y軸の単位
            if (!mLeftGrid.getUnit().equals("")) {
                String gridName = mLeftGrid.getUnit();
                mPaint.setTextSize(maxTextSize);
                Rect bounds = new Rect();
                mPaint.getTextBounds(gridName, 0, 1, bounds);
                float pozY = baseLine + -(h / (mLeftGrid.getGridNum() - 1) * (mLeftGrid.getGridNum() - 1))
                        - bounds.height() - xSpacing;
                mCanvas.drawText(gridName, mPaddingLeft - xSpacing, pozY, mPaint);
            }
        }

        ArrayList<LineBar> itemMem = new ArrayList<LineBar>();
        ArrayList<LineBar> itemHatsu = new ArrayList<LineBar>();

        // グラフのバーを分ける
        for (LineBar baritem : mGraphData) {
            // In this mode every series is drawn as bars scaled on the left grid, whatever its
            // getUseYGrid value.
            if (baritem.getGraph() == GRAPH_BAR) {
                itemMem.add(baritem);
            } else {
                itemHatsu.add(baritem);
            }
        }

        // 上側のバーを描画
        Bitmap bmpMem = null;
        if (itemMem.size() > 0) {
            bmpMem =  drawGraph(getWidth(), (int)yhalf, itemMem);
        }

        // 下側のバーを描画
        Bitmap bmpHatsu = null;
        if (itemHatsu.size() > 0) {
            bmpHatsu = drawGraph(getWidth(), getHeight() - (int)yhalf, itemHatsu);
        }

        if (bmpMem != null) {
            mCanvas.drawBitmap(bmpMem, 0, 0, null);
        }

        // 下側は上下反転して描画
        if (bmpHatsu != null) {
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            Bitmap bmp2 = Bitmap.createBitmap(bmpHatsu, 0, 0, getWidth(), getHeight() - (int)yhalf, matrix, true);
            mCanvas.drawBitmap(bmp2, 0, yhalf, null);
        }

        // 輪郭を描画する
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.BLACK);
        mCanvas.drawLine(x, y, x, y1, mPaint);
        mCanvas.drawLine(x, y1, x1, y1, mPaint);
        mCanvas.drawLine(x1, y1, x1, y, mPaint);
        mCanvas.drawLine(x1, y, x, y, mPaint);
        mCanvas.drawLine(x, yhalf, x1, yhalf, mPaint);

        // 選択したBarのラインを表示
        if (mSelectedBarNum > -1) {
            resetPaint(mPaint);
            mPaint.setColor(mSelectedLineColor);

            mPaint.setStrokeWidth(mSelectedLineWidth);
            float xx = 0;
            if (mMode == GRID_X_MODE_DAY_12) {
                xx = barX / 2 * (mSelectedBarNum + 2) + x - mSelectedLineWidth / 2 + 1;
            } else {
                xx = (mSelectedBarNum + 1) * barX + x - mSelectedLineWidth / 2 + 1;
            }
            mCanvas.drawLine(xx, y, xx, y1, mPaint);
        }
        
        canvas.drawBitmap(mCanvasImage, 0, 0, null);
    }

    /**
     * Draws bars only, growing up from the strip's bottom edge and scaled on the left grid. The
     * usable height subtracts the top padding for bar series and the bottom padding for others.
     * Because the strips are yhalf and getHeight() - yhalf tall, both leave exactly half the plot
     * height: a value at the grid maximum reaches the plot top above, or after flipping, the plot
     * bottom below.
     */
    private Bitmap drawGraph(int w, int h, ArrayList<LineBar> items) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(bitmap);
        
        float h0 = 0;
        resetPaint(mPaint);
        float barX = getBarRegion();

        float max = mLeftGrid.getMax();
        float min = mLeftGrid.getMin();

        for (LineBar baritem : items) {
            if (baritem.getGraph() == GRAPH_BAR) {
                h0 = mPaddingTop;
            } else {
                h0 = mPaddingBottom;
            }
            float gHeight = h - h0;

            resetPaint(mPaint);
            float barW = barX * baritem.getBarWidth();
            for (int i = 0; i < mCount; i++) {
                GraphPoint item = getPoint(baritem, i);
                mPaint.setColor(item.getColor());

                float ty;
                ty = getPerY(min, max, item.getY());

                // Same horizontal placement as the normal layout, since the strip is as wide as
                // the view.
                float barX0 = mPaddingLeft + (i + 1) * barX - barW / 2;
                float rx1 = barX0 + barW + 1;

                canvas.drawRect(barX0, h, rx1, h - gHeight * ty, mPaint);
            }
        }
        
        return bitmap;
    }

    /**
     * Builds a triangle pointing left, with its tip at (x, y) and sides of one third of the right
     * padding at ±30 degrees. For example, a padding of 60 gives corners at about (x + 17.3, y ±
     * 10).
     */
    private Path getEstPath(float x, float y) {
        float line = mPaddingRight / 3.0f;
        Path path_upper = new Path();
        path_upper.moveTo(x, y);
        path_upper.lineTo(x + (float) Math.cos(Math.toRadians(30)) * line, y + (float) Math.sin(Math.toRadians(30)) * line);
        path_upper.lineTo(x + (float) Math.cos(Math.toRadians(-30)) * line, y + (float) Math.sin(Math.toRadians(-30)) * line);
        path_upper.close();
        return path_upper;
    }

    /**
     * Scans every series, so the last series matching the type, the tag and a valid position wins.
     * No match, or a stored value of exactly -1, gives "-". Otherwise the value is formatted with
     * one decimal.
     */
    protected String getBarDataFromPos(int pos, String tag, int type) {
        float num = -1;
        for (LineBar baritem : mGraphData) {
            if (baritem.getGraph() == type && baritem.getTag().equals(tag) && pos < baritem.getPoint().size()) {
                num = baritem.getPoint().get(pos).getY();
            }
        }
        if (num == -1) {
            return "-";
        }
        return String.format(Locale.JAPAN, "%.1f", num);
    }

    /**
     * Maps a value to a fraction of the range, capped at 1 but not raised to 0. For example, min 0
     * and max 200 map 50 to 0.25, and 300 to 1.
     */
    protected float getPerY(float min, float max, float yPoint) {
        float ty = (yPoint - min) / (max - min);
        if (ty >= 1) {
            ty = 1;
        }
        return ty;
    }

    /**
     * DAY_12 reads even indices only. For example, slot 5 reads point 10, so a series needs 2 *
     * mCount - 1 points in that mode.
     */
    protected GraphPoint getPoint(LineBar baritem, int i) {
        GraphPoint item;
        if (mMode == GRID_X_MODE_DAY_12) {
            item = baritem.getPoint().get(i * 2);
        } else {
            item = baritem.getPoint().get(i);
        }
        return item;
    }

    /**
     * Day modes label every second slot and pass a single space to the others. For example, slot 3
     * in DAY_24 is blank, and slot 2 in DAY_12 shows name 4.
     */
    protected String getXGridString(int i) {
        String text;
        if (mMode == GRID_X_MODE_DAY_24) {
            if (i % 2 == 0) {
                text = mXGrid.getGridName(i);
            } else {
                text = " ";
            }
        } else if (mMode == GRID_X_MODE_DAY_12) {
            if (i % 2 == 0) {
                text = mXGrid.getGridName(i * 2);
            } else {
                text = " ";
            }
        } else {
            text = mXGrid.getGridName(i);
        }
        return text;
    }

    /**
     * getBarPosition uses this count to clamp touch indices. In day modes it is 24, the size of
     * the data-index range.
     */
    protected int getDataNum() {
        return mXGrid.getGridNum();
    }

    /**
     * Starts from the paint's current size and keeps the smallest size any string needs, never
     * below 20. An empty list returns the paint's size, raised to 20 if smaller.
     */
    protected float getStringSize(float width, float height, Paint paint, ArrayList<String> text) {
        float minSize = 20;
        float textSize = paint.getTextSize();
        for (int i=0;i<text.size();i++) {
            float tratio = getStringSize(width, height, paint, text.get(i));
            if (tratio < textSize) {
                textSize = tratio;
            }
        }
        return textSize < minSize ? minSize : textSize;
    }

    /**
     * Works on a copy, so the caller's paint keeps its size. The size drops one unit at a time,
     * first until the first character's height fits and then until the whole width fits, stopping
     * at 20. An empty string returns the paint's size unchanged.
     */
    protected float getStringSize(float width, float height, Paint paint, String text) {
        float textSize = 0;
        if (!text.equals("")) {
            Paint paintTest = new Paint(paint);
            float textWidth = paintTest.measureText(text);

            textSize = paintTest.getTextSize();
            float minSize = 20;
            Rect bounds = new Rect();
            paintTest.getTextBounds(text, 0, 1, bounds);
            float textHeight = bounds.height();
            while (height < textHeight) {
                if (minSize >= textSize) {
                    return minSize;
                }
                textSize--;
                paintTest.setTextSize(textSize);
                bounds = new Rect();
                paintTest.getTextBounds(text, 0, 1, bounds);
                textHeight = bounds.height();
            }
            while (width < textWidth) {
                if (minSize >= textSize) {
                    return minSize;
                }
                textSize--;
                paintTest.setTextSize(textSize);
                textWidth = paintTest.measureText(text);
            }
        } else {
            textSize = paint.getTextSize();
        }
        return textSize;
    }

    /**
     * Slot k is centred at (k + 1) * barX, so numf is k + 0.5 at that centre. Truncation gives k
     * over the band one slot wide around the centre, and a touch in the first half-slot truncates
     * to 0. For example, barX 50 and posX 130 give numf 2.1, which is slot 2, centred at 150.
     */
    private int getBarPosition(int inputx) {
        int posX = inputx - getX0();
        float x = getBarRegion();
        int count = getDataNum();
        float numf = (posX - x / 2) / x;
        int num = (int) numf;
        // 12本表示ではバー1本が2データ分なので、端数でデータ位置を決める
        if (mMode == GRID_X_MODE_DAY_12) {
            // In 12-slot mode the result is a data index, not a slot. After the final minus one,
            // slot k becomes 2k - 1 in its first third (slot 0 has no hour before it and gives 0),
            // 2k in the middle third and 2k + 1 above 0.66. For example, numf 2.1 gives 3, numf
            // 2.5 gives 4 and numf 2.7 gives 5.
            float rest = numf - (int)numf;
            if (0.66f < rest) {
                num++;
                num = num * 2;
            } else if (0.33f <= rest || num == 0) {
                num = num * 2 + 1;
            } else {
                num = num * 2;
            }
            num = num - 1;
            Log.v("LineBarGraph", String.format("numf:%.2f rest:%.2f num:%d", numf, rest, num));
        }
        // Keeps the index within the X names. For example, with 7 names a touch near the right
        // edge giving 7 becomes 6.
        if (count <= num) {            
            num = count - 1;
        }
        return num;
        
    }

    /**
     * The listener is told and the view redrawn only when the index changes, so moves within one
     * slot cause no callbacks.
     */
    private void checkPosition(int input) {
        int nowBar = getBarPosition(input);
        if (nowBar != mSelectedBarNum) {
            mSelectedBarNum = nowBar;
            if (mListener != null) {
                mListener.touchPosition(mSelectedBarNum);
            }
            invalidate();
        }
    }

    /**
     * Bounds are inclusive on all four sides of the plot rectangle.
     */
    private boolean isTouchedGraph(float inputx, float inputy) {
        int x = (int) inputx;
        int y = (int) inputy;
        if (x >= getX0() && getX1() >= x) {
            if (y >= getY0() && getY1() >= y) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
    
    /**
     * Set on a press inside the plot and checked on release to decide whether to report a click.
     */
    boolean mDownTouch = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        if (!isTouchedGraph(x, y)) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownTouch = true;
                checkPosition((int)x);
                return true;
            case MotionEvent.ACTION_UP:
                if (mDownTouch) {
                    performClick();
                    return true;
                }
                checkPosition((int)x);
                break;
            case MotionEvent.ACTION_MOVE:
                checkPosition((int)x);
                break;
            default:
                return false;
        }
        
        return false;
    }
}
