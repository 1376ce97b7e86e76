/*
 * Draws the empty frame of a count bar chart on a Canvas: vertical grid lines, horizontal lines
 * that alternate solid and dashed, and count labels down the left side. It also provides helpers
 * that subclasses use for bars and labels. onMeasure takes the view size and then calls
 * initViewSize, which derives the plot area and row spacing. Drawing therefore depends on a
 * measure pass having run first. MAX_COUNT and RANGE_COUNT set the rows, one row per RANGE_COUNT
 * counts.
 */
package jp.ne.gallenor.got.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import jp.ne.gallenor.got.R;

public class BaseCountGraph extends View {

    private static final String TAG = BaseCountGraph.class.getName();
    /**
     * Top of the count scale. The row count is MAX_COUNT / RANGE_COUNT in integer division, so
     * 60/5 gives 12 rows bounded by 13 horizontal lines.
     */
    protected int MAX_COUNT = 60;
    protected int RANGE_COUNT = 5;
    /**
     * Number of vertical grid lines, which split the plot width into X_LINE_NUM-1 gaps.
     */
    protected int X_LINE_NUM = 8;
    protected int axisLabelColor;
    protected int axixLabelTextSize;
    protected int yaxisOddLineColor;
    protected int yaxisEvenLineColor;
    protected int axisLineColor;
    protected int lineThick;
    protected int barColor;
    protected int averageColor;
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected int graphPaddingLeft;
    protected int graphPaddingRight;
    protected int graphPaddingTop;
    protected int graphPaddingBottom;
    protected int graphWidth;
    protected int graphHeight;
    /**
     * initViewSize sets horizontalSpace, the vertical distance between horizontal lines.
     * drawXAxisLines sets verticalSpace, the horizontal distance between vertical lines, on each
     * draw.
     */
    protected float horizontalSpace;
    protected float verticalSpace;
    private static final int BAR_RADIUS = 5;

    public BaseCountGraph(Context context) {
        super(context);
        init();
    }

