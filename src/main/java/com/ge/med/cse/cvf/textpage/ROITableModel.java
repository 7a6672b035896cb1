package com.ge.med.cse.cvf.textpage;

import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for showing and drawing ROI stats.
 */
public class ROITableModel extends AbstractTableModel {
    // Keep the columnheaders of this table
    private String[] columnLabels;
    // Keep the rows of this table
    ROIElement[] roiEleElements;
    private static final DecimalFormat rasf = new DecimalFormat("###0.00");
    /**
     * Creates a new ROITableModel Creates a new ROITableModel object with
     * colDetails and roieleElements.
     *
     @param  colDetails       details of columns.
     @param  roieleElements   details of rows.
     */
    ROITableModel(String[] colDetails, ROIElement[] roieleElements) {
        if (colDetails != null) {
            columnLabels = Arrays.copyOf(colDetails,colDetails.length);
        } else {
            columnLabels = new String[0];
        }

        if (roieleElements != null) {
            roiEleElements =Arrays.copyOf(roieleElements, roieleElements.length);
        } else {
            roiEleElements = new ROIElement[0];
        }

    }

    /**
     * getValueAt - Inherited method Returns the value for the cell of the table
     * mapped by the specified row and column index.
     *
     * @param      row      the row whose value is to be queried
     * @param      column   the column whose value is to be queried.
     *
     * @attention  NONE
     *
     * @return     String Describing the value for the cell of the table mapped
     *             by the specified row and column index.
     */
    public Object getValueAt(int row, int column) {
        String returnValue = "";
        ROIElement element = null;

        // With no rows every cell is "", whatever the column.
        if (roiEleElements.length != 0) {
            element = roiEleElements[row];

            switch (column) {

            case 0:
                returnValue = element.R;

                break;

            case 1:
                // Zero mean, deviation, area and pixel count are shown blank, while negative min
                // and max pixel values are blank instead, so a zero minimum or maximum still
                // prints.
                if (element.Mean == 0) {
                    returnValue = "";
                } else {
                    returnValue = Double.toString(getRoundedValue(element.Mean));
                }

                break;

            case 2:
                if (element.Sdv == 0) {
                    returnValue = "";
                } else {
                    returnValue = Double.toString(getRoundedValue(element.Sdv));
                }

                break;

            case 3:
                if (element.MinPxl < 0) {
                    returnValue = "";
                } else {
                    returnValue = Double.toString(
                            getRoundedValue(element.MinPxl));
                }

                break;

            case 4:
                if (element.MaxPxl < 0) {
                    returnValue = "";
                } else {
                    returnValue = Double.toString(
                            getRoundedValue(element.MaxPxl));
                }

                break;

            case 5:
             
                returnValue = element.Center;

                break;

            case 6:
                
                returnValue = element.Dim;

                break;

            case 7:
                if (element.Area == 0) {
                    returnValue = "";
                } else {
                    // Area always shows two decimals, e.g. 3.5 shows as "3.50", unlike the other
                    // numeric columns.
                    returnValue = rasf.format(element.Area);
                }

                break;

            case 8:
                // Angle has no blank case, so 0 prints as "0.0".
                returnValue =
                    Double.toString(getRoundedValue(element.Ang));

                break;

            case 9:
                if (element.Pxls == 0) {
                    returnValue = "";
                } else {
                    returnValue = Integer.toString(element.Pxls);
                }

                break;
                
            // Columns past 9 stay blank.
            default:
                break;
            }
        }

        return returnValue;
    }

    /**
     * getRoundedValue - executor of this method rounds double value passed.
     *
     * @param      toRound  double value to be rounded off
     *
     * @attention  NONE
     *
     * @return     double value rounded off
     */
    public static double getRoundedValue(double toRound) {
        double returnValue = toRound;

        // Values strictly between -1 and 1 keep four decimals, e.g. 0.123456 gives 0.1235; all
        // others keep one, e.g. 12.345 gives 12.3.
        if ((toRound > -1) && (toRound < 1)) {
            returnValue = Math.round(toRound * Math.pow(10, 4)) /
                Math.pow(10, 4);
        } else {
            returnValue = Math.round(toRound * Math.pow(10, 1)) /
                Math.pow(10, 1);
        }

        return returnValue;
    }

    /**
     * getColumnName - Inherited method Returns the name corresponding to the
     * column specified by columnIndex.
     *
     * @param      columnIndex  the column whose name is to be queried.
     *
     * @attention  NONE
     *
     * @return     String describing the name of the column specified by
     *             columnIndex.
     */
    public String getColumnName(int columnIndex) {
        // With no labels every header name is null.
        if (columnLabels.length != 0) {
            return columnLabels[columnIndex];
        }

        return null;
    }

    /**
     * getColumnCount - Inherited method Keeps the number of columns of this table.
     *
     * @attention  NONE
     *
     * @return     int A int value representing the number of columns
     */
    public int getColumnCount() {
        return columnLabels.length;
    }

    /**
     * getRowCount Inherited method Keeps the number of rows of this table.
     *
     * @attention NONE
     *
     * @return  int A int value representing the number of rows.
     */
    public int getRowCount() {
        return roiEleElements.length;
    }
}
