/*
 * Draws a two-sided bar chart into an offscreen bitmap and copies it onto the view's canvas in
 * onDraw. drawGraph(Canvas) rebuilds that bitmap and draws the vertical grid lines and X labels.
 * It then draws a left axis whose labels mirror around the horizontal midline. Series whose
 * getGraph() is GRAPH_BAR are rendered into an upper-half bitmap, and all other series into a
 * lower-half bitmap that is flipped so its bars grow downward from the midline. Both halves come
 * from the private drawGraph(int, int, ArrayList), which shares and resets mPaint. Borders, the
 * midline and the selected-bar marker are drawn last, on top of the data.
 */
package co.briroto.lbgraphlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.ArrayList;

public class LineBarGraphDouble extends LineBarGraph {


    public LineBarGraphDouble(Context context) {
        super(context);
    }

    public LineBarGraphDouble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineBarGraphDouble(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, 0);
    }

    /**
     * Bitmap初期化<br>
     */
    public void initCanvas() {
        // A new ARGB_8888 bitmap sized to the current view is allocated on every call and replaces
        // the previous mCanvasImage and mCanvas. Width and height must be positive, or
        // Bitmap.createBitmap throws.
        mCanvasImage = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mCanvasImage);
    }

    @Override
    public void onDraw(Canvas canvas2) {

        // All drawing happens offscreen in drawGraph, which finishes by copying the finished
        // bitmap onto this canvas.
        drawGraph(canvas2);
    }

    public void drawGraph(Canvas canvas2) {

        // Must run before anything touches mCanvas, because each draw targets a freshly allocated
        // bitmap.
        initCanvas();

        mCanvas.drawColor(mBackgroundColor);

        resetPaint(mPaint);

        // With no series, the view returns after filling the offscreen background and before the
        // final copy, so nothing reaches canvas2.
        if (mGraphData.size() == 0) {

            return;
        }

        // 計算用変数
        float perX;

        // グラフ描画領域のサイズ
        float drawAreaHeight = (float) getHeight() - mPaddingBottom
                - mPaddingTop;
        float drawAreaWidth = (float) getWidth() - mPaddingLeft
                - mPaddingRight;

        // 軸は点AXYをもとに定義されます

        // A点座標
        float AX = mPaddingLeft;
        float AY = mPaddingTop;
        // X座標
        float XX = getWidth() - mPaddingRight;
        float XY = (float) getHeight() - mPaddingBottom;

        // This is the vertical midline between the two halves. For example, a height of 400 with
        // top padding 20 and bottom padding 40 gives drawAreaHeight 340 and canvasY 20 + 170 =
        // 190.
        float canvasY = mPaddingTop + drawAreaHeight / 2;



        // バー描画領域の幅
        float regionWidth = getBarRegion();


        // 横軸ラベルとバーの隙間
        float GRID_BAR_INT_SIZE = 5f;
        // 縦軸ラベルと目盛りの隙間
        float GRID_GRID_INT_SIZE = 5f;

        ArrayList<LineBar> onTapData = new ArrayList<LineBar>();
        ArrayList<LineBar> underTapData = new ArrayList<LineBar>();

        // グラフを上半分にするか下半分にするかで分けるリスト
        for (LineBar bar : mGraphData) {
            // Bar-type series go to the upper half and every other type goes to the lower, flipped
            // half.
            if (bar.getGraph() == GRAPH_BAR) {
                onTapData.add(bar);
            } else {
                underTapData.add(bar);
            }
        }


        // 横軸目盛り線描画
        if (mCount >= 1) {

            if (mUseXGridLine) {
                setPaintGridLine(mPaint);
                for (int i = 0; i < mCount; i++) {

                    // Grid line i sits at AX + regionWidth * (i + 1), shifted left by half the
                    // grid width so the line is centred there. With regionWidth 50, the lines fall
                    // at AX+50, AX+100, and so on.
                    mCanvas.drawLine(AX + regionWidth * (i + 1) - mGridXWidth
                                    / 2.0f,

                            AY,

                            AX + regionWidth * (i + 1) - mGridXWidth
                                    / 2.0f,

                            XY, mPaint);
                }
            }

            resetPaint(mPaint);

            float textSize = mMaxTextSize;
            // 文字サイズを設定
            mPaint.setTextSize(textSize);
            // Shrinks the label text only when the largest size will not fit one grid-name-wide
            // column within the bottom padding minus a 5px gap on each side.
            float baseStringSize = getStringSize(drawAreaWidth
                            / mXGrid.getGridNameAll().size(),
                    mPaddingBottom - 2 * GRID_BAR_INT_SIZE, mPaint,
                    mXGrid.getGridNameAll());
            if (baseStringSize < textSize)
                mPaint.setTextSize(baseStringSize);

            mPaint.setColor(mXGrid.getLabelColor());
            mPaint.setTextAlign(Paint.Align.CENTER);

            float dy = 0;
            dy = mPaint.getFontMetrics().descent
                    - mPaint.getFontMetrics().ascent;

            // ラベル描画
            for (int i = 0; i < mCount; i++) {
                String str = getXGridString(i);

                // Labels are centred on the same x as their grid line, and the baseline is one
                // text height plus 5px below the plot's bottom edge.
                mCanvas.drawText(str, AX + regionWidth * (i + 1), XY + dy
                        + GRID_BAR_INT_SIZE, mPaint);

            }


            // 右側に単位名描画
            if (!mXGrid.getUnit().equals("")) {

                String gridStringEx = mXGrid.getUnit();

                baseStringSize = getStringSize(drawAreaWidth
                                / mXGrid.getGridNameAll().size(),
                        mPaddingBottom - 2 * GRID_BAR_INT_SIZE, mPaint,
                        mXGrid.getGridNameAll());
                if (baseStringSize < textSize)
                    mPaint.setTextSize(baseStringSize);

                Rect bounds = new Rect();
                // Only the first character's bounds are measured, so the unit is placed by that
                // character's height.
                mPaint.getTextBounds(gridStringEx, 0, 1, bounds);

                mCanvas.drawText(gridStringEx, XX, XY + dy - GRID_BAR_INT_SIZE
                        + bounds.height(), mPaint);
            }
        }

        // 縦軸目盛り値の文字サイズ計算
        float textSize = mMaxTextSize;
        mPaint.setTextSize(textSize);
        mPaint.setTypeface(Typeface.DEFAULT);
        // This needs at least two left-grid names; with fewer, the divisions by getGridNum() - 1
        // below would divide by zero.
        if (mLeftGrid.getGridNum() - 1 > 0) {
            // The height available per label is drawAreaHeight / (2 * (n - 1)), because the
            // mirrored axis has 2(n-1) intervals.
            float sizeEx1 = getStringSize(mPaddingLeft - 2
                                    * GRID_GRID_INT_SIZE, drawAreaHeight
                                    / (2 * (mLeftGrid.getGridNum() - 1)), mPaint,
                            mLeftGrid.getGridNameAll());

            if (sizeEx1 < textSize)
                textSize = sizeEx1;
        }


        // 上半分と下半分の目盛り名を上から順に並べる
        ArrayList<String> gridTotalName = new ArrayList<String>();

        // Builds the mirrored label list, with names in reverse order first and then from index 1
        // forward. For example, names [0, 50, 100] become [100, 50, 0, 50, 100], so name 0 appears
        // once, at the midline.
        for (int i = mLeftGrid.getGridNameAll().size() - 1; i >= 0; i--) {
            gridTotalName.add(mLeftGrid.getGridName(i));
        }

        for (int i = 1; i < mLeftGrid.getGridNameAll().size(); i++) {
            gridTotalName.add(mLeftGrid.getGridName(i));
        }

        if (gridTotalName.size() > 2) {

            float gdamax = 1;
            float gdamin = 0;
            float diff = gdamax - gdamin;

            // 目盛り線描画のループ
            for (int i = 1; i < gridTotalName.size() - 1; i++) {

                // Line i sits at fraction i / (count - 1) of the plot height. The first and last
                // entries are skipped because they coincide with the top and bottom borders. With
                // five entries, lines fall at 0.25, 0.5 and 0.75.
                float dx = diff / (float) (gridTotalName.size() - 1);
                perX = dx * i;

                float tmpY = AY + perX * drawAreaHeight;
                setPaintGridLine(mPaint);

                mCanvas.drawLine(AX, tmpY, XX, tmpY, mPaint);

            }
        }

        // 縦軸目盛り値描画
        if (mLeftGrid.getGridNum() - 1 > 0) {
            resetPaint(mPaint);
            // 文字サイズを決める
            mPaint.setTextSize(textSize);
            mPaint.setColor(mLeftGrid.getLabelColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);

            // Shifts the baseline so each label is vertically centred on its grid position,
            // starting from the bottom edge XY.
            float ddy = XY - (mPaint.getFontMetrics().ascent + mPaint
                    .getFontMetrics().descent) / 2;

            // Labels are placed from the bottom upward by index. Because the list is symmetric,
            // this matches the top-down order.
            for (int i = 0; i < gridTotalName.size(); i++) {
                mCanvas.drawText(gridTotalName.get(i), mPaddingLeft
                        - GRID_GRID_INT_SIZE, ddy - drawAreaHeight
                        / (gridTotalName.size() - 1) * i, mPaint);

            }

            // 縦軸単位名描画
            if (!mLeftGrid.getUnit().equals("")) {

                String gridStringEx = mLeftGrid.getUnit();

                float size = getStringSize(mPaddingLeft - 2
                        * GRID_GRID_INT_SIZE, drawAreaHeight
                        / (mLeftGrid.getGridNum() - 1), mPaint, gridStringEx);

                if (size < textSize)
                    mPaint.setTextSize(size);

                Rect bounds = new Rect();
                mPaint.getTextBounds(gridStringEx, 0, 1, bounds);

                // This reduces to ddy - drawAreaHeight - text height - 5, which places the unit
                // just above the top edge.
                float baseY = ddy
                        - drawAreaHeight
                        / (mLeftGrid.getGridNum() - 1)
                        * (mLeftGrid.getGridNum() - 1) - bounds.height()
                        - GRID_GRID_INT_SIZE;
                mCanvas.drawText(gridStringEx, mPaddingLeft
                        - GRID_GRID_INT_SIZE, baseY, mPaint);
            }
        }

        // オフスクリーン用。上半分にグラフデータを描画
        Bitmap onTapImage = null;
        {
            // 上半分だけのグラフを描画する用に、Y軸方向のサイズを設定する。
            int onTapSizeY = (int) canvasY;
            // The upper bitmap spans from the view's top to the midline, so its bottom edge is the
            // baseline of the upper bars.
            if (onTapData.size() > 0) {
                onTapImage = drawGraph(getWidth(), onTapSizeY, onTapData);
            }
        }


        // オフスクリーン用。下半分にグラフデータを描画
        Bitmap underTapImage = null;
        {
            // 下半分だけのグラフを描画する用に、Y軸方向のサイズを設定する。
            int underTapSizeY = getHeight() - (int) canvasY;
            if (underTapData.size() > 0) {
                // The lower bitmap covers the midline to the view bottom.
                underTapImage = drawGraph(getWidth(), underTapSizeY,
                        underTapData);
            }


        }

        // グラフ領域描画
        if (onTapImage != null) {

            mCanvas.drawBitmap(onTapImage, 0f, 0f, null);
        }
        if (underTapImage != null) {

            // 下半分は上下反転して描画
            Matrix matrix = new Matrix();
            matrix.preScale(1.0F, -1.0F);
            // Flips the whole lower bitmap vertically, so bars drawn from its bottom edge now hang
            // down from its top edge.
            underTapImage = Bitmap.createBitmap(underTapImage, 0, 0, getWidth(), getHeight() - (int) canvasY, matrix, true);


            // Drawn at canvasY, so its top edge, where the flipped bars start, lies on the
            // midline.
            mCanvas.drawBitmap(underTapImage, 0f, canvasY, null);
        }

        // 下半分、上半分の境界線を描画
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.BLACK);
        mCanvas.drawLine(AX, canvasY, XX, canvasY, mPaint);

        // 左辺
        mCanvas.drawLine(AX, AY, AX, XY, mPaint);

        // 下辺
        mCanvas.drawLine(AX, XY, XX, XY, mPaint);

        // 右辺
        mCanvas.drawLine(XX, XY, XX, AY, mPaint);

        // 上辺
        mCanvas.drawLine(XX, AY, AX, AY, mPaint);

        // タップバーを描画
        if (mSelectedBarNum > -1) {

            resetPaint(mPaint);
            mPaint.setColor(mSelectedLineColor);
            mPaint.setStrokeWidth(mSelectedLineWidth);

            // 指定ポイントX座標
            float linePosX;
            // In GRID_X_MODE_DAY_12 the marker uses half-region steps. With regionWidth 40 and bar
            // 2, it sits at 40/2 * 4 = 80 instead of 40 * 3 = 120.
            if (mMode == GRID_X_MODE_DAY_12) {
                linePosX = AX + regionWidth / 2 * (mSelectedBarNum + 2)
                        - mSelectedLineWidth / 2.0f + 1;
            } else {
                linePosX = AX + regionWidth * (mSelectedBarNum + 1)
                        - mSelectedLineWidth / 2.0f + 1;
            }

            // 線描画
            mCanvas.drawLine(linePosX, AY, linePosX, XY, mPaint);

        }


        // Everything is composed offscreen first, then copied onto the view's canvas in one step.
        canvas2.drawBitmap(mCanvasImage, 0f, 0f, null);

    }

    /**
     * Draws one half of the chart. Each series is drawn as filled rectangles that rise from the
     * bitmap's bottom edge, scaled between the left grid's min and max.
     */
    private Bitmap drawGraph(int drawSizeX, int drawSizeY,
                             ArrayList<LineBar> lineBarData) {


        Bitmap image = Bitmap.createBitmap(drawSizeX, drawSizeY,
                Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(image);

        // ペイント初期化
        resetPaint(mPaint);

        // 書き込み用のペイントの設定変数
        float perY;
        float drawAreaHeight = 0;

        // バー描画領域の幅
        float regionWidth = getBarRegion();

        // 最大値、最小値取得
        float gdamax;
        float gdamin;

        gdamax = mLeftGrid.getMax();
        gdamin = mLeftGrid.getMin();


        for (LineBar lineBar : lineBarData) {

            drawAreaHeight = 0;

            if (lineBar.getGraph() == GRAPH_BAR) {

                // The usable height is the bitmap height minus the padding on the outer side of
                // that half. Bars use the top padding, and other series use the bottom padding.
                drawAreaHeight = (float) drawSizeY - mPaddingTop;
            } else {

                drawAreaHeight = (float) drawSizeY - mPaddingBottom;
            }

            resetPaint(mPaint);

            // getBarWidth() is applied as a fraction of the region width.
            float lineWidth = regionWidth * lineBar.getBarWidth();

            for (int i = 0; i < mCount; i++) {

                GraphPoint tmpPoint = getPoint(lineBar, i);
                mPaint.setColor(tmpPoint.getColor());

                // 実Y座標
                float d;

                perY = getPerY(gdamin, gdamax, tmpPoint.getY());
                // Converts the point's Y value into a pixel height within this half.
                d = perY * drawAreaHeight;

                // Centres the bar on grid line i. The extra pixel in drawRect's right edge widens
                // it by 1px.
                float drawBaseX = mPaddingLeft + regionWidth * (i + 1)
                        - lineWidth / 2;

                // バーを四角形で描画
                newCanvas.drawRect(drawBaseX, drawSizeY,
                        drawBaseX + lineWidth + 1,
                        (float) drawSizeY - d, mPaint);
            }
        }


        return image;
    }

}
