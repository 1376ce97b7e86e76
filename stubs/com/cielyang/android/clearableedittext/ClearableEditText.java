// Stand-in for ClearableEditText (com.cielyang.android.clearableedittext), which no registry here
// serves: a plain EditText that layouts can inflate. The text is cleared as in any EditText.
package com.cielyang.android.clearableedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class ClearableEditText extends AppCompatEditText {
    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
