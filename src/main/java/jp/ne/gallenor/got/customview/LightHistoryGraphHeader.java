/*
 * Builds, once at construction, a single table row of 24 hour headings on the header background
 * color, sized to sit over the light-history table's cells. Nothing in this class changes the row
 * afterward.
 */
package jp.ne.gallenor.got.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.MessageFormat;

import jp.ne.gallenor.got.R;

public class LightHistoryGraphHeader extends TableLayout {
    private static final int NUM_HOUR = 24;

    public LightHistoryGraphHeader(Context context) {
        super(context);
        init();

    }

    public LightHistoryGraphHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The whole header is this one row; nothing else is added to the layout.
        addView(newTableRow());
    }

    private TableRow newTableRow(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        TableRow tableRow = new TableRow(getContext());
        tableRow.setLayoutParams(params);
        tableRow.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAdlGraphHeader));
        // One cell per hour, 0時 through 23時, each over that hour's two table cells.
        for (int i=0; i<NUM_HOUR; i++){
            tableRow.addView(newHourCell(i));
        }
        return tableRow;
    }

    private View newHourCell(int hour){
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        // Fixed 140 by 100 pixels, not dp. The width equals two 70-pixel table cells, so hour i
        // lines up over table cells 2i and 2i+1.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(140, 100);
        // MessageFormat formats the int as a number for the default locale; for 0 to 23 that is
        // the plain digits.
        String hourStr = MessageFormat.format("{0}時", hour);
        textView.setText(hourStr);
        textView.setLayoutParams(layoutParams);
        return textView;
    }
}
