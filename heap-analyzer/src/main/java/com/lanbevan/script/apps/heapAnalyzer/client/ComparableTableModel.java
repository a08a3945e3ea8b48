/*
 * Reports each column's class from the value in its first row, so a row sorter compares numbers by
 * value rather than as text. Float and Double map to Double; Long, Integer, Short and Character
 * map to Long; any other Comparable maps to Comparable.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class ComparableTableModel extends DefaultTableModel {
    public ComparableTableModel(Vector columnNames, int rowCount) {
        super(columnNames, rowCount);
    }


    public ComparableTableModel(Vector data, Vector columnNames) {
        super(data, columnNames);
    }
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Returns the type for that column, judged by the value in the first row
        if (getRowCount() > 0) {
            try {
                Object obj = getValueAt(0, columnIndex);
                if (obj instanceof Float || obj instanceof Double)
                    return Double.class;
                else if (obj instanceof Long || obj instanceof Integer || obj instanceof Short || obj instanceof Character)
                    return Long.class;
                else if (obj instanceof Comparable) {
                    return Comparable.class;
                }
            }
            catch (Exception ex) {

            }
        }
        // Reached when the table has no rows, the first-row value is null or of no listed type, or
        // reading it threw, so the default column class applies.
        return super.getColumnClass(columnIndex);
    }
}
