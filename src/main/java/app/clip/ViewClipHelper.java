/*
 * Masks a ViewGroup's drawing to a shape from a PathHolder.PathProvider. attach must run first: it
 * records the view, sets the paint's transfer mode and a software layer, installs the provider and
 * calls refresh. refresh and onLayout only mark the paths dirty and post an invalidate, and the
 * next draw rebuilds them at the canvas size and paints over the view. On API 27 and below the
 * shape itself is painted with DST_IN, keeping only pixels inside it. On 28 and above the view
 * rectangle minus the shape is painted with DST_OUT, erasing pixels outside it.
 */
package app.clip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.core.view.ViewCompat;

public class ViewClipHelper {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    protected PorterDuffXfermode maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private final Path maskPath = new Path();
    private final Path clipPath = new Path();
    private PathHolder pathHolder = new PathHolder();
    private View view;
    private boolean attached;
    /**
     * Set by refresh and cleared in draw after a rebuild, so updatePath runs once per refresh
     * rather than on every frame.
     */
    private boolean dirty = true;

    public ViewClipHelper() {
        super();

        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
    }

    private void updatePath(int width, int height) {

        // a path for clipping on api level 28+
        clipPath.reset();
        // The rectangle uses the view's own size, while the shape below uses the width and height
        // passed in, which draw takes from the canvas.
        clipPath.addRect(0, 0, 1f * getView().getWidth(), 1f * getView().getHeight(), Path.Direction.CW);

        // With a zero or negative size the shape is not rebuilt: maskPath keeps its previous
        // contents and clipPath stays the full rectangle.
        if (width > 0 && height > 0) {

            // a path for masking on api level <28
            pathHolder.rebuildPath(width, height);
            maskPath.reset();
            maskPath.set(pathHolder.getPath());

            if (Build.VERSION.SDK_INT > 27) {
                // inverse the path for clipping it
                clipPath.op(maskPath, Path.Op.DIFFERENCE);
            }

            // re-apply the current outline provider
            if (Build.VERSION.SDK_INT >= 21 && ViewCompat.getElevation(getView()) > 0)
                try {
                    ViewOutlineProvider outlineProvider = getView().getOutlineProvider();
                    getView().setOutlineProvider(outlineProvider);
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }

        getView().postInvalidate();
    }

    public boolean isActive() {
        // False until attach receives a ViewGroup with isApplicable true; draw and onLayout do
        // nothing while it is false.
        return getView() != null && getView() instanceof ViewGroup && attached;
    }

    public void draw(Canvas canvas) {
        if (!isActive())
            return;

        if (dirty) {
            updatePath(canvas.getWidth(), canvas.getHeight());
            dirty = false;
        }

        canvas.drawPath(Build.VERSION.SDK_INT <= 27 ? maskPath : clipPath, paint);
        if (Build.VERSION.SDK_INT <= 27)
            getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public View getView() {
        return view;
    }

    public void attach(View view, boolean isApplicable, PathHolder.PathProvider provider) {
        this.view = view;
        attached = isApplicable;

        if (!isActive())
            return;

        getView().setDrawingCacheEnabled(true);
        getView().setWillNotDraw(false);
        if (Build.VERSION.SDK_INT <= 27) {
            paint.setXfermode(maskXfermode);
            getView().setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        } else {
            paint.setXfermode(clearXfermode);
            getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        pathHolder.setProvider(provider);

        refresh();
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!isActive())
            return;

        if (changed)
            refresh();
    }

    /**
     * Only schedules work: the paths are rebuilt in the next draw, not here.
     */
    public void refresh() {
        dirty = true;
        getView().postInvalidate();
    }

}
