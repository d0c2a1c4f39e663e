package ir.cybero.Tracker.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.cybero.Tracker.R;

public class BtnProgress extends FrameLayout {

    private String text = "";
    private int startColor = Color.parseColor("#1c891c");
    private int endColor = Color.parseColor("#5bb05b");
    View.OnLongClickListener listener=null;


    public BtnProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributeArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BtnProgress,
                0, 0);

        text = attributeArray.getString(R.styleable.BtnProgress_text);
        startColor = attributeArray.getColor(R.styleable.BtnProgress_startColor, Color.parseColor("#1c891c"));
        endColor = attributeArray.getColor(R.styleable.BtnProgress_endColor, Color.parseColor("#5bb05b"));
        attributeArray.recycle();
        initView();
    }

    public BtnProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        TypedArray attributeArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BtnProgress,
                0, 0);

        text = attributeArray.getString(R.styleable.BtnProgress_text);
        startColor = attributeArray.getColor(R.styleable.BtnProgress_startColor, Color.parseColor("#1c891c"));
        endColor = attributeArray.getColor(R.styleable.BtnProgress_endColor, Color.parseColor("#5bb05b"));
        attributeArray.recycle();


        initView();
    }

    private void initView() {
        ProgressBar progressBar;
        View view = inflate(getContext(), R.layout.btn_progress, this);
        progressBar = view.findViewById(R.id.progressBar);

        //Create a new gradient color
        GradientDrawable gradient1 = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{startColor, endColor});

        gradient1.setCornerRadius(20f);


        float[] outerR = new float[]{20, 20, 20, 20, 20, 20, 20, 20};
        RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(Color.parseColor("#55ffffff"));
        ClipDrawable progress = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable drawables[] = new Drawable[2];
        drawables[0] = gradient1;
        drawables[1] = progress;
        progressBar.setProgressDrawable(new LayerDrawable(drawables));

        TextView textView = view.findViewById(R.id.textView);
        textView.setText(text);
        view.setOnLongClickListener(view1 -> {
            int px[] = {1};
            progressBar.setProgress(0);
            new CountDownTimer(2000, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!view.isPressed()) {
                        progressBar.setProgress(0);
                        cancel();
                    } else {
                        progressBar.setProgress(px[0]);
                        px[0]++;
                    }
                }

                @Override
                public void onFinish() {
                    if(listener!=null){
                        listener.onLongClick(view1);
                    }
                    progressBar.setProgress(0);

                }
            }.start();
            return true;
        });


    }

    public void setOnFinishLongClick(OnLongClickListener listener){
        this.listener=listener;
    }
    public void setText(String text) {
        this.text = text;
        ((TextView) findViewById(R.id.textView)).setText(text);
    }
}
