/*
 * Pairs an int type with its default label and compatible types, both fetched from Device at
 * construction.
 */
package com.galvoza.bratelor.things.ui.features.color;

import com.galvoza.db.dbModels.Device;

public class ColorInfo {
    private int value;
    private String label;
    private int[] values;

    ColorInfo(int v){
        this.value = v;
        this.label = Device.getDefaultLabel(v);
        this.values = Device.getCompatibleTypes(v);
    }
}
