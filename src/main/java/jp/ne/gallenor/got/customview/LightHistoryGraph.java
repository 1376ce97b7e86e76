/*
 * Compound view that inflates the light-history layout and passes one map of on/off slot arrays to
 * its two children. Both child references are looked up once in init, and bindData relies on them.
 */
package jp.ne.gallenor.got.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Map;

import jp.ne.gallenor.got.R;
import jp.ne.gallenor.got.model.ADLLightHistory;
import jp.ne.gallenor.got.util.ADLDataUtils;

public class LightHistoryGraph extends ConstraintLayout {

    LightHistoryTable lightHistoryTable;
    LightHistoryGraphLabel lightHistoryGraphLabel;

    public LightHistoryGraph(Context context) {
        super(context);
        init();
    }

    public LightHistoryGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LightHistoryGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated with this view as parent, so the layout's views are attached here. The fields
        // need matching view types in that layout.
        View root = inflate(getContext(), R.layout.graph_light_history, this);
        lightHistoryTable = root.findViewById(R.id.table_light_history);
        lightHistoryGraphLabel = root.findViewById(R.id.view_label);
    }

    public void bindData(ADLLightHistory data) {
        // Map values fill table rows from row 0 and keys fill label rows from child 1, each in the
        // map's iteration order.
        Map<String, boolean[]> mapData = ADLDataUtils.getLightHistoryData(data);
        lightHistoryTable.bindData(mapData.values());
        lightHistoryGraphLabel.bindData(mapData.keySet());
    }
}
