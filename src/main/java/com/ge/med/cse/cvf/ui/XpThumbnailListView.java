/*
 * Shows a scrollable vertical list of thumbnails, one per series object, and passes selection
 * changes on as a property change event of this panel. Each series is wrapped in an inner holder
 * that sorts the series' related images and builds an icon from either the first or the middle
 * image, chosen by a flag fixed at construction and reused for later additions. The list model
 * holds these holders, so the getters and selection methods walk the model or the selected values
 * and unwrap each holder back to its series object.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.comparators.NumberComparator;
import com.ge.med.cse.cvf.util.XpThumbnailImageIcon;
import com.ge.med.terra.tap.dm.DMObject;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class XpThumbnailListView extends JPanel implements ListSelectionListener {
    /**
     * Property name fired from valueChanged; the new value is the DMObject array of selected
     * series and the old value is always an empty string.
     */
    public static final String LISTVIEW_SELECTION_CHANGE = "listview_selection_change";
    private JList list = new JList();
    private DefaultListModel listviewmodel = new DefaultListModel();
    private boolean showFirstImage = true;

    /**
     * @param seriesobj    :-The list of all the series that need to be shown in the ListView.
     * @param showFirstImage true means show Thumbnail of first image,false means show thumbnail of middle image.
     */
    public XpThumbnailListView(DMObject[] seriesobj, boolean showFirstImage) {
        this.showFirstImage = showFirstImage;
        init();
        setSeriesObjects(seriesobj);
    }

    /**
     * @param seriesobj    :-Series object whose thumbnail need to be shown in the ListView
     * @param showFirstImage true means show Thumbnail of first image,false means show thumbnail of middle image.
     */
    public XpThumbnailListView(DMObject seriesobj, boolean showFirstImage) {
        this.showFirstImage = showFirstImage;
        init();
        seriesobj.getRelated("image");
        // The single series becomes the only entry, at index 0.
        listviewmodel.add(0, new SeriesThumbnailObject(seriesobj, this.showFirstImage));
    }

    private void init() {
        setLayout(new BorderLayout());
        setUI(null);
        list.setName("listview");

        JScrollPane scrollpane = new JScrollPane(list);
        list.setCellRenderer(new ImageListCellRenderer());
        list.setModel(listviewmodel);

        // The renderer is read back and cast so its alignment can be set; the cast holds because
        // the line above installs this type.
        ImageListCellRenderer renderer = (ImageListCellRenderer) list.getCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

        // In single selection mode the add methods replace the selection instead of extending it,
        // until setSelectionMode picks another mode.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setLayoutOrientation(JList.VERTICAL);

        add(scrollpane, BorderLayout.CENTER);
        list.addListSelectionListener(this);
    }

    private void setSeriesObjects(DMObject[] seriesobj) {
        // Replaces all existing entries, so model indices match positions in the given array.
        listviewmodel.clear();
        for (int i = 0; i < seriesobj.length; i++) {
            listviewmodel.add(i, new SeriesThumbnailObject(seriesobj[i], showFirstImage));
        }
    }

    public void addSeriesObjects(DMObject seriesobj) {
        // Appends at the end, using the same first or middle image choice made at construction.
        listviewmodel.add(listviewmodel.getSize(), new SeriesThumbnailObject(seriesobj, showFirstImage));
    }

    public DMObject[] getAllSelectedSeries() {
        // Selected values come back in ascending index order, so the result follows list position.
        List selectedvalues = list.getSelectedValuesList();
        DMObject[] allseries = new DMObject[selectedvalues.size()];
        for (int i = 0; i < selectedvalues.size(); i++) {
            SeriesThumbnailObject seriesThumbnailObject = (SeriesThumbnailObject) selectedvalues.get(i);
            allseries[i] = seriesThumbnailObject.getSeriesObj();
        }
        return allseries;
    }

    public int getselectedIndex() {
        return list.getSelectedIndex();
    }

    public DMObject[] getAllseries() {
        DMObject[] allseries = new DMObject[listviewmodel.size()];
        for (int i = 0; i < listviewmodel.size(); i++) {
            SeriesThumbnailObject seriesThumbnailObject = (SeriesThumbnailObject) listviewmodel.get(i);
            allseries[i] = seriesThumbnailObject.getSeriesObj();
        }
        return allseries;
    }

    public void setSelection(int fromIndex, int toIndex) {
        list.setSelectionInterval(fromIndex, toIndex);
    }

    public void addSelection(int fromIndex, int toIndex) {
        list.addSelectionInterval(fromIndex, toIndex);
    }

    public void addSelection(DMObject[] seriesobj) {
        for (int i = 0; i < listviewmodel.size(); i++) {
            SeriesThumbnailObject seriesThumbnailObject = (SeriesThumbnailObject) listviewmodel.get(i);
            for (int j = 0; j < seriesobj.length; j++) {
                // Every entry is compared by equals against every requested series; each matching
                // index is added and nothing already selected is cleared.
                if (seriesThumbnailObject.getSeriesObj().equals(seriesobj[j])) {
                    list.addSelectionInterval(i, i);
                }
            }
        }
    }

    public void setSelection(DMObject[] seriesobj) {
        for (int j = 0; j < seriesobj.length; j++)
            for (int i = 0; i < listviewmodel.size(); i++) {
                SeriesThumbnailObject seriesThumbnailObject = (SeriesThumbnailObject) listviewmodel.get(i);
                if (seriesThumbnailObject.getSeriesObj().equals(seriesobj[j])) {
                    // Only a match for the first array element clears the old selection; if
                    // seriesobj[0] is not in the list, the earlier selection stays and the later
                    // matches are added to it.
                    if (j == 0)
                        list.setSelectionInterval(i, i);
                    else
                        list.addSelectionInterval(i, i);
                }
            }
    }

    public void setSelection(DMObject seriesobj) {
        for (int i = 0; i < listviewmodel.size(); i++) {
            SeriesThumbnailObject seriesThumbnailObject = (SeriesThumbnailObject) listviewmodel.get(i);
            if (seriesThumbnailObject.getSeriesObj().equals(seriesobj)) {
                // Each match replaces the previous one, so if several entries equal the series,
                // only the last matching index stays selected.
                list.setSelectionInterval(i, i);
            }
        }
    }

    public void addSelection(DMObject seriesobj) {
        for (int i = 0; i < listviewmodel.size(); i++) {
            SeriesThumbnailObject seriesThumbnailObject = (SeriesThumbnailObject) listviewmodel.get(i);
            if (seriesThumbnailObject.getSeriesObj().equals(seriesobj)) {
                list.addSelectionInterval(i, i);
            }
        }
    }

    public void removeSelection(int fromIndex, int toIndex) {
        list.removeSelectionInterval(fromIndex, toIndex);
    }

    public void valueChanged(ListSelectionEvent e) {
        List selectedvalues = list.getSelectedValuesList();
        DMObject[] series = new DMObject[selectedvalues.size()];
        for (int i = 0; i < selectedvalues.size(); i++) {
            SeriesThumbnailObject seriesThumbnailObject = (SeriesThumbnailObject) selectedvalues.get(i);
            series[i] = seriesThumbnailObject.getSeriesObj();
        }
        // Runs for every selection event, including intermediate adjusting ones; since an empty
        // string never equals an array, listeners always receive it.
        this.firePropertyChange(LISTVIEW_SELECTION_CHANGE, "", series);
    }

    public void clearSelection() {
        list.clearSelection();
    }

    public void removeAll() {
        // Acts on the list component rather than the panel, so the scroll pane stays in place and
        // the model entries are left as they are.
        list.removeAll();
    }

    public void setSelectionMode(int selectionMode) {
        list.setSelectionMode(selectionMode);
    }

    /**
     * Pairs a series with its thumbnail icon; it is stored in the list model, and the accessors
     * above cast entries back to this type.
     */
    class SeriesThumbnailObject {
        private DMObject seriesObj;
        private XpThumbnailImageIcon thumbnailview;
        private boolean showFirstimage = true;

        SeriesThumbnailObject(DMObject seriesobj, boolean showFirstimage) {
            this.seriesObj = seriesobj;
            this.showFirstimage = showFirstimage;
            DMObject firstimage = null;
            DMObject middleimage = null;

            DMObject[] images = seriesObj.getRelated("image", null);
            // Sorting first makes "first" and "middle" refer to the comparator's order, not the
            // order in which getRelated returned the images; at least one image is needed or the
            // index lookup below throws.
            Arrays.sort(images, new NumberComparator(32, 19));
            // The middle index uses integer division: 5 images give index 2, the true middle; 4
            // images also give index 2, the upper of the two middle ones.
            if (showFirstimage)
                firstimage = images[0];
            else
                middleimage = images[images.length / 2];

            // If the chosen array element is null, no icon is built and getThumbnaView returns
            // null.
            if (this.showFirstimage) {
                if (firstimage != null) {
                    thumbnailview = new XpThumbnailImageIcon(firstimage, false);
                }
            } else {
                if (middleimage != null) {
                    thumbnailview = new XpThumbnailImageIcon(middleimage, false);
                }
            }
        }

        public DMObject getSeriesObj() {
            return seriesObj;
        }

        public XpThumbnailImageIcon getThumbnaView() {
            return thumbnailview;
        }
    }
}
