/*
 * Holds one point as float x and y coordinates, a colour and a dot flag; the no-argument
 * constructor places it at the origin.
 */
package co.briroto.lbgraphlibrary;

public class GraphPoint {
	private float mX, mY;
	private boolean dot = false;
	private int mColor;
	public GraphPoint(float x, float y) {
		setX(x);
		setY(y);
	}
	public GraphPoint() {
		this(0, 0);
	}
	public float getX() {
		return mX;
	}
	public void setX(float mX) {
		this.mX = mX;
	}
	public float getY() {
		return mY;
	}
	public void setY(float mY) {
		this.mY = mY;
	}
	public int getColor() {
		return mColor;
	}
	public void setColor(int mColor) {
		this.mColor = mColor;
	}
	public boolean isDot() {
		return dot;
	}
	public void setDot(boolean dot) {
		this.dot = dot;
	}
}
