/*
 * Keeps an integer setting that is edited as text within a minimum and maximum bound. Entered text
 * is parsed and clamped before it is shown (setText) and before it is saved as an int
 * (persistString). getPersistedString reads that int back and clamps it again. The bounds cover
 * the whole int range until setMinValue or setMaxValue narrows them.
 */
package pl.net.cylator.eremiza.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference{
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;

    public IntEditTextPreference(Context context) {
        super(context);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Text that fails to parse, including null, leaves v at 0 and is clamped as 0; with bounds 1
     * to 10, "25" becomes "10" and "abc" becomes "1".
     */
    public void setText(String value) {
        int v = 0;
        try {
            v = Integer.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(v>this.maxValue) super.setText(String.valueOf(this.maxValue));
        else if(v<this.minValue) super.setText(String.valueOf(this.minValue));
        else super.setText(String.valueOf(v));
    }

    protected String getPersistedString(String defaultReturnValue) {
        // The value is read as an int, so it must have been saved by persistString; -1 comes back
        // when nothing is stored and is clamped like any other value.
        int val = getPersistedInt(-1);
        if(val>this.maxValue) return String.valueOf(this.maxValue);
        else if(val<this.minValue) return String.valueOf(this.minValue);
        return String.valueOf(val);
    }

    /**
     * Parses and clamps like setText, then returns whether persistInt stored the number.
     */
    protected boolean persistString(String value) {
        int v = 0;
        try {
            v = Integer.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(v>this.maxValue) return persistInt(this.maxValue);
        else if(v<this.minValue) return persistInt(this.minValue);
        return persistInt(v);
    }
}