    public BaseCountGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseCountGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sets pixel paddings and line thickness, and reads colors and label size from resources. The
     * constructors call it, so a subclass override runs before that subclass's own field
     * initializers. Subclasses override it to change paddings.
     */
    protected void init() {

        lineThick = 3;
        graphPaddingTop = 30;
        graphPaddingLeft = 80;
        graphPaddingBottom = 80;
        graphPaddingRight = 0;

        axisLabelColor = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
        axixLabelTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_graph_label);
        yaxisOddLineColor = ContextCompat.getColor(getContext(), R.color.colorDividerLine);
        yaxisEvenLineColor = ContextCompat.getColor(getContext(), R.color.colorDividerLine);
        axisLineColor = ContextCompat.getColor(getContext(), R.color.colorDividerLine);
        barColor = ContextCompat.getColor(getContext(), R.color.colorAdlDataRed);
        averageColor= ContextCompat.getColor(getContext(), R.color.colorPrimary);
    }


    /**
     * For EXACTLY and AT_MOST the spec size is used as is. Only UNSPECIFIED falls back to the full
     * display size.
     */
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // Get view width
        mScreenWidth = dm.widthPixels;
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        if(specModeWidth != MeasureSpec.UNSPECIFIED){
            mScreenWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Get view height
        mScreenHeight = dm.heightPixels;
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        if(specModeHeight != MeasureSpec.UNSPECIFIED){
            mScreenHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(mScreenWidth, mScreenHeight);

        // The sizes are recomputed on each measure. A size change, or a MAX_COUNT change followed
        // by requestLayout, therefore reaches the drawing.
        initViewSize();
    }

    protected void initViewSize(){
        graphWidth = mScreenWidth - graphPaddingLeft - graphPaddingRight;
        graphHeight = mScreenHeight - graphPaddingTop - graphPaddingBottom;

        // For example, a 1000-pixel-high view gives graphHeight 1000-30-80 = 890. With 12 rows,
        // horizontalSpace is (890-3)/12, about 73.9.
        horizontalSpace = (float)(graphHeight - lineThick) / (float)(MAX_COUNT / RANGE_COUNT);

    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        drawXAxisLines(c);
        drawYAxisLines(c);
        drawXAxisLabel(c);

    }

    private void drawYAxisLines(Canvas c){
        int yaxisNum = MAX_COUNT / RANGE_COUNT;

        // The inclusive bound draws rows+1 lines, from the top padding down to the bottom of the
        // plot.
        for(int i = 0; i <= yaxisNum; i++){
            float left = graphPaddingLeft + lineThick;
            float right = mScreenWidth - graphPaddingRight - lineThick;
            float top = (float)(i * horizontalSpace) + graphPaddingTop;
            float bottom = top + lineThick;
            Log.d(TAG, "AnhNQ drawYAxisLines i: " + i + "bottom");
            c.drawPath(path(left, top, right, bottom), getYAxisLinePaint(i % 2 == 0));
        }
    }

    private void drawXAxisLines(Canvas c){

        // For example, a 1080-wide view gives graphWidth 1000 and verticalSpace (1000-3)/7, about
        // 142.4. The last line then ends exactly at the plot's right edge.
        verticalSpace = (float)(graphWidth - lineThick) / (X_LINE_NUM -1);
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);

        for(int i = 0; i < X_LINE_NUM; i++){
            float left = (float)(graphPaddingLeft) + i * verticalSpace;
            float right = left + lineThick;
            float top = graphPaddingTop;
            float bottom = mScreenHeight - graphPaddingBottom - lineThick;
            RectF rectF = new RectF(left, top, right, bottom);
            mPaint.setColor(axisLineColor);
            c.drawRect(rectF, mPaint);
        }
    }

    /**
     * Builds an open outline with left, top and right edges, not a closed rectangle. Callers pass
     * a box lineThick tall, so with a stroke paint it draws as a horizontal line with short ticks
     * at each end.
     */
    protected Path path(float left, float top, float right, float bottom){
        Path path = new Path();
        path.moveTo(left, bottom);//左下
        path.lineTo(left, top);//左上
        path.lineTo(right, top);//右上
        path.lineTo(right, bottom);//右下
        return path;
    }

    /**
     * Solid when the flag is true, otherwise dashed 5 on and 5 off. Both colors come from the same
     * resource in init.
     */
    private Paint getYAxisLinePaint(boolean isOdd){

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineThick);

        if( isOdd ){
            mPaint.setColor(yaxisOddLineColor);
        }else{
            mPaint.setPathEffect(new DashPathEffect(new float[]{5,5} , 0));
            mPaint.setColor(yaxisEvenLineColor);
        }
        return mPaint;
    }

    private void drawXAxisLabel(Canvas c){

        // Labels every other horizontal line. With 60 and 5 this gives 6 steps and labels 60, 50,
        // and so on down to 0, from top to bottom.
        int xNum =  MAX_COUNT  / (RANGE_COUNT * 2);
        int axisPaddingTop = graphPaddingTop;
        Paint mLabelPaint = getLabelPaint();

        for (int i = 0; i <= xNum; i++){
            float bottomLabelPaddingTop = (float)(axisPaddingTop + i * horizontalSpace * 2);
            int subLabelNum = (xNum - i) * (RANGE_COUNT * 2);

            drawLabel(c, mLabelPaint, Integer.toString(subLabelNum)
                    , graphPaddingLeft / 2, bottomLabelPaddingTop);
        }

    }

    protected void drawLabel(Canvas c, Paint mLabelPaint, String label, float x, float y){
        Rect labelRect = new Rect();
        // Measures the text with a fresh default label paint, not the paint passed in. It then
        // centers the text on (x, y) using those bounds, so a paint with a different text size
        // will be off-center.
        getLabelPaint().getTextBounds(label, 0, label.length(), labelRect);
        c.drawText(label, x - labelRect.width() /2, y + labelRect.height() / 2, mLabelPaint);
    }

    protected Paint getLabelPaint(){
        Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setColor(axisLabelColor);
        mLabelPaint.setTextSize(axixLabelTextSize);
        return mLabelPaint;
    }

    protected Paint getBarPaint(){
        Paint mBarPaint = new Paint();
        mBarPaint.setStyle(Paint.Style.FILL);
        mBarPaint.setColor(barColor);
        return mBarPaint;
    }

    /**
     * Rounds all four corners first. When the bar is taller than the radius, it then draws a plain
     * rectangle starting one radius below the top, which squares the bottom corners so only the
     * top stays rounded.
     */
    protected void drawOneSideRoundedRect(Canvas canvas, Paint mPaint, RectF rectF){

        RectF rectF1 = new RectF(rectF.left, rectF.top + BAR_RADIUS, rectF.right, rectF.bottom);

        canvas.drawRoundRect(rectF, BAR_RADIUS, BAR_RADIUS, mPaint);
        if((rectF.top + BAR_RADIUS) < rectF.bottom){
            canvas.drawRect(rectF1, mPaint);
        }
    }

}
