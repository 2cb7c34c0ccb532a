/*
 * Shrinks the button's text one pixel at a time from 30 px until it fits in the view width minus
 * 90 px, stopping at 10 px. The size is recomputed after every layout pass and every text change.
 */
package jp.co.mirira.WattnowLite;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * 文言調整用のボタン
 *
 */
public class CustomButton extends Button {

    private static final float MAX_TEXT_SIZE = 30.0f;
    private static final float MIN_TEXT_SIZE = 10.0f;
    private float SET_TEXT_SIZE = 0.0f;


    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        resize();
    }

    private void resize() {
        Paint paint = new Paint();
        int viewWidth = getWidth(); // ビューの幅

        // Example: a 300 px wide view leaves 210 px for text. Before the first layout the width is
        // 0, so the target is negative and the size drops straight to 10 px.
        float textSize = MAX_TEXT_SIZE;

        // 設定した大きさから1pxずつ小さくしてぴったりの大きさを抽出
        paint.setTextSize(textSize);

        // パディングを考慮
        float textWidth = paint.measureText(getText().toString());
        while (viewWidth-90 < textWidth) {
            if(MIN_TEXT_SIZE >= textSize){
                textSize = MIN_TEXT_SIZE;
                break;
            }
            textSize--;
            paint.setTextSize(textSize);
            textWidth = paint.measureText(getText().toString());
        }

        // The size is set in raw pixels, matching the pixel sizes the Paint measured with.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
