/*
 * Draws a bar chart of counts across the day: four time ranges split by vertical lines, a time
 * label under each range, and one rounded bar per entry of the bound list. bindData copies the
 * list and asks for a redraw. onDraw then places the entries six per range, so positions 0 to 23
 * fill the four ranges. Bar geometry comes from initViewSize, so that must run before drawing.
 */
package jp.ne.gallenor.got.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.bluetooth.LogUtil;
import jp.ne.gallenor.got.model.LightupCountTime;

public class LightCountNumGraph extends BaseCountGraph {
    private static final String[] TIME_NAMES = new String[]{"0時", "6時", "12時", "18時"};
    private ArrayList<LightupCountTime> countTimes = new ArrayList<>();
    private float barWidth;
    private float barSpace;
    float rangeWidth;

    public LightCountNumGraph(Context context) {
        super(context);
    }

    public LightCountNumGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightCountNumGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        // Set after super.init(), so a count of 10 reaches full graph height and five lines bound
        // the four ranges.
        MAX_COUNT = 10;
        X_LINE_NUM = 5;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawXAxisLines(canvas);
        drawYAxisLabel(canvas);
        if (countTimes.size() > 0) {
            drawBar(canvas) ;
        }
    }
    private void drawBar(Canvas canvas) {
        for (int i = 0 ; i< countTimes.size() ; i++) {
            drawBar(canvas , getBarPaint() , i , countTimes.get(i).count);
        }
    }
    private void drawBar(Canvas canvas, Paint paint, int pos, Integer value) {

        if (value == 0) return;

        // Integer scaling: a count of 5 with MAX_COUNT 10 gives half of graphHeight. A count of 0
        // returned above and leaves its slot empty.
        int barHeight = graphHeight * value / MAX_COUNT;
        int bottom = mScreenHeight - graphPaddingBottom - lineThick;
        int top = mScreenHeight - barHeight - graphPaddingBottom - lineThick;
        // pos/6 picks the range and pos%6 the slot; pos 13 lands in range 2, slot 1, one bar plus
        // one space right of that range's first bar.
        int range = pos/6;
        float left = graphPaddingLeft +rangeWidth*range + barSpace/2 + lineThick + (pos%6) * (barSpace+barWidth);
        float right = left + barWidth;
        RectF rectF = new RectF(left , top , right , bottom);

        drawOneSideRoundedRect(canvas , paint , rectF);
    }
    @Override
    protected void initViewSize() {
        super.initViewSize();
        rangeWidth = ((graphWidth - lineThick)/4.0F);
        // Six bars, each followed by a space of barWidth/3, take 6 × 4/3 = 8 bar widths, so six
        // slots exactly fill a range less the line thickness.
        barWidth = (rangeWidth-lineThick)/8;
        barSpace = barWidth/3;
    }
    private void drawYAxisLabel(Canvas canvas){
        int x;
        int y;

        float width = graphWidth / TIME_NAMES.length;

        for (int i = 0; i < TIME_NAMES.length; i++) {
            x = graphPaddingLeft  + i*((int)width) ;
            x = x + 50;
            y = mScreenHeight - graphPaddingBottom / 2;
            drawLabel(canvas, getLabelPaint(), TIME_NAMES[i], x, y);
        }
    }
    private void drawXAxisLines(Canvas canvas) {
        verticalSpace = (graphWidth - lineThick) / (X_LINE_NUM - 1);
        RectF rectF;
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < X_LINE_NUM; i++) {
            float left = i * verticalSpace + graphPaddingLeft;
            float right = lineThick + left;
            rectF = new RectF(left, graphPaddingTop, right, mScreenHeight);
            mPaint.setColor(axisLineColor);
            canvas.drawRect(rectF, mPaint);
        }
    }
    public void bindData(List<LightupCountTime> countTimes) {
        LogUtil.d("KenT","bindData");
        // Copies into the view's own list, so later changes to the caller's list don't show until
        // bindData runs again.
        this.countTimes.clear();
        this.countTimes.addAll(countTimes);
        invalidate();
    }
}
