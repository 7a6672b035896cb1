/*
 * Renders list cells holding series thumbnails by returning the thumbnail's own icon component
 * with a border set on it. Selected cells get a 2-pixel line border and others a 5-pixel empty
 * border; any other value gets a blank label.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.XpThumbnailImageIcon;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public class ImageListCellRenderer extends JLabel implements ListCellRenderer {
    /**
     * The colour name comes from properties with "cyan" as the default; it is turned into a Color
     * on each render.
     */
    private String BorderColor=CvPropertiesManager.getProperty("cvf.listview_selection_color","cyan");
   
    public Component getListCellRendererComponent(JList jlist, Object value, int cellIndex, boolean isSelected,
                                                  boolean cellHasFocus) {
       if(value instanceof XpThumbnailListView.SeriesThumbnailObject){
        XpThumbnailListView.SeriesThumbnailObject seriesThumbnailObject = (XpThumbnailListView.SeriesThumbnailObject) value;
        XpThumbnailImageIcon component = seriesThumbnailObject.getThumbnaView();
        Border selectionBorder = BorderFactory.createLineBorder(CvUtils.getColor(BorderColor),2);
        Border noselectionborder  = BorderFactory.createEmptyBorder(5,5,5,5);
        if (isSelected) {
          // The border is set on the shared thumbnail component itself, so it stays until the cell
          // is rendered again.
          component.setBorder(selectionBorder);
        } else {
              component.setBorder(noselectionborder);

        }
        return component;
       }else
        return new JLabel();
    }
    
}
