/*
 * Vertical column of eight fixed-height text rows that shows a formatted date label beside each
 * table row. Children are created empty. bindData fills them from the second child down and blanks
 * the rest, so the first child never gets text here.
 */
package jp.ne.gallenor.got.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Set;

import jp.ne.gallenor.got.R;
import jp.ne.gallenor.got.util.ADLDataUtils;

public class LightHistoryGraphLabel extends LinearLayout {
    private static final int NUM_ROW = 8;

    public LightHistoryGraphLabel(Context context) {
        super(context);
        init();
    }

    public LightHistoryGraphLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        setOrientation(VERTICAL);
        for (int i=0; i<NUM_ROW;i++){
            addView(newLabelView());
        }
    }

    private View newLabelView(){
        TextView textView = new TextView(getContext());
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        textView.setGravity(Gravity.CENTER);
        // 90 pixels tall, matching the 90-pixel cells of the light-history table, so label rows
        // line up with table rows.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,90);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    public void bindData(Set<String> datas){
        // Starts at 1, so keys fill children 1 to 7. An eighth or later key finds no child and is
        // skipped; children past the last key are emptied.
        int index = 1;
        for (String data : datas){
            View view = getChildAt(index);
            // Past the last child getChildAt returns null, which fails this check, so the extra
            // key is passed over without throwing.
            if (view instanceof TextView){
                ((TextView) view).setText(ADLDataUtils.formatDateLabel(getContext(), data));
            }
            index ++;
        }
        for (; index < NUM_ROW; index++) {
            ((TextView) getChildAt(index)).setText("");
        }
    }
}
