package com.ge.med.cse.cvf.textpage;

import com.ge.hc.cse.commons.interfaces.Formatter;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * ContentTableModel implements the table data.
 */
public class ContentTableModel extends AbstractTableModel {
    // Reference to UiElement array mapping the DMO tags that display the
    // data
    private UiElement[] localRef;
    // Reference to DMO array whose corresponding values are to displayed
    private DMObject[] localDMObjRef;
    Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Creates a new ContentTableModel object.
     *
     * @attention NONE
     * @param  elemsTodisplay   elements describing the columns
     * @param  toQuery          objects whose values fill the rows
     */
    public ContentTableModel(UiElement[] elemsTodisplay, DMObject[] toQuery) {
        // Null arrays become empty ones so the counts below are 0 and every accessor can test
        // length instead of null; non-null arrays are copied, so later changes to the caller's
        // array do not reach the table.
        if (elemsTodisplay != null) {
            localRef = Arrays.copyOf(elemsTodisplay, elemsTodisplay.length);
        } else {
            localRef = new UiElement[0];
        }

        if (toQuery != null) {
            localDMObjRef = Arrays.copyOf(toQuery, toQuery.length);
        } else {
            localDMObjRef = new DMObject[0];
        }
    }

    /**
     * getColumnCount - Inherited method Keeps the number of columns of this table.
     *
     * @attention none
     *
     * @return  int A int value representing the number of columns.
     */
    public int getColumnCount() {
        return localRef.length;
    }

    /**
     * getRowCount Inherited method Keeps the number of rows of this table.
     *
     * @attention none
     *
     * @return  int A int value representing the number of rows
     */
    public int getRowCount() {
        return localDMObjRef.length;
    }

    /**
     * getValueAt - Inherited method Returns the value for the cell of the table
     * mapped by the specified row and column index.
     *
     * @param      rowIndex        the row whose value is to be queried..
     * @param      columnIndex     the column whose value is to be queried..
     *
     * @attention  none
     *
     * @return     Object Describing the value for the cell of the table mapped by
     *             the specified row and column index.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object returnValue = null;

        // With no column descriptors there is nothing to look up, so the cell shows an empty
        // string rather than indexing an empty array.
        if (localRef.length != 0) {
            String formatter = localRef[columnIndex].strFormatter;

            // The literal text "null" marks a column without a formatter; such columns read the
            // raw tag value from the row object instead.
            if (!formatter.equals("null")) {
                Class c = null;

                // Any failure to resolve the formatter class leaves c null, so the cell falls
                // through to an empty string instead of throwing into the table painting.
                try {
                    c = CvUtils.getClass(formatter);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Formatter f = null;

                if (c != null) {
                    try {
                        // A new formatter instance is created on every cell request; the class
                        // must be a Formatter with an accessible no-argument constructor.
                        f = (Formatter)c.newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // An empty row array yields an empty cell even when a formatter exists.
                    if ((f != null) && (localDMObjRef.length != 0)) {
                        returnValue = f.format(localDMObjRef[rowIndex]);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.log(Level.WARNING,
                        "Exception in formattor of Text Page table model "
                        + " message= " + ex.getMessage());
                }
            } else {
                DMTag tagToQuery = localRef[columnIndex].getTag();

                if ((tagToQuery != null) && (localDMObjRef.length != 0)) {
                    returnValue = localDMObjRef[rowIndex].getValue(
                            tagToQuery);
                }
            }
        }

        // A null result is shown as "" so the renderer never receives null.
        return (returnValue != null) ? returnValue : "";
    }

    /**
     * getColumnName - Inherited method Returns the name corresponding to the column
     * specified by columnIndex.
     *
     * @param      columnIndex  the column whose name is to be queried.
     *
     * @attention  NONE
     *
     * @return     String describing the name of the column specified by columnIndex.
     */
    public String getColumnName(int columnIndex) {
        String name = null;

        // With no column descriptors the header name is null.
        if (localRef.length != 0) {
            name = localRef[columnIndex].getName();
        }

        return name;
    }
}
