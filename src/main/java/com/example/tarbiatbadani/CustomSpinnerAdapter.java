/*
 * Array adapter for spinners that always uses spinner_dropdown_item_fixed for its dropdown rows.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    public CustomSpinnerAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        setDropDownViewResource(R.layout.spinner_dropdown_item_fixed);
    }
}
