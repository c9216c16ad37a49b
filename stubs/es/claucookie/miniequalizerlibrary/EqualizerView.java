/*
 * Stand-in for the mini equalizer library, which no registry here serves: three bars that rise
 * and fall while animating and stand still when stopped, with only the members this app calls.
 */
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class EqualizerView extends View {

    private final Paint paint = new Paint();
    private final Random random = new Random();
    private final float[] heights = {0.4f, 0.8f, 0.6f};
    private boolean animating;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void animateBars() {
        animating = true;
        invalidate();
    }

    public void stopBars() {
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (float) heights.length;
        for (int i = 0; i < heights.length; i++) {
            canvas.drawRect(i * barWidth + barWidth / 4, getHeight() * (1 - heights[i]),
                    (i + 1) * barWidth - barWidth / 4, getHeight(), paint);
            if (animating) {
                heights[i] = 0.2f + 0.8f * random.nextFloat();
            }
        }
        if (animating) {
            postInvalidateDelayed(150);
        }
    }
}
