/*
 * Holds one series for the graph views: its points, graph type, stroke and bar widths, two colors,
 * Y-axis choice and tag. LineAnimeGraph reads the points, both colors, the stroke width and the
 * axis choice, and it reuses the first color when the second is 0.
 */
package co.briroto.lbgraphlibrary;

import android.graphics.Color;

import java.util.ArrayList;

public class LineBar{
	private ArrayList<GraphPoint> mPoint = new ArrayList<GraphPoint>();
	private int mGraph = 0;
	private float mStrokeWidth = 2f;
	private float mBarWidth = 2f;
	private int mColor = Color.BLACK;
	private int mColor2 = 0;
	private int mUseYGrid = 0;
	private String mTag = LineBarGraph.TAG_USE;

	// コンストラクタ
	public LineBar() {
		// Defaults to LineBarGraph's GRAPH_LINE type and left axis.
		this( LineBarGraph.GRAPH_LINE, LineBarGraph.USE_GRID_LEFT );
	}
	
	public LineBar( int graph, int usegrid ) {
		mGraph = graph;
		mUseYGrid = usegrid;
	}
	

	/*
	 * 
	 * 値取得・設定
	 */
	public ArrayList<GraphPoint> getPoint() {
		// Returns the stored list itself, and setPoint stores the caller's list, so changes show
		// in LineAnimeGraph once its bitmap is rebuilt.
		return mPoint;
	}

	public void setPoint(ArrayList<GraphPoint> mPoint) {
		this.mPoint = mPoint;
	}

	public void addPoint(GraphPoint mPoint) {
		this.mPoint.add(mPoint);
	}

	public int getGraph() {
		return mGraph;
	}

	public void setGraph(int mGraph) {
		this.mGraph = mGraph;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float mStrokeWidth) {
		this.mStrokeWidth = mStrokeWidth;
	}

	public float getBarWidth() {
		return mBarWidth;
	}

	public void setBarWidth(float mBarWidth) {
		this.mBarWidth = mBarWidth;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int mColor) {
		this.mColor = mColor;
	}

	public int getUseYGrid() {
		return mUseYGrid;
	}

	public void setUseYGrid(int mUseYGrid) {
		this.mUseYGrid = mUseYGrid;
	}

	public String getTag() {
		return mTag;
	}

	public void setTag(String mTag) {
		this.mTag = mTag;
	}

	public int getColor2() {
		return mColor2;
	}

	public void setColor2(int mColor2) {
		this.mColor2 = mColor2;
	}

}
