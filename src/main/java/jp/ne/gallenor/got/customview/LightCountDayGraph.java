/*
 * Extends the count chart frame into a seven-day bar chart. It draws one bar per day, day-of-week
 * labels under the plot, and a dashed average line labeled in the right margin. bindData sets the
 * scale, copies the day counts and requests both layout and a redraw. onDraw draws the base frame
 * and then the day labels. Bars and the average line are drawn only when at least one day is
 * bound.
 */
package jp.ne.gallenor.got.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;

import jp.ne.gallenor.got.R;
import jp.ne.gallenor.got.bluetooth.LogUtil;
import jp.ne.gallenor.got.model.ADLLightHistory;
import jp.ne.gallenor.got.model.LightupCountDay;
import jp.ne.gallenor.got.util.ADLDataUtils;

public class LightCountDayGraph extends BaseCountGraph {

    /**
     * Weekday labels starting on Monday, drawn in this order under the seven bar slots.
     */
    private static final String[] DAY_NAMES = new String[] {
            "月", "火", "水", "木", "金", "土", "日"
    };

    private ArrayList<LightupCountDay> countDays = new ArrayList();

    public LightCountDayGraph(Context context) {
        super(context);
    }

    public LightCountDayGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightCountDayGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void init() {
        super.init();
        // Reserves a right margin where drawAverageText centers the average label. This runs
        // inside the base constructor through init.
        graphPaddingRight = 90;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        drawYAxisLabel(c);
        if(countDays.size() > 0){
            drawBar(c);
            drawAverageLine(c);
        }
    }

    /**
     * Seven bar slots across the plot width, one per day.
     */
    private static final int NUM_DATA = 7;
    private static final int X_LINE_NUM = 8;

    private ADLLightHistory adlLightHistory;

    public void bindData(ADLLightHistory history, int maxCount){
        // MAX_COUNT must be positive, because bar heights and the average line divide by it.
        // requestLayout reruns onMeasure so the row spacing matches the new scale.
        MAX_COUNT = maxCount;
        requestLayout();

        this.adlLightHistory = history;
        countDays.clear();
        // Copies the entries, so later changes to history.lightupCountDay do not affect drawing
        // until the next bindData. A null history or list throws here.
        countDays.addAll(history.lightupCountDay);
        invalidate();
    }

    private void drawBar(Canvas canvas){
        Paint barPaint = getBarPaint();

        for(int i=0; i < countDays.size(); i++){
            LogUtil.d("AnhNQ", "drawBar");
            // A count of zero or less draws no bar for that day.
            if(countDays.get(i).count > 0){
                drawBar(canvas, barPaint, i, countDays.get(i).count);
            }
        }

    }

    private void drawBar(Canvas canvas, Paint paint, int position, int count){
        // For example, graphWidth 910 gives 130-pixel slots and 52-pixel bars, centered with 39
        // pixels on each side.
        int barSpace = graphWidth / NUM_DATA;
        final double BAR_RATE = 0.4;
        int barWidth = (int)(barSpace * BAR_RATE);

        int left = graphPaddingLeft + position * barSpace + (barSpace - barWidth) / 2 ;
        int right = left + barWidth;

        Log.d("AnhNQ", "drawBar" + " mScreenHeight: " + mScreenHeight );
        // Integer arithmetic: with graphHeight 890, count 30 and MAX_COUNT 60, the bar is 445
        // pixels tall.
        int barHeight = graphHeight * count / MAX_COUNT;
        int bottom = mScreenHeight - graphPaddingBottom - lineThick;

        Log.d("AnhNQ", "drawBar" + " barBottom: " + bottom );
        // Top and bottom both subtract lineThick, so the bar stands on the bottom grid edge and is
        // exactly barHeight tall.
        int top = mScreenHeight - barHeight - graphPaddingBottom - lineThick;
        RectF rectF = new RectF(left, top, right, bottom);
        drawOneSideRoundedRect(canvas, paint, rectF);
    }

    /**
     *　最低横線上に曜日を記載する
     */
    private void drawYAxisLabel(Canvas c){

        // Each day label is centered in its seventh of the plot width, 30 pixels below the plot's
        // bottom edge.
        int yaxisLabelSpace = (graphWidth - lineThick) / NUM_DATA;
        Paint mLabelPaint = getLabelPaint();

        for(int i = 0; i < DAY_NAMES.length; i++){
            int xPosition = graphPaddingLeft + i * yaxisLabelSpace + yaxisLabelSpace / 2;
            int yPosition = mScreenHeight - graphPaddingBottom + 30;
            drawLabel(c, mLabelPaint, DAY_NAMES[i], xPosition, yPosition);
        }

    }


    private void drawAverageLine(Canvas c){

        int left = graphPaddingLeft + lineThick;
        int right = mScreenWidth - graphPaddingRight - lineThick;
        float averageCount = getAverageCount();
        // Maps the average onto the same scale as the bars. For example, graphHeight 890, top
        // padding 30 and an average of 15 out of 60 give y = 920-222.5, truncated to 697.
        int axisBottom = (int)(graphHeight + graphPaddingTop -(graphHeight * averageCount / MAX_COUNT));
        int top = axisBottom;
        int bottom = axisBottom + lineThick;
        // An average of exactly 0 draws neither the line nor its label.
        if(averageCount != 0f){
            drawAverageText(c, axisBottom);
            c.drawPath(path(left, top, right, bottom), getAveragePaint());
        }
    }

    private float getAverageCount(){
        int sum = 0;
        for(LightupCountDay day: countDays){
            sum += day.count;
        }

        // The average comes from ADLDataUtils, applied to the history most recently passed to
        // bindData.
        return ADLDataUtils.getAverageLightCountDay(adlLightHistory);
    }

    private Paint getAveragePaint(){

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineThick);
        // Dashes are 30 pixels with 15-pixel gaps, longer than the grid's 5/5 dashes.
        mPaint.setPathEffect(new DashPathEffect(new float[]{30,15} , 0));//虚线
        mPaint.setColor(averageColor);

        return mPaint;
    }

    private void drawAverageText(Canvas c, int axisBottom){
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(averageColor);
        mPaint.setTextSize(axixLabelTextSize);
        // Centers the label in the right margin that init reserved, at the average line's y
        // position.
        int xPosition = mScreenWidth - graphPaddingRight / 2;
        drawLabel(c, mPaint, getContext().getString(R.string.label_average), xPosition, axisBottom);
        Log.w("TOPPPP","value :" + axisBottom);
    }
}
