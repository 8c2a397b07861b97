package com.mibeto.inputmethod.keyboard;

import java.util.ArrayList;
import java.util.List;

/** The keys of a soft keyboard, row by row. */
public class SoftKeyboard {
    private final List<List<SoftKey>> rows = new ArrayList<>();

    public void addRow(List<SoftKey> row) {
        rows.add(row);
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<SoftKey> getRow(int row) {
        return rows.get(row);
    }
}
