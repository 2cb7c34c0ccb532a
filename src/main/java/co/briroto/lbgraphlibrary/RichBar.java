/*
 * Extends LineBar with a second colour, a second point list and two extra colours, with defaults
 * red, black and red. getPoint2 returns the stored list itself, so changes through it alter this
 * bar. setPoint2 keeps the caller's list rather than copying it.
 */
package co.briroto.lbgraphlibrary;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * LineBar拡張クラス<br>
 */
public class RichBar extends LineBar {


    private int mColor2 = Color.RED;

    private ArrayList<GraphPoint> mPoint2 = new ArrayList<GraphPoint>();

    private int mColorEx1 = Color.BLACK;

    private int mColorEx2 = Color.RED;

    @Override
    public int getColor2() {
        return mColor2;
    }

    @Override
    public void setColor2(int color2) {
        mColor2 = color2;
    }

    public ArrayList<GraphPoint> getPoint2() {
        return mPoint2;
    }

    public void setPoint2(ArrayList<GraphPoint> point2) {
        this.mPoint2 = point2;
    }

    public int getColorEx1() {
        return mColorEx1;
    }

    public void setColorEx1(int ColorEx1) {
        mColorEx1 = ColorEx1;
    }

    public int getColorEx2() {
        return mColorEx2;
    }

    public void setColorEx2(int ColorEx2) {
        mColorEx2 = ColorEx2;
    }

}
