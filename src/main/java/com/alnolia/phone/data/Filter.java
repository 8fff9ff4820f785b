/*
 * A serializable filter with selectable NamedValues, where a value picked explicitly overrides
 * whichever value is flagged as the default.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class Filter implements Serializable {
    public String name;
    public String label;
    public boolean canSelected = false;
    public NamedValue[] values;
    private NamedValue mSelectedValue;

    public static class NamedValue implements Serializable {
        public boolean defaults;
        public String value;
        public String label;
    }

    /**
     * With no explicit pick, this falls back to the first value flagged defaults, or to null when
     * none is flagged.
     */
    public NamedValue getSelectedValue() {
        if (mSelectedValue != null) {
            return mSelectedValue;
        } else {
            return getDefaultValue();
        }
    }

    public void setSelectedValue(NamedValue selectedValue) {
        this.mSelectedValue = selectedValue;
    }

    private NamedValue getDefaultValue() {
        // values must be non-null here whenever no explicit selection has been set.
        for (int i = 0; i < values.length; i++) {
            if (values[i].defaults) {
                return values[i];
            }
        }
        return null;
    }
    
    /**
     * Unlike the other overload, this rewrites the defaults flags so that only the value at the
     * given position is flagged, and a position out of range clears them all. It does not touch
     * mSelectedValue, so an earlier explicit pick still wins in getSelectedValue.
     */
    public void setSelectedValue(int selectValuePosition){
    	for(int i = 0;i<values.length;i++){
    		if(i == selectValuePosition){
    			values[i].defaults = true;
    		}else{
    			values[i].defaults = false;
    		}
    	}
    }
}
