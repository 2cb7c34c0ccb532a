/*
 * Holds one axis: its label strings, a numeric range, a unit, and the line and label colours. The
 * addGridName overloads append labels and set the range, either as given or by parsing the first
 * label as the minimum and the last as the maximum. Labels accumulate across calls until
 * clearGridName.
 */
package co.briroto.lbgraphlibrary;

import android.graphics.Color;

import java.util.ArrayList;

public class GridLine {
	
	private ArrayList<String> mGridName=new ArrayList<String>();
	private String mUnit = "";
	private float mMax = 0;
	private float mMin = 0;
	
	private int mLineColor = Color.BLACK;
	private int mLabelColor = Color.BLACK;
	
	/**
	 * Appends labels without changing the range.
	 */
	public void addGridNameSekisan(ArrayList<String> grid)
	{
		mGridName.addAll(grid);
	}
	
	public void addGridName(ArrayList<String> grid)
	{
		float max;
		float min;
		// Labels must parse as floats and the list must not be empty; ["0","50","100"] gives a
		// range of 0 to 100.
		max = Float.parseFloat(grid.get(grid.size()-1));
		min = Float.parseFloat(grid.get(0));
		addGridName(grid,max,min);
	}
	
	public void addGridName(ArrayList<String> grid,float max,float min)
	{
		for(int i=0;i<grid.size();i++)
		{
			addGridName(grid.get(i));
		}
		mMax = max;
		mMin = min;
		
	}
	
	public void addGridName(String[] grid)
	{
		float max;
		float min;
		max = Float.parseFloat(grid[grid.length-1]);
		min = Float.parseFloat(grid[0]);
		addGridName(grid,max,min);
	}
	
	public void addGridName(String[] grid,float max,float min)
	{
		for(int i=0;i<grid.length;i++)
		{
			addGridName(grid[i]);
		}
		mMax = max;
		mMin = min;
	}
	
	public void addGridName(int[] grid,float max,float min)
	{
		for(int i=0;i<grid.length;i++)
		{
			addGridName(String.valueOf(grid[i]));
		}
		mMax = max;
		mMin = min;
	}

	
	public void addGridName(String grid)
	{
		mGridName.add(grid);
	}
	
	
	public void clearGridName()
	{
		mGridName.clear();
	}
	
	public String getGridName(int i)
	{
		return mGridName.get(i);
	}
	
	public ArrayList<String> getGridNameAll()
	{
		// Returns the stored list itself, so changes made by the caller alter these labels.
		return mGridName;
	}
	
	public int getGridNum()
	{
		return mGridName.size();
	}
	
	/**
	 * Sets the range from integers without adding labels.
	 */
	public void setRegion(int max,int min)
	{
		mMax = max;
		mMin = min;
	}
	
	public float getMax()
	{
		return mMax;
	}
	
	public float getMin()
	{
		return mMin;
	}
	
	public int getLineColor() {
		return mLineColor;
	}
	public void setLineColor(int mLineColor) {
		this.mLineColor = mLineColor;
	}
	public int getLabelColor() {
		return mLabelColor;
	}
	public void setLabelColor(int mLabelColor) {
		this.mLabelColor = mLabelColor;
	}
	public String getUnit() {
		return mUnit;
	}
	public void setUnit(String mUnit) {
		this.mUnit = mUnit;
	}
}
