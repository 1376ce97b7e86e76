/*
 * Builds a fixed grid of seven rows by 48 cells at construction, two cells per hour, and colors
 * each cell from one boolean per slot. Each cell is inflated from an item layout that holds a line
 * view and a value view. init creates all of them. bindData only recolors the value views and
 * never adds or removes cells.
 */
package jp.ne.gallenor.got.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import java.util.Collection;

import jp.ne.gallenor.got.R;

public class LightHistoryTable extends TableLayout {

    private static final int NUM_HOUR = 24;
    /**
     * 48 is 24 hours × 2, so cell i falls under hour i/2; cell 13, for example, is the second cell
     * under 6時.
     */
    private static final int NUM_DATA_BY_HOUR = 48;
    private static final int NUM_ROW = 7;
    private LayoutInflater inflator;

    public LightHistoryTable(Context context) {
        super(context);
        init();
    }

    public LightHistoryTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflator = LayoutInflater.from(getContext());
        addTable();
    }

    private void addTable() {

        for (int i = 0; i < NUM_ROW; i++) {
            addView(newTableRow());
        }
    }

    private TableRow newTableRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TableRow tableRow = new TableRow(getContext());
        tableRow.setLayoutParams(params);
        initDataRow(tableRow);
        return tableRow;
    }

    private void initDataRow(TableRow tableRow) {

        for (int i = 0; i < NUM_DATA_BY_HOUR; i++) {
            tableRow.addView(newRowLabelCell(i));
        }
    }

    private View newRowLabelCell(int position) {
        // Inflated with no parent, so the cell's size comes only from the params set below.
        View view = inflator.inflate(R.layout.item_light_history_cell, null);
        View line = view.findViewById(R.id.line_horizontal);
        // Even cells, the first of each hour, get a dashed line; odd cells, which close the hour,
        // get the solid divider color.
        if (position % 2 == 0) {
            line.setBackground(null);
            line.setBackgroundResource(R.drawable.dashed_line);
        } else {
            line.setBackground(null);


            line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorDividerLine));

        }
        // 70 by 90 pixels: two cells span one 140-pixel header hour, and the height matches the
        // label rows.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(70, 90);
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Each array must hold at least 48 flags, or the indexing throws. Arrays past the seventh find
     * no row and are skipped; rows past the last array show no light.
     */
    public void bindData(Collection<boolean[]> datas) {
        int index = 0;
        for (boolean[] data : datas) {
            View view = getChildAt(index);
            if (view instanceof TableRow) {
                for (int i = 0; i < NUM_DATA_BY_HOUR; i++) {
                    bindCellData(((TableRow) view).getChildAt(i), i, data[i]);
                }
            }
            index++;
        }
        for (; index < NUM_ROW; index++) {
            for (int i = 0; i < NUM_DATA_BY_HOUR; i++) {
                bindCellData(((TableRow) getChildAt(index)).getChildAt(i), i, false);
            }
        }
    }

    private void bindCellData(View cellLayout, int index, boolean isLightOn) {
        // Only the value view changes color; the line view keeps the style it got at creation.
        View cellView = cellLayout.findViewById(R.id.view_value);
        // On shows red and off shows white; white is also what rows with no data get.
        if (isLightOn){
            cellView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorAdlDataRed));
        } else {
            cellView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }
}
