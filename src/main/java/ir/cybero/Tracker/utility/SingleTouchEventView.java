/*
 * Signature pad that turns touch events into one black stroke path and paints it over a white
 * background. Each press starts a new stroke, each drag extends it, and clear() wipes the path and
 * asks for a redraw.
 */
package ir.cybero.Tracker.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SingleTouchEventView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public SingleTouchEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is 3 density-independent pixels turned into real pixels, so on a display with
        // density 2 the stroke is 6 px wide.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    // Every stroke is kept in the one path until clear().
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo opens a new sub-path without a line from the last stroke's end, so
                // separate strokes stay apart.
                path.moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                // Only moves ask for a redraw; a press with no move adds a point that draws
                // nothing.
                invalidate();
                return true;
            default:
                // ACTION_UP and every other action fall through here, which leaves the path as the
                // last move left it.
                return false;
        }
    }

    public void clear() {
        path.reset();
        invalidate();
    }
}
