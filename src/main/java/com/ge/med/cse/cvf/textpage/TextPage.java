/*
 * Builds a paged Swing view of DICOM text for one series, one exam or the ROIs of one image, and
 * lets the user page through it, save it as images in the local database, or print it. A
 * constructor resolves the source object, then init reads modality and image type, picks a layout
 * XML path from properties, loads and sorts the related objects, builds the header labels from the
 * first object, and splits the rows into one table model per page. The first page shows the header
 * plus INITIAL_TABLE_ROWS rows, and later pages show up to MAX_TABLE_ROWS rows with no header.
 * Saving and printing work on a fresh copy made by clone with the button panel removed, which
 * setPage steps through page by page. Print progress and failures come back through two listener
 * fields that enable the film button again.
 */
package com.ge.med.cse.cvf.textpage;

import com.ge.hc.cse.commons.interfaces.Formatter;
import com.ge.med.cse.cvf.comparators.NumberComparator;
import com.ge.med.cse.cvf.crossref.XpSliceCollectionRoi;
import com.ge.med.cse.cvf.log.CvGESyslogMessageCode;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.print.PrintProgress;
import com.ge.med.cse.cvf.print.PrinterStatus;
import com.ge.med.cse.cvf.print.SeriesPrint;
import com.ge.med.cse.cvf.print.XpFilmErrorLookup;
import com.ge.med.cse.cvf.roi.CvContinuousReporter;
import com.ge.med.cse.cvf.roi.CvFreeHandRoi;
import com.ge.med.cse.cvf.roi.CvImageGrid;
import com.ge.med.cse.cvf.roi.CvImageMatte;
import com.ge.med.cse.cvf.roi.CvPointRoi;
import com.ge.med.cse.cvf.roi.CvPolygonRoi;
import com.ge.med.cse.cvf.roi.CvRectangularRoi;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomPageablePort;
import com.ge.med.cse.cvf.util.DicomPrintablePort;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.cse.cvf.util.ScreenSaveUtil;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSystem;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAttributeEvent;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.xml.sax.SAXException;

/**
 * Text page of a selected series
 */
public class TextPage extends JPanel {

    /**
     * constant to identify event of close text page
     */
    public static final String CLOSE_TEXT_PAGE = "close_text_page";

    /**
     * Logger to generate debug messages
     */
    private transient Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Maximum number of rows per page in the sided paged table.
     */
    protected final int MAX_TABLE_ROWS = Integer.parseInt(CvPropertiesManager.getProperty("TEXTPAGE_HEIGHT"));

    /**
     * Number of rows can be accommodated in first page of table; Depends on the
     * header height.
     */
    protected int INITIAL_TABLE_ROWS = 0;

    /**
     * Total number of labels in header of text Page table accommodatable in
     * first page
     */
    protected int NUMBER_OF_HEADER_LABELS = 0;

    /**
     * Default label height
     */
    protected final int HEADER_LABEL_HEIGHT = 17;

    /**
     * Dimension of the text page
     */
    private Dimension pageDimensions = new Dimension(Integer.parseInt(CvPropertiesManager.getProperty("PAGE_WIDTH",
            "512")), Integer.parseInt(CvPropertiesManager.getProperty("PAGE_HEIGHT", "512")));

    /**
     * Text page Type
     */
    public final TextPageManager.TextPageType pageType;

    /**
     * number of pages
     */
    protected int pageCount;

    /**
     * Current page number
     */
    public int pageToDisplay = 0;

    /**
     * DMObjects
     */
    protected transient DMObject[] dmos = null;

    /**
     * Modality
     */
    private String strModality;

    /**
     * Imagetype
     */
    private String strImageType = null;

    /**
     * Reference DM object
     */
    private transient DMObject refDMO;

    /**
     * Query
     */
    private String query;

    /**
     * Image file path
     */
    private String refImagePath = null;

    /**
     * XMLParser
     */
    private transient TextPageXMLParser parser;

    /**
     * XmlPath
     */
    private String strXmlPath = null;

    /**
     * Default Table headers for ROI textpage
     */
    private String[] roiTableHeader;

    /**
     * Panel for header labels
     */
    private JPanel headerPanel;

    /**
     * Table panel
     */
    private JPanel tblPnl;

    /**
     * Button panel
     */
    private JPanel buttonPanel;

    /**
     * Dicom content table
     */
    private JTable contentTable;

    /**
     * Table to hold ROI info
     */
    private JTable roiTable;

    /**
     * TableModel for content table
     */
    private ContentTableModel tableModel[];

    /**
     * TableModel for ROI table
     */
    private ROITableModel roiModel[];

    /**
     * Scrollpane
     */
    private JScrollPane imgPane;

    /**
     * Flag for ROI page
     */
    private boolean isROIPage = false;

    /**
     * Quit button
     */
    private JButton quit = new JButton(CvUtils.getIcon("XP_QUIT_ICON"));

    /**
     * Film button
     */
    private JButton film = new JButton(CvUtils.getIcon("XP_FILM_ICON"));

    /**
     * Save button
     */
    private JButton save = new JButton(CvUtils.getIcon("XP_SAVE_ICON"));

    /**
     * previous button
     */
    private JButton previous = new JButton(CvUtils.getIcon("XP_PREVIOUS_ICON"));

    /**
     * next button
     */
    private JButton next = new JButton(CvUtils.getIcon("XP_NEXT_ICON"));

    /**
     * roieleElements - Array of ROI elements
     */
    transient ROIElement[] roieleElements;

    /**
     * constructor for text page
     *
     * @param cap
     *            the XpViewport from which the ROI info is sought
     * @param type
     *            text page type
     * @throws SAXException
     *             SAXException
     * @throws IOException
     *             IOException
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     * @throws InstantiationException
     *             InstantiationException
     * @throws IllegalAccessException
     *             IllegalAccessException
     */
    public TextPage(final Capable cap, final TextPageManager.TextPageType type) throws SAXException, IOException,
            ClassNotFoundException, InstantiationException, IllegalAccessException {
        // pageType is final, so each constructor assigns it exactly once before anything reads it;
        // init, getPageTypeIndex and clone all branch on it.
        pageType = type;
        // getSeriesObject also records the frame's image path, modality and image type, and
        // returns null when the selected component offers no FrameOwner or its frame is not an
        // XpMedicalDmImage; a null or empty result ends in the InstantiationException below.
        final DMObject[] seriesObj = getSeriesObject(cap);
        if ((seriesObj != null) && (seriesObj.length != 0)) {
            switch (pageType) {
            case SERIES:
            case EXAM:
                break;
            // ROI rows are read from the live viewport here, because this is the only constructor
            // given the Capable; the ROI constructor below receives its rows ready-made.
            case ROI:
                populateROIElements(cap);
                break;
            default:
                throw new IllegalArgumentException("Unsupported textpage type");
            }
            // Only the first object returned by the query becomes the reference object, even when
            // the local database returns several.
            init(seriesObj[0]);
        } else {

            logger.log(Level.INFO, "Selected port empty");
            throw new InstantiationException("Selected port empty");
        }
    }

    /**
     * constructor for series or exam text page
     *
     * @param seriesObj
     *            seriesObj
     * @param type
     *            text page type
     * @throws SAXException
     *             SAXException
     * @throws IOException
     *             IOException
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     * @throws InstantiationException
     *             InstantiationException
     * @throws IllegalAccessException
     *             IllegalAccessException
     */
    public TextPage(final DMObject seriesObj, final TextPageManager.TextPageType type) throws SAXException,
            IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        // clone uses this constructor for series and exam copies; a null object is reported the
        // same way as an empty selection.
        if (seriesObj != null) {
            pageType = type;
            init(seriesObj);
        } else {
            logger.log(Level.INFO, "Selected port empty");
            throw new InstantiationException("Selected port empty");
        }
    }

    /**
     * constructor ROI text page
     *
     * @param seriesObj
     *            seriesObj
     * @param pageType
     *            text page type
     * @param rois
     *            rois
     * @throws SAXException
     *             SAXException
     * @throws IOException
     *             IOException
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     * @throws InstantiationException
     *             InstantiationException
     * @throws IllegalAccessException
     *             IllegalAccessException
     */
    public TextPage(final DMObject seriesObj, final TextPageManager.TextPageType pageType, final ROIElement[] rois)
            throws SAXException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (seriesObj != null) {
            this.pageType = pageType;
            if (rois != null) {
                // Arrays.copyOf copies only the array, so later changes to the caller's array do
                // not change this page's rows, while the ROIElement objects themselves are shared.
                roieleElements = Arrays.copyOf(rois, rois.length);
            } else {
                // A null array stays null; getPageCount and buildROITableModels both count it as
                // zero ROIs.
                roieleElements = null;
            }
            init(seriesObj);

        } else {
            logger.log(Level.INFO, "Selected port empty");
            throw new InstantiationException("Selected port empty");
        }

    }

    /**
     * Collects the ROI details of the selected viewport
     *
     * @param cap
     *            the selection capable viewport holder
     */
    private void populateROIElements(final Capable cap) {
        // The viewport is taken from the component currently selected in the holder, so cap must
        // implement SelectionCapable and the returned component must be an XpViewport, or the
        // casts throw ClassCastException.
        final XpViewport port = (XpViewport) ((SelectionCapable) cap).getViewportComponent(((SelectionCapable) cap)
                .getComponentSelection());
        Component[] roiVc = null;
        RoiActor[] list = null;
        // For a composite port only the selected frame is read: its image visual component's
        // children are later searched for the component drawing each ROI, and its ROI list is
        // filtered by getFilteredROI.
        if (port instanceof XpCompositePort) {
            final XpFrameVisualizer viz = ((XpCompositePort) port).getSelectedPort();
            roiVc = viz.getMedicalImageVc().getImageVc().getComponents();
            list = getFilteredROI(viz.getRois());
        } else if (port instanceof T3DViewport) {
            roiVc = ((T3DViewport) port).getT3DComponent().getComponents();
        }

        // One ROIElement is built per remaining ROI, in the order the visualizer lists them; an
        // actor that is not an XpStatisticsRoi still gets an element, holding the values of a
        // fresh ROIElement.
        if (list != null) {
            roieleElements = new ROIElement[list.length];
            for (int i = 0; i < list.length; i++) {
                final ROIElement elem = getROIInfo(list[i], roiVc);
                roieleElements[i] = elem;
            }
        }
    }

    /**
     * @param dmo
     *            DM object
     * @return upper case modality, or null
     */
    private String getModality(final DMObject dmo) {
        // When DicomUtils reports the value SC, the modality tag named by DicomUtils.Modality is
        // read straight from the object instead.
        String mod = DicomUtils.getModality(dmo);
        if ("SC".equalsIgnoreCase(mod)) {
            mod = (String) dmo.getValue(DicomUtils.Modality[0], DicomUtils.Modality[1]);
        }
        // Trimming and upper-casing with an English locale makes the property keys built from the
        // modality independent of the default locale, so " ct" becomes "CT"; a null modality stays
        // null.
        return (mod != null) ? mod.trim().toUpperCase(Locale.ENGLISH) : mod;
    }

    /**
     * @param dmi
     *            DM image
     * @return upper case modality, or null
     */
    private String getModality(final DMImage dmi) {
        // Same rules as the DMObject overload, applied to the image behind a displayed frame.
        String mod = DicomUtils.getModality(dmi);
        if (mod.equalsIgnoreCase("SC")) {
            mod = (String) dmi.getValue(DicomUtils.Modality[0], DicomUtils.Modality[1]);
        }
        return (mod != null) ? mod.trim().toUpperCase(Locale.ENGLISH) : mod;
    }

    /**
     * Function to initilialize textpage
     *
     * @param seriesObj
     *            seriesObj
     * @throws SAXException
     *             SAXException
     * @throws IOException
     *             IOException
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     * @throws InstantiationException
     *             InstantiationException
     * @throws IllegalAccessException
     *             IllegalAccessException
     */
    private void init(final DMObject seriesObj) throws SAXException, IOException, ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        if (seriesObj != null) {
            // Modality and image type are recomputed from the reference object so that the XML
            // path chosen below matches it; these values replace any that getSeriesObject took
            // from the frame.
            strModality = getModality(seriesObj);
            strImageType = DicomUtils.getImageType(seriesObj, false);
            DMObject rdmo = null;
            // rdmo is the object whose children become table rows, while refDMO is the object
            // clone and savePage rebuild from; for SERIES and ROI both are the given object, for
            // EXAM the rows come from its study and refDMO stays the given object.
            switch (pageType) {
            case SERIES:
                strXmlPath = getTextPageXMLPath(TextPageManager.TextPageType.SERIES);
                rdmo = seriesObj;
                refDMO = seriesObj;
                break;
            case EXAM:
                strXmlPath = getTextPageXMLPath(TextPageManager.TextPageType.EXAM);
                refDMO = seriesObj;
                // Only the first related study is used; an object with no related study makes this
                // index throw ArrayIndexOutOfBoundsException.
                rdmo = seriesObj.getRelated("study")[0];
                break;
            case ROI:
                // isROIPage is set here and not in the constructors; every later choice between
                // the content table and the ROI table reads it.
                isROIPage = true;
                strXmlPath = getTextPageXMLPath(TextPageManager.TextPageType.ROI);
                rdmo = seriesObj;
                refDMO = seriesObj;
                break;
            default:
                throw new IllegalArgumentException("Unsupported textpage type");
            }
            // A null path means that neither the modality-specific property nor the Default
            // property exists for this page type.
            if (strXmlPath == null) {
                throw new IllegalArgumentException("Unsupported textpage type");
            }

            // The parser must exist before buildHeaderPanel and the table-model builders, which
            // all read their UI elements from it.
            parser = new TextPageXMLParser(strXmlPath);
            // initUI only names, sizes and labels the buttons; their listeners are attached later
            // in buildButtonPanel.
            initUI();
            // Rows depend on the object type: a series lists its images sorted by instance number
            // (0020,0013), a study lists its series sorted by series number (0020,0011), and a
            // single image becomes a one-row table.
            if (rdmo.getType().equalsIgnoreCase("series")) {
                dmos = sort(rdmo.getRelated("image"), new DMTag(0x20, 0x13));
            } else if (rdmo.getType().equalsIgnoreCase("study")) {
                dmos = sort(rdmo.getRelated("series"), new DMTag(0x20, 0x11));
            } else if (rdmo.getType().equalsIgnoreCase("image")) {
                dmos = new DMObject[1];
                dmos[0] = rdmo;
            } else {
                throw new IllegalArgumentException("Unsupported DMObject types");
            }
            // The header has to be built after dmos, because its values are read from dmos[0], and
            // before INITIAL_TABLE_ROWS, because its preferred height decides how many rows fit
            // under it.
            buildHeaderPanel();
            // First-page rows are scaled by the height left after the header and a 25 pixel
            // margin, rounding down: with MAX_TABLE_ROWS 40, a 512 pixel page and an 8-row header
            // of 136 pixels, (40 * (512 - 161)) / 512 = 14040 / 512 = 27 rows.
            INITIAL_TABLE_ROWS = ((MAX_TABLE_ROWS
                    * (pageDimensions.height - (headerPanel.getPreferredSize().height + 25))) / pageDimensions.height);

            logger.log(Level.INFO, "Is ROI page:" + isROIPage + ", INITIAL_TABLE_ROWS: " + INITIAL_TABLE_ROWS);
            previous.setEnabled(false);
            // Paging starts on page 0, so previous is off, and next is on only when there is more
            // than one page.
            next.setEnabled((getPageCount() > 1));
            // The table models must exist before buildTextPage, which creates the JTable on the
            // model of page 0.
            if (isROIPage) {
                buildROITableModels();
            } else {
                buildTableModels();
            }
            buildTextPage();
            // The panel's preferred size is the configured page size from PAGE_WIDTH and
            // PAGE_HEIGHT, 512 by 512 when those properties are unset.
            setPreferredSize(pageDimensions);
        } else {
            logger.log(Level.INFO, "Selected port empty");
            throw new InstantiationException("Selected port empty");
        }
    }

    /**
     * @return ordinal of the text page type
     */
    private final int getPageTypeIndex() {
        // The ordinal follows the declaration order of TextPageType; savePage maps 0, 1 and 2 to
        // exam, series and ROI captions, so the two must stay in step.
        return pageType.ordinal();
    }

    /**
     * Get the series object of port selected XP viewport
     *
     * @param cap
     *            the Viewport from which the series object is sought
     *
     * @return the series object
     */

    private DMObject[] getSeriesObject(final Capable cap) {
        // FrameOwner is looked up by class name through the Capable; query is reset first, so a
        // failed lookup leaves it null.
        final FrameOwner focap = (FrameOwner) cap.getCapable(FrameOwner.class.getName());
        query = null;
        if (focap != null) {
            final XpImage img = focap.getFrame();
            if (img instanceof XpMedicalDmImage) {
                final XpMedicalDmImage medicalImg = (XpMedicalDmImage) img;
                final DMImage dmi = medicalImg.getDMImage();
                // The frame's image supplies path, modality and image type here; init later
                // recomputes modality and image type from the object this method returns.
                refImagePath = dmi.getFilePath();
                strModality = getModality(dmi);
                strImageType = DicomUtils.getImageType(dmi, false);
                final String seriesid = (String) ((XpMedicalDmImage) img).getDMImage()
                        .getValue(new DMTag(0x20, 0x11));
                final String seriesuid = (String) ((XpMedicalDmImage) img).getDMImage()
                        .getValue(new DMTag(0x20, 0xe));
                // The query always matches the series instance UID (0020,000E) and adds the series
                // number (0020,0011) only when that is non-blank, so UID 1.2.3 with series number
                // 5 gives (0x0020, 0x000E) = 1.2.3 AND (0x0020, 0x0011) = 5.
                query = "(0x0020, 0x000E) = " + seriesuid;
                if ((seriesid != null) && (seriesid.trim().length() != 0)) {
                    query += " AND (0x0020, 0x0011) = " + seriesid;
                }
                // On an ROI page the query is narrowed by the image number (0020,0013) when
                // present, and matching images are fetched instead of series.
                if (isROIPage) {
                    final String imgNumber = (String) ((XpMedicalDmImage) img).getDMImage()
                            .getValue(new DMTag(0x20, 0x13));
                    if ((imgNumber != null) && (imgNumber.trim().length() != 0)) {
                        query += " AND (0x0020, 0x0013) = " + imgNumber.trim();
                    }
                    return CvUtils.getDMSystem().getLocalDB().getRelated("image", new DMQuery(query));
                }
                // Results come only from the local database, and the caller keeps the first entry.
                return CvUtils.getDMSystem().getLocalDB().getRelated("series", new DMQuery(query));
            }
        }
        return null;
    }

    /**
     * Initialize UI like buttons
     */
    protected void initUI() {
        // These names are the component identifiers of the buttons and the page; tooltips come
        // from the resource bundle by key.
        quit.setName("Quit");
        film.setName("Film");
        save.setName("Save");
        previous.setName("Previous");
        next.setName("Next");
        setName("TextPage");
        quit.setToolTipText(CvUtils.getResourceBundle().getString("CLOSE_IMG_TOOLTIP"));
        film.setToolTipText(CvUtils.getResourceBundle().getString("XP_FILM_PA_TOOLTIP"));
        save.setToolTipText(CvUtils.getResourceBundle().getString("XP_SCREEN_SAVE_TOOLTIP"));
        previous.setToolTipText(CvUtils.getResourceBundle().getString("TP_PREV_PAGE"));
        next.setToolTipText(CvUtils.getResourceBundle().getString("TP_NEXT_PAGE"));
        // Zero margins and a fixed 70 by 30 preferred size keep the icon buttons the same size in
        // the GridBagLayout built by buildButtonPanel.
        quit.setMargin(new Insets(0, 0, 0, 0));
        film.setMargin(new Insets(0, 0, 0, 0));
        save.setMargin(new Insets(0, 0, 0, 0));
        previous.setMargin(new Insets(0, 0, 0, 0));
        next.setMargin(new Insets(0, 0, 0, 0));
        quit.setPreferredSize(new Dimension(70, 30));
        film.setPreferredSize(new Dimension(70, 30));
        save.setPreferredSize(new Dimension(70, 30));
        previous.setPreferredSize(new Dimension(70, 30));
        next.setPreferredSize(new Dimension(70, 30));
    }

    /**
     * @return the refDMO
     */
    public DMObject getRefDMO() {
        return refDMO;
    }

    /**
     * function returns the number of pages
     *
     * @return no of pages
     */
    public int getPageCount() {
        // The count is one page for the first INITIAL_TABLE_ROWS rows plus the rounded-up number
        // of MAX_TABLE_ROWS pages for the rest: with 10 and 20, 35 rows give 25 % 20 = 5 > 0 and
        // so (25 / 20 + 1) + 1 = 3 pages, while 30 rows give 20 / 20 + 1 = 2.
        if (isROIPage) {
            // A null ROI array counts as zero rows; with fewer rows than INITIAL_TABLE_ROWS the
            // difference is negative and Java's truncating division gives one page, for 5 rows -5
            // % 20 = -5 and -5 / 20 + 1 = 1.
            final int numberofROI = ((roieleElements != null) ? (roieleElements.length) : (0));
            return (((numberofROI - INITIAL_TABLE_ROWS)
                    % MAX_TABLE_ROWS) > 0 ? ((((numberofROI - INITIAL_TABLE_ROWS) / MAX_TABLE_ROWS) + 1) + 1)
                            : (((numberofROI - INITIAL_TABLE_ROWS) / MAX_TABLE_ROWS) + 1));
        } else {
            // Content pages are counted from dmos, so this branch requires init to have filled
            // dmos first.
            return (((dmos.length - INITIAL_TABLE_ROWS)
                    % MAX_TABLE_ROWS) > 0 ? ((((dmos.length - INITIAL_TABLE_ROWS) / MAX_TABLE_ROWS) + 1) + 1)
                            : (((dmos.length - INITIAL_TABLE_ROWS) / MAX_TABLE_ROWS) + 1));
        }
    }

    /**
     * Generate table model <br>
     * <br>
     *
     * @return table models, one per page
     */

    protected TableModel[] buildTableModels() {
        // index walks through dmos and always points at the first row not yet placed in a page
        // model.
        int index = 0;
        // Columns are the Table elements of the XML that support the current modality; when none
        // apply, no models are built and the current tableModel value is returned.
        final UiElement columnNames[] = getFilteredForModality(parser.getUiElementDetails("ui", "Table"));
        if (columnNames == null) {
            return tableModel;
        }
        for (int i = 0; i > columnNames.length; i++) {
            columnNames[i].strName = CvUtils.getResourceBundle().getString(columnNames[i].strName);
        }
        for (int i = 0; i < columnNames.length; i++) {
            // Each column's strName is replaced in place by its localized text from the resource
            // bundle, so from here on these UiElement objects carry display text.
            columnNames[i].strName = CvUtils.getResourceBundle().getString(columnNames[i].strName);
        }
        // The first page takes at most INITIAL_TABLE_ROWS rows; remaining is the row count of a
        // partial last page, so 35 rows with 10 and 20 give 25 % 20 = 5.
        final int INITIAL_TBL_ROWS = Math.min(INITIAL_TABLE_ROWS, dmos.length);
        final int remaining = (dmos.length - INITIAL_TBL_ROWS) % MAX_TABLE_ROWS;
        // pageCount is kept in the field because page and setModel bound their navigation by it.
        pageCount = getPageCount();
        tableModel = new ContentTableModel[pageCount];
        DMObject[] first = new DMObject[INITIAL_TBL_ROWS];
        for (int j = 0; j < INITIAL_TBL_ROWS; j++) {
            first[j] = dmos[j];
        }
        // Page 0 always exists and holds the rows shown under the header.
        tableModel[0] = new ContentTableModel(columnNames, first);
        index = index + INITIAL_TBL_ROWS;

        DMObject[] rest;
        // Middle pages and an exactly full last page take MAX_TABLE_ROWS rows, and a partial last
        // page takes remaining rows; for 35 rows with 10 and 20, page 0 holds rows 0-9, page 1
        // rows 10-29 and page 2 rows 30-34.
        for (int i = 1; i < pageCount; i++) {
            if (i < (pageCount - 1)) {
                rest = new DMObject[MAX_TABLE_ROWS];
                for (int j = 0; j < MAX_TABLE_ROWS; j++) {
                    rest[j] = dmos[j + index];
                }
                tableModel[i] = new ContentTableModel(columnNames, rest);
                index = index + MAX_TABLE_ROWS;
            } else if ((i == (pageCount - 1)) && (remaining == 0)) {
                rest = new DMObject[MAX_TABLE_ROWS];
                for (int j = 0; j < MAX_TABLE_ROWS; j++) {
                    rest[j] = dmos[j + index];
                }
                tableModel[i] = new ContentTableModel(columnNames, rest);
                index = index + MAX_TABLE_ROWS;
            } else if ((i == (pageCount - 1)) && (remaining > 0)) {
                rest = new DMObject[remaining];
                for (int j = 0; j < remaining; j++) {
                    rest[j] = dmos[j + index];
                }
                tableModel[i] = new ContentTableModel(columnNames, rest);
                index = index + remaining;
            }
        }
        return tableModel;
    }

    /**
     * Generate table models for ROI data
     */

    protected void buildROITableModels() {
        // ROI columns come from the ROITable elements of the XML that support the current
        // modality, and their names become the header strings as stored.
        final UiElement columnNames[] = getFilteredForModality(parser.getUiElementDetails("ui", "ROITable"));
        int index = 0;
        ROIElement[] first = null;
        ROIElement[] rest = null;
        if (columnNames != null) {
            roiTableHeader = new String[columnNames.length];
            for (int i = 0; i < roiTableHeader.length; i++) {
                roiTableHeader[i] = columnNames[i].strName;
            }
        }
        // A missing ROI array is counted as no ROI elements.
        final int roiCount = (roieleElements != null) ? roieleElements.length : 0;
        // Same split as buildTableModels: at most INITIAL_TABLE_ROWS rows on page 0,
        // MAX_TABLE_ROWS on each later page, and remaining rows on a partial last page.
        final int INITIAL_TBL_ROWS = Math.min(INITIAL_TABLE_ROWS, roiCount);
        final int remaining = (roiCount - INITIAL_TBL_ROWS) % MAX_TABLE_ROWS;
        pageCount = getPageCount();
        // next is set again here, since this is where the page count of an ROI page is fixed.
        next.setEnabled((pageCount > 1));
        roiModel = new ROITableModel[pageCount];
        // Every pass allocates an array of the same size, so after the loop first holds
        // INITIAL_TBL_ROWS empty slots whenever pageCount is at least 1.
        for (int i = 0; i < pageCount; i++) {
            first = new ROIElement[INITIAL_TBL_ROWS];
        }
        if (first != null) {
            for (int j = 0; j < INITIAL_TBL_ROWS; j++) {
                first[j] = roieleElements[j];
            }
            // Without ROITable columns for this modality no model is created, and the roiModel
            // entries stay null.
            if (roiTableHeader != null) {
                roiModel[0] = new ROITableModel(roiTableHeader, first);
            }
        }
        index = index + INITIAL_TBL_ROWS;
        if (roiTableHeader != null) {
            for (int i = 1; i < pageCount; i++) {
                if (i < (pageCount - 1)) {
                    rest = new ROIElement[MAX_TABLE_ROWS];
                    for (int j = 0; j < MAX_TABLE_ROWS; j++) {
                        rest[j] = roieleElements[j + index];
                    }
                    roiModel[i] = new ROITableModel(roiTableHeader, rest);
                    index = index + MAX_TABLE_ROWS;
                } else if ((i == (pageCount - 1)) && (remaining == 0)) {
                    rest = new ROIElement[MAX_TABLE_ROWS];
                    for (int j = 0; j < MAX_TABLE_ROWS; j++) {
                        rest[j] = roieleElements[j + index];
                    }
                    roiModel[i] = new ROITableModel(roiTableHeader, rest);
                    index = index + MAX_TABLE_ROWS;
                } else if ((i == (pageCount - 1)) && (remaining > 0)) {
                    rest = new ROIElement[remaining];
                    for (int j = 0; j < remaining; j++) {
                        rest[j] = roieleElements[j + index];
                    }
                    roiModel[i] = new ROITableModel(roiTableHeader, rest);
                    index = index + remaining;
                }
            }
        }
    }

    /**
     * Drops mattes, grids and slice collection ROIs
     *
     * @param toFilter
     *            ROIs to filter
     * @return the remaining ROIs
     */
    private RoiActor[] getFilteredROI(final List<RoiActor> toFilter) {
        // The original order is kept; CvImageMatte, CvImageGrid and XpSliceCollectionRoi instances
        // are dropped and every other RoiActor stays.
        final Vector<RoiActor> toReturn = new Vector<RoiActor>();
        for (int i = 0; i < toFilter.size(); i++) {
            if ((!(toFilter.get(i) instanceof CvImageMatte)) && (!(toFilter.get(i) instanceof CvImageGrid))
                    && (!(toFilter.get(i) instanceof XpSliceCollectionRoi))) {
                toReturn.add(toFilter.get(i));
            }
        }
        final RoiActor[] rois = toReturn.toArray(new RoiActor[toReturn.size()]);
        toReturn.clear();
        return rois;
    }

    /**
     * function sorts the dmobjects in acceding order
     *
     * @param toSort
     *            toSort
     * @param tag
     *            tag
     * @return sorted DMObject[]
     */

    protected DMObject[] sort(final DMObject[] toSort, final DMTag tag) {
        // Arrays.sort reorders the given array in place and that same array is returned;
        // NumberComparator is built from the tag's group and element, so rows follow the value of
        // that tag.
        Arrays.sort(toSort, new NumberComparator(tag.getGroup(), tag.getElement()));
        return toSort;
    }

    /**
     * re-draws the Panel according to paging
     *
     * @param isNext
     *            paging boolean
     */

    public void page(final boolean isNext) {
        // pageToDisplay moves one step in the requested direction, and a backward step stops at 0.
        if (isNext) {
            if (pageToDisplay < pageCount) {
                pageToDisplay++;
            }
        } else {
            if (pageToDisplay > 0) {
                pageToDisplay--;
            }
        }
        try {
            // All children are removed and the needed ones added again, because the header panel
            // belongs only on page 0.
            removeAll();
            // The new page's model is swapped in before layout, so the table shows that page's
            // rows.
            setModel(pageToDisplay);
            // Button states follow the position: on page 0 previous is off and next on, on the
            // last page next is off, and in between both are on.
            if (pageToDisplay == 0) {
                add(headerPanel, BorderLayout.NORTH);
                add(tblPnl);
                add(buttonPanel, BorderLayout.SOUTH);
                previous.setEnabled(false);
                next.setEnabled(true);
            } else {
                if (pageToDisplay < (pageCount - 1)) {
                    add(tblPnl);
                    add(buttonPanel, BorderLayout.SOUTH);
                    previous.setEnabled(true);
                    next.setEnabled(true);
                } else {
                    add(tblPnl);
                    add(buttonPanel, BorderLayout.SOUTH);
                    previous.setEnabled(true);
                    next.setEnabled(false);
                }
            }
            // revalidate lays out the rebuilt children; repaint still runs when the rebuild threw,
            // so the panel redraws whatever it holds.
            revalidate();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        repaint();
    }

    /**
     * Shows the table model of the given page
     *
     * @param index
     *            page index
     */
    private void setModel(final int index) {
        // Only one of the two tables exists on a page, chosen by isROIPage; column widths are
        // recomputed because each page model has different cell contents.
        if (!isROIPage) {
            contentTable.setModel(tableModel[index]);
            contentTable.repaint();
            setColumnWidth(contentTable);
        } else {
            roiTable.setModel(roiModel[index]);
            roiTable.repaint();
            setColumnWidth(roiTable);
        }
    }

    /**
     * builds first page of text page
     *
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     * @throws InstantiationException
     *             InstantiationException
     * @throws IllegalAccessException
     *             IllegalAccessException
     */

    protected void buildTextPage() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // BorderLayout places the header at NORTH, the table in CENTER, which add uses when no
        // constraint is given, and the buttons at SOUTH; page and setPage rely on the same
        // positions.
        setLayout(new BorderLayout());
        if (!isROIPage) {
            // buildTable and buildROITable create tblPnl, which must exist before it is added
            // below.
            buildTable();
        } else {
            buildROITable();
        }
        buildButtonPanel();
        add(headerPanel, BorderLayout.NORTH);
        add(tblPnl);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Add certain informations about the current image and the patient to this
     * Panel
     *
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     * @throws InstantiationException
     *             InstantiationException
     * @throws IllegalAccessException
     *             IllegalAccessException
     * @throws SAXException
     *             SAXException
     * @throws IOException
     *             IOException
     */

    protected void buildHeaderPanel() throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            SAXException, IOException {

        // Header labels come from the Left and Right elements of the XML that support the current
        // modality; either list may be null, which getHeaderPanelLabels turns into no labels.
        final UiElement[] leftpanelElements = getFilteredForModality(parser.getUiElementDetails("ui", "Left"));
        final UiElement[] rightpanelElements = getFilteredForModality(parser.getUiElementDetails("ui", "Right"));

        headerPanel = new JPanel(new GridBagLayout());
        headerPanel.setName(TextPage.class.getName() + "headerPanel");
        int labelCount = 0;
        final Font font = headerPanel.getFont();
        final List<JLabel> leftlbl = getHeaderPanelLabels(leftpanelElements, font);
        final List<JLabel> rightlbl = getHeaderPanelLabels(rightpanelElements, font);
        final int lsize = leftlbl.size();
        final int rsize = rightlbl.size();
        // labelCount is the longer of the two sides, because each header row holds at most one
        // left and one right label.
        labelCount = lsize;
        if (rsize > labelCount) {
            labelCount = rsize;
        }
        // NUMBER_OF_HEADER_LABELS only grows, and the header is 17 pixels per row, so 6 left and 8
        // right labels give 8 rows and a height of 136.
        if (NUMBER_OF_HEADER_LABELS < labelCount) {
            NUMBER_OF_HEADER_LABELS = labelCount;
        }
        headerPanel.setPreferredSize(new Dimension(pageDimensions.width, HEADER_LABEL_HEIGHT * NUMBER_OF_HEADER_LABELS));
        // The first minlblsize rows have labels on both sides; the two loops after this one lay
        // out the leftover labels of the longer side alone.
        final int minlblsize = (lsize > rsize) ? rsize : lsize;

        for (int i = 0; i < minlblsize; i++) {
            final JPanel pnl = new JPanel(new GridBagLayout());
            // The right label takes the rest of its row, since gridwidth 0 equals
            // GridBagConstraints.REMAINDER, and is right-aligned, while the left label gets the
            // extra weight and is left-aligned.
            pnl.add(rightlbl.get(i), new GridBagConstraints(1, i, 0, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 5), 0, 0));
            rightlbl.get(i).setHorizontalAlignment(SwingConstants.RIGHT);
            pnl.add(leftlbl.get(i), new GridBagConstraints(0, i, GridBagConstraints.RELATIVE, 1, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 10), 0, 0));
            leftlbl.get(i).setHorizontalAlignment(SwingConstants.LEFT);
            // Each row is its own sub-panel placed at gridy i of the header, so rows stack in the
            // order of the XML elements.
            headerPanel.add(pnl, new GridBagConstraints(0, i, GridBagConstraints.RELATIVE, 1, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
        // Rows that only the left side has.
        for (int i = minlblsize; i < lsize; i++) {
            final JPanel pnl = new JPanel(new GridBagLayout());
            pnl.add(leftlbl.get(i), new GridBagConstraints(0, i, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            leftlbl.get(i).setHorizontalAlignment(SwingConstants.LEFT);
            headerPanel.add(pnl, new GridBagConstraints(0, i, GridBagConstraints.RELATIVE, 1, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
        // Rows that only the right side has.
        for (int i = minlblsize; i < rsize; i++) {
            final JPanel pnl = new JPanel(new GridBagLayout());
            pnl.add(rightlbl.get(i), new GridBagConstraints(1, i, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            rightlbl.get(i).setHorizontalAlignment(SwingConstants.RIGHT);
            headerPanel.add(pnl, new GridBagConstraints(0, i, GridBagConstraints.RELATIVE, 1, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
    }

    /**
     * Function construct list of labels for the elements <br>
     * <br>
     *
     * @param uielem
     *            UiElement[]
     * @param fnt
     *            fnt
     * @return labelList
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     * @throws InstantiationException
     *             InstantiationException
     * @throws IllegalAccessException
     *             IllegalAccessException
     */
    private List<JLabel> getHeaderPanelLabels(final UiElement[] uielem, final Font fnt) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        final List<JLabel> labelList = new ArrayList<JLabel>();
        if (uielem != null) {

            try {
                for (int i = 0; i < uielem.length; i++) {

                    // grouping of the header elements with the formatter
                    if (uielem[i].getUiElements() != null) {
                        // An element with child elements first yields one combined label from
                        // parseUIElementGroup, which is skipped when the combined text is null or
                        // empty.
                        if (uielem[i].getUiElements().size() > 0) {
                            final String st = parseUIElementGroup(uielem[i]);
                            if (st != null && !st.equals("")) {
                                final JLabel lbl = new JLabel(st);
                                lbl
                                        .setFont(new Font(fnt.getFontName(), Font.PLAIN, Integer
                                                .parseInt(CvPropertiesManager.getProperty("TEXTPAGE_FONT_SIZE"))));
                                lbl.setName(uielem[i].strName.toString());
                                labelList.add(lbl);
                            }
                        }
                    }
                    // A formatter is a class name loaded through CvUtils.getClass and created with
                    // its no-argument constructor; the string null means none, and the value is
                    // then read from the element's tag. Both ways always read dmos[0], the first
                    // object after sorting.
                    String formatter = uielem[i].getFormatter();
                    Object objAns = null;
                    if (formatter.equals("null") != true) {
                        final Class c = CvUtils.getClass(formatter);
                        final Formatter f = (Formatter) c.newInstance();
                        objAns = f.format(dmos[0]);
                    } else {
                        final DMTag toQuery = uielem[i].getTag();
                        objAns = (toQuery != null) ? dmos[0].getValue(toQuery) : null;
                    }
                    String ans = "";
                    if (objAns != null) {
                        ans = objAns.toString();
                    }
                    // A label is added when the value is non-empty or the element is mandatory,
                    // that is strIsMandatory is anything but false; a mandatory empty value shows
                    // as the name and a colon with nothing after it.
                    if (!ans.equals("") || !uielem[i].strIsMandatory.equals("false")) {
                        final JLabel lbl = new JLabel(
                                (CvUtils.getResourceBundle().getString(uielem[i].strName.toString())) + ": " + ans);
                        lbl.setFont(new Font(fnt.getFontName(), Font.PLAIN,
                                Integer.parseInt(CvPropertiesManager.getProperty("TEXTPAGE_FONT_SIZE"))));
                        lbl.setName(uielem[i].strName.toString());
                        labelList.add(lbl);
                    }
                }
            } catch (final Exception e) {
                // Any failure, such as a formatter class that cannot be loaded, ends the loop, and
                // the labels collected so far are still returned.
                e.printStackTrace();
            }
            return labelList;
        }
        return labelList;
    }

    /**
     * function for constructing the UI elements found in the same group in the
     * XML file <br>
     * <br>
     *
     * @param uiElement
     *            UiElement
     * @return the joined display text of the group
     */

    private String parseUIElementGroup(UiElement uiElement) {

        final StringBuffer uiGroupElement = new StringBuffer("");
        String st = null;
        String formatter = null;
        try {
            final ArrayList<UiElement> gorupEle = uiElement.getUiElements();
            // Only child elements with a formatter add text, each as name, colon, value and a
            // trailing space, so two children with values A and B give "Name1: A Name2: B ".
            for (final UiElement uiEle : gorupEle) {
                formatter = uiEle.getFormatter();
                Object objAns = null;
                if (formatter.equals("null") != true) {
                    final Class c = CvUtils.getClass(formatter);
                    final Formatter f = (Formatter) c.newInstance();
                    objAns = f.format(dmos[0]);
                    uiGroupElement.append(getDisplayString(uiEle, objAns));
                } else {
                    // A child without a formatter is logged and left out; its tag is not read
                    // here.
                    logger.log(Level.INFO, "Unable to load the Formatter for the UI Element :" + uiEle.getName());
                }
            }
            st = uiGroupElement.toString();
        } catch (final Exception e) {
            // On any exception st stays null, which the caller treats as nothing to show.
            logger.log(Level.INFO, "" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return st;
    }

    /**
     * Builds the "name: value " text of one element
     *
     * @param uiElement
     *            the UI element
     * @param objAns
     *            formatted value
     * @return display text, empty if nothing to show
     */
    private String getDisplayString(UiElement uiElement, Object objAns) {
        final StringBuffer lblstring = new StringBuffer("");
        if (objAns != null) {
            // The formatted value must be a String; any other type throws ClassCastException,
            // which parseUIElementGroup catches.
            final String str = (String) objAns;
            // Same display rule as for single labels: shown when non-empty or mandatory, while a
            // null value is never shown.
            if (isEmpty(str) != true || uiElement.strIsMandatory.equals("false") != true) {
                lblstring.append(CvUtils.getResourceBundle().getString(uiElement.strName));
                lblstring.append(": ");
                lblstring.append(str);
                lblstring.append(" ");
            }
        }
        return lblstring.toString();
    }

    /**
     * @param str
     *            string to check
     * @return true if null or empty
     */
    private boolean isEmpty(String str) {
        if (str == null || str.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * @param toFilter
     * @return array of UIelements that support current modality
     */
    protected UiElement[] getFilteredForModality(final UiElement[] toFilter) {
        // An element is kept when one of its modality entries equals the current modality,
        // ignoring case, and the element also reports that entry as supported; elements without a
        // modality list are dropped.
        final Vector<UiElement> toReturn = new Vector<UiElement>();
        for (int i = 0; i < toFilter.length; i++) {
            final String[] modality = toFilter[i].getModality();
            if (modality != null) {
                for (int j = 0; j < modality.length; j++) {
                    // When strModality is null, equalsIgnoreCase returns false and nothing
                    // matches; an element listing the current modality twice is added twice.
                    if (modality[j].equalsIgnoreCase(strModality) && (toFilter[i].isSupportedModality(modality[j]))) {
                        toReturn.add(toFilter[i]);
                    }
                }
            }
        }
        // null rather than an empty array means that no element applies, and every caller here
        // handles null.
        return (toReturn.size() > 0) ? toReturn.toArray(new UiElement[toReturn.size()]) : null;
    }

    /**
     * buils content table on first page
     */
    protected void buildTable() {
        // The table panel asks for 200 pixels of height; in the CENTER of the page's BorderLayout
        // it gets whatever height remains between header and buttons.
        tblPnl = new JPanel(new BorderLayout());
        tblPnl.setPreferredSize(new Dimension(pageDimensions.width, 200));
        tblPnl.setName(TextPage.class.getName() + "tblPnl");
        final Font font = tblPnl.getFont();

        // The JTable starts on page 0's model; page and setPage later swap models on this same
        // table.
        contentTable = new JTable(tableModel[0]);
        contentTable.getTableHeader().setFont(
                new Font(font.getFontName(), font.getStyle(),
                        Integer.parseInt(CvPropertiesManager.getProperty("TEXTPAGE_FONT_SIZE"))));
        contentTable.setFont(new Font(font.getFontName(), Font.PLAIN,
                Integer.parseInt(CvPropertiesManager.getProperty("TEXTPAGE_FONT_SIZE"))));
        // Rows are 11 pixels high, and because the scroll pane below shows no scroll bars, rows
        // past the panel's height cannot be reached.
        contentTable.setRowHeight(11);
        contentTable.setName("ContentTable");
        // A failure while sizing columns is printed and the table keeps its default widths.
        try {
            setColumnWidth(contentTable);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Both scroll bars are disabled, so content beyond the visible area is cut off rather than
        // scrolled and paging is the only way to reach more rows.
        imgPane = new JScrollPane(contentTable, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        imgPane.setName(TextPage.class.getName() + "imgPane");
        // the header is put in the scroll pane here, so copies that are never shown film it too
        imgPane.setColumnHeaderView(contentTable.getTableHeader());
        tblPnl.add(imgPane);
    }

    /**
     * builds ROI table on first page
     */
    private void buildROITable() {
        tblPnl = new JPanel(new BorderLayout());
        tblPnl.setPreferredSize(new Dimension(pageDimensions.width, 200));
        tblPnl.setName(TextPage.class.getName() + "tblPnl");
        final Font font = tblPnl.getFont();
        // Mirrors buildTable for the ROI table, starting on roiModel[0].
        roiTable = new JTable(roiModel[0]);
        roiTable.getTableHeader().setFont(
                new Font(font.getFontName(), font.getStyle(),
                        Integer.parseInt(CvPropertiesManager.getProperty("TEXTPAGE_FONT_SIZE"))));
        roiTable.setFont(new Font(font.getFontName(), Font.PLAIN,
                Integer.parseInt(CvPropertiesManager.getProperty("TEXTPAGE_FONT_SIZE"))));
        roiTable.setRowHeight(11);
        roiTable.setName("RoiTable");
        setColumnWidth(roiTable);
        imgPane = new JScrollPane(roiTable, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        imgPane.setColumnHeaderView(roiTable.getTableHeader());
        tblPnl.add(imgPane);
    }

    /**
     * Builds the button panel and wires its buttons
     */

    protected void buildButtonPanel() {
        // Six cells in one row: quit, film and save, an empty label whose 35 pixel side insets act
        // as a gap, then previous and next.
        buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(quit, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(film, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(save, new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(new JLabel(""), new GridBagConstraints(3, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 35, 0, 35), 0, 0));
        buttonPanel.add(previous, new GridBagConstraints(4, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(next, new GridBagConstraints(5, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.setName(TextPage.class.getName() + "buttonPanel");

        // Paging runs on the event thread that delivers the click.
        next.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                page(true);
            }
        });

        film.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Printing runs on its own thread so the work with the print service does not
                // block the Swing event thread; doPrint disables the film button while a job is
                // active.
                final Thread print_th = new Thread() {
                    @Override
                    public void run() {
                        doPrint();
                    }
                };
                print_th.start();
            }

        });
        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Saving also runs off the event thread; the save button is disabled for the whole
                // capture and enabled again in finally, even after a failure.
                final Thread print_th = new Thread() {
                    @Override
                    public void run() {
                        try {
                            save.setEnabled(false);
                            savePage();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (!save.isEnabled()) {
                                save.setEnabled(true);
                            }
                        }
                    }
                };
                print_th.start();
            }
        });

        previous.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                page(false);
            }
        });
        quit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Closing is only announced: listeners for CLOSE_TEXT_PAGE receive false to true,
                // which always fires because the values differ, and the page does not remove
                // itself.
                TextPage.this.firePropertyChange(CLOSE_TEXT_PAGE, false, true);
            }
        });
    }

    @Override
    public Object clone() {
        // The copy is rebuilt from refDMO and the page type rather than copied field by field, so
        // it starts on page 0 with freshly built models; ROI copies reuse this page's ROI
        // elements.
        TextPage page = null;

        try {
            switch (pageType) {
            case SERIES:
                page = new TextPage(refDMO, TextPageManager.TextPageType.SERIES);
                break;
            case EXAM:
                page = new TextPage(refDMO, TextPageManager.TextPageType.EXAM);
                break;
            case ROI:
                page = new TextPage(refDMO, TextPageManager.TextPageType.ROI, roieleElements);
                break;
            default:
                break;
            }
        } catch (final Exception e) {
            // When rebuilding fails, the error is printed and null is returned.
            e.printStackTrace();
        }
        if (page == null) {
            return null;
        }
        // Copies serve saving and printing, so their buttons are removed.
        page.remove(page.buttonPanel);
        page.revalidate();
        page.repaint();
        return page;
    }

    /**
     * Saves the displayed page
     */
    public void savePage() {
        // screenSaveFailed records a failure on any page while the loop carries on with the
        // remaining pages.
        boolean screenSaveFailed = false;
        // A separate copy is captured, so the page on screen keeps its current page and its
        // buttons.
        final TextPage page = (TextPage) clone();
        // With showBtnPanel false, setPage on the copy never adds the buttons back; setSize gives
        // the copy the page size although it is never shown.
        page.setShowBtnPanel(false);
        page.setSize(pageDimensions);
        final DMSystem dmsys = CvUtils.getDMSystem();
        final int pcount = page.getPageCount();
        String imgComments;
        // serNo stays -1 unless the reference object is a series, in which case it holds the
        // series number (0020,0011) used in the caption.
        String serNo = "-1";
        InputStream is = null;

        if (refDMO.getType().equalsIgnoreCase("series")) {
            serNo = (String) refDMO.getValue(new DMTag(0x20, 0x11));
        }

        for (int i = 0; i < pcount; i++) {
            try {
                imgComments = "";
                // Captions follow the page-type ordinal, so the second of three pages for series 5
                // reads Series 5 Text Page 2/3.
                switch (page.getPageTypeIndex()) {
                case 0:
                    imgComments = "Exam Text Page " + (i + 1) + "/" + pcount;
                    break;
                case 1:
                    imgComments = "Series " + serNo + " Text Page " + (i + 1) + "/" + pcount;
                    break;
                case 2:
                    imgComments = "ROI Text Page " + (i + 1) + "/" + pcount;
                    break;
                default:
                    break;
                }
                is = ScreenSaveUtil.getScreenCapture(refDMO, page, page.getWidth(), page.getHeight(), imgComments);
                // A null capture stops the whole save at once with the failure message, and the
                // summary message at the end is skipped.
                if (is == null) {
                    logger.log(Level.WARNING,
                            "Exception during install : Input stream is NULL while screen capture!!!");
                    logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("TP_SS_FAIL"));
                    return;
                }
                // Each captured page is installed into the local database as a separate image; the
                // stream is closed here and again in finally, which covers the failure path.
                dmsys.getLocalDB().install(is);
                is.close();

            } catch (final Exception e) {
                screenSaveFailed = true;
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            // After capturing page i the copy moves to page i + 1, except after the last page; the
            // first capture shows page 0, which the freshly built copy already holds.
            if (i < (page.getPageCount() - 1)) {
                page.setPage(i + 1);
            }
            page.revalidate();
            page.repaint();
        }
        // The summary reports failure if any page failed and success otherwise.
        logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle()
                .getString(screenSaveFailed ? "TP_SS_FAIL" : "TP_SS_DONE"));
    }

    /**
     * integer holding the number of pages left while printing
     */
    int pagesLeft = -1;

    /**
     * Page attribute listener
     */
    transient PrintJobAttributeListener pjal = new PrintJobAttributeListener() {
        @Override
        public void attributeUpdate(final PrintJobAttributeEvent pjae) {
            // Each progress update is counted as one finished page.
            final PrintProgress pp = (PrintProgress) pjae.getAttributes().get(PrintProgress.class);
            logger.log(Level.FINEST, "{0} printProgress=" + pp.toString());

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The countdown runs on the Swing event thread; doPrint sets pagesLeft to the
                    // page count before printing and to -1 after a failure, so updates that push
                    // it below zero are ignored. With 3 pages the film button is enabled again on
                    // the third update.
                    pagesLeft--;
                    if (pagesLeft < 0) {
                        return;
                    }

                    if ((pagesLeft == 0) && (!film.isEnabled())) {
                        film.setEnabled(true);
                    }
                }
            });
        }
    };

    /**
     * Print listener
     */

    transient PrintJobListener pjl = new PrintJobListener() {
        @Override
        public void printDataTransferCompleted(final PrintJobEvent pje) {
            logger.log(Level.INFO, "{0} Print Data Transfer Completed");
        }

        @Override
        public void printJobCanceled(final PrintJobEvent pje) {
        }

        @Override
        public void printJobCompleted(final PrintJobEvent pje) {
            logger.log(Level.INFO, "job is completed");
            // A completed job enables the film button again if doPrint had disabled it.
            if (!film.isEnabled()) {
                film.setEnabled(true);
            }
        }

        @Override
        public void printJobFailed(final PrintJobEvent pje) {
            logger.log(Level.INFO, "Printjob failed");
            // The failure is handled on the event thread: the film button is enabled again and an
            // error text is logged.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (!film.isEnabled()) {
                        film.setEnabled(true);
                    }
                    String error = null;
                    // Event types 201 to 207 each take their text from XpFilmErrorLookup, the
                    // JOB_FAILED type of javax.print takes FILM_JOB_FAILED, and any other type
                    // logs FILM_ERROR followed by the type number.
                    if (pje.getPrintEventType() == 201) {
                        error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, error });
                    } else if (pje.getPrintEventType() == 202) {
                        error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, error });
                    } else if (pje.getPrintEventType() == 203) {
                        error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, error });
                    } else if (pje.getPrintEventType() == 204) {
                        error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, error });
                    } else if (pje.getPrintEventType() == 205) {
                        error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, error });
                    } else if (pje.getPrintEventType() == 206) {
                        error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, error });
                    } else if (pje.getPrintEventType() == 207) {
                        error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, error });
                    } else if (pje.getPrintEventType() == PrintJobEvent.JOB_FAILED) {
                        error = CvUtils.getResourceBundle().getString("FILM_JOB_FAILED");
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, error });
                    } else {
                        error = CvUtils.getResourceBundle().getString("FILM_ERROR");
                        logger.log(
                                Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(), new Object[] {
                                        CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, (error + pje.getPrintEventType()) });
                    }
                }
            });
        }

        @Override
        public void printJobNoMoreEvents(final PrintJobEvent pje) {
            logger.log(Level.INFO, "{0} Print Job No More Events");
        }

        @Override
        public void printJobRequiresAttention(final PrintJobEvent pje) {
            logger.log(Level.INFO, "{0} Print Job Requires Attention");
        }
    };

    /**
     * Handles print event
     */
    protected void doPrint() {

        // The transaction name is passed as parameter {0} to the begin, error and end log entries.
        final TransactionLogName tln = new TransactionLogName("TID=CV_TextPageFilmAction");
        logger.log(Level.INFO, "{0} begin", tln);
        Doc doc = null;
        final PrintService service_ = CvUtils.getDefaultPrintService();
        if (service_ == null) {
            final String error = CvUtils.getResourceBundle().getString("FC_NOT_RUN");
            logger.log(Level.INFO, "{0} Sev5 No print services found !!", tln);
            logger.log(UserMessageLevel.USER_MSG, error);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] {
                    CvGESyslogMessageCode.CV_PRINT_ERROR, error });
            return;
        }
        // check film composer printer status
        final PrinterStatus ps = service_.getAttribute(PrinterStatus.class);
        boolean status = false;
        if (ps != null) {
            status = service_.getAttribute(PrinterStatus.class).getValue();
        }

        // Printing stops when the status attribute is missing or false.
        if ((ps == null) || (!status)) {
            final String error = CvUtils.getResourceBundle().getString("FC_NOT_RUN");
            logger.log(Level.INFO, "{0} Sev5 Error in printing : Film Composer may not be running", tln);
            logger.log(UserMessageLevel.USER_MSG, error);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] {
                    CvGESyslogMessageCode.CV_PRINT_ERROR, error });
            return;
        }

        // The film button is disabled before the job starts; pjal and pjl enable it again when the
        // job completes, fails, or reports its last page.
        film.setEnabled(false);
        final DocPrintJob job = service_.createPrintJob();
        if (job == null) {
            final String error = CvUtils.getResourceBundle().getString("FC_NULL_JOB");
            logger.log(Level.INFO, "{0} Sev5 Error in printing : NULL Dicom Print Job", tln);
            logger.log(UserMessageLevel.USER_MSG, error);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] {
                    CvGESyslogMessageCode.CV_PRINT_ERROR, error });
            return;
        }
        final PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        aset.add(new SeriesPrint("SeriesPrint", new Locale("en")));
        // Both listeners are attached before print is called, so no event of this job is missed.
        job.addPrintJobAttributeListener(pjal, null);
        job.addPrintJobListener(pjl);
        // A copy without buttons is printed, so the page on screen is not stepped through;
        // DicomPageablePort wraps it for the service-formatted pageable flavour.
        final TextPage pageToPrint = (TextPage) clone();
        pageToPrint.setShowBtnPanel(false);
        final DicomPageablePort pageable = new DicomPageablePort(pageToPrint);
        // pagesLeft must be set before print, because pjal counts it down on each progress update.
        pagesLeft = pageToPrint.getPageCount();
        try {
            doc = new SimpleDoc(pageable, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
            if (doc == null) {
                final String error = CvUtils.getResourceBundle().getString("FC_NULL_JOB");
                logger.log(Level.SEVERE, "{0} Sev5 Error in printing : NULL Dicom Print doc", tln);
                logger.log(UserMessageLevel.USER_MSG, error);
                logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] {
                        CvGESyslogMessageCode.CV_PRINT_ERROR, error });
                return;
            }
            // The document is handed to the service, and the done message is logged once print
            // returns without an exception.
            job.print(doc, aset);
            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("TP_FILM_DONE"));
        } catch (final Exception pe) {
            // On failure the countdown is switched off and the print data, a DicomPageablePort
            // here, is disposed.
            pagesLeft = -1;
            final String error = CvUtils.getResourceBundle().getString("TP_FILM_FAIL");
            logger.log(Level.SEVERE, "{0} Error in printing due to " + pe.getMessage(), tln);
            logger.log(UserMessageLevel.USER_MSG, error);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] {
                    CvGESyslogMessageCode.CV_PRINT_ERROR, error });
            Object data = null;
            try {
                if (doc != null) {
                    data = doc.getPrintData();
                }
            } catch (final IOException ioe) {
                logger.log(Level.WARNING, "Unable to get print data." + ioe.getLocalizedMessage());
            }
            if (data instanceof DicomPrintablePort) {
                ((DicomPrintablePort) data).dispose();
            } else if (data instanceof DicomPageablePort) {
                ((DicomPageablePort) data).dispose();
            }
            return;
        }
        logger.log(Level.INFO, "{0} end", tln);
    }

    /**
     * sets the width of the Column in the table
     *
     * @param table
     *            JTable
     * @return the same table
     */

    private JTable setColumnWidth(JTable table) {
        int maxwidth;

        // Each column's preferred width becomes the widest rendered cell or header in it, so cells
        // of 40, 55 and 30 pixels under a 70 pixel header give 70.
        final TableColumnModel columnModel = table.getColumnModel();
        for (int col = 0; col < table.getColumnCount(); col++) {
            maxwidth = 0;
            for (int row = 0; row < table.getRowCount(); row++) {
                final TableCellRenderer rend = table.getCellRenderer(row, col);
                Object value = null;
                try {
                    value = table.getValueAt(row, col);
                } catch (final Exception e) {
                    // A cell whose value cannot be read is measured as an empty string.
                    e.printStackTrace();
                    value = "";
                }
                final Component comp = rend.getTableCellRendererComponent(table, value, false, false, row, col);
                maxwidth = Math.max(comp.getPreferredSize().width, maxwidth);
            }
            final TableColumn column = columnModel.getColumn(col);
            column.setPreferredWidth(maxwidth);
            // A column without its own header renderer is measured with the table header's default
            // renderer.
            TableCellRenderer headerRend = column.getHeaderRenderer();
            if (headerRend == null) {
                headerRend = table.getTableHeader().getDefaultRenderer();
            }
            final Object header = column.getHeaderValue();
            final Component headComp = headerRend.getTableCellRendererComponent(table, header, false, false, 0, col);
            maxwidth = Math.max(maxwidth, headComp.getPreferredSize().width);
            column.setPreferredWidth(maxwidth);
        }
        return table;
    }

    /**
     * Returns XML path for series, exam or ROI textpage
     *
     * @param tptype
     *            textpage type
     * @return textpage xml path
     */
    private String getTextPageXMLPath(final TextPageManager.TextPageType tptype) {
        // The property key is prefix, type and .TextPage.Xmlpath, where prefix is the modality
        // plus the image type when known, so modality CT with image type X on a series page gives
        // CT.X.Series.TextPage.Xmlpath.
        final String defprefix = "Default";
        String prefix = defprefix;
        String type = null;
        final String suffix = ".TextPage.Xmlpath";
        String path = null;

        // The image type is used only together with a modality; with no modality the prefix stays
        // Default.
        if (strModality != null) {
            prefix = strModality;
            if (strImageType != null) {
                prefix += "." + strImageType;
            }
        }
        switch (tptype) {
        case SERIES:
            type = ".Series";
            break;
        case EXAM:
            type = ".Exam";
            break;
        case ROI:
            type = ".ROI";
            break;
        default:
            break;
        }
        path = CvPropertiesManager.getProperty(prefix + type + suffix);
        // If the specific key is not set, the Default key for the same page type is used; the
        // result is null only when both are missing.
        return (path != null) ? (path) : CvPropertiesManager.getProperty(defprefix + type + suffix);

    }

    /**
     * flag to suppress the display of button panel
     */
    private boolean showBtnPanel = true;

    /**
     * sets the value to show or suppress the display of button panel
     */
    private void setShowBtnPanel(final boolean value) {
        showBtnPanel = value;
    }

    /**
     * displays the page corresponding to the pagenumber
     *
     * @param pageIndex
     *            page number
     */
    public void setPage(final int pageIndex) {
        // Negative indexes are ignored; unlike page, this changes neither pageToDisplay nor the
        // paging buttons.
        if ((pageIndex < 0) || (pageIndex > getPageCount())) {
            return;
        }
        removeAll();
        // setSize is applied on each call so the panel has the page size even outside a displayed
        // hierarchy, as with the copies used by savePage.
        setSize(pageDimensions);
        setModel(pageIndex);
        // The header is shown on page 0 only, as in page.
        if (pageIndex == 0) {
            add(headerPanel, BorderLayout.NORTH);
            add(tblPnl);
        } else {
            add(tblPnl);
        }
        // The buttons come back only while showBtnPanel is true.
        if (showBtnPanel) {
            add(buttonPanel, BorderLayout.SOUTH);
        }
        revalidate();
    }

    /**
     * Returns the ROI details for an output like Views<br>
     * <br>
     *
     * @param ra
     *            the ROI
     * @param xpvisaulaComponent
     *            components of the image visual component
     *
     * @return Returns the ROI data
     */

    public ROIElement getROIInfo(final RoiActor ra, final Component[] xpvisaulaComponent) {
        final Component[] roiVc = xpvisaulaComponent;
        final ROIElement elem = new ROIElement();
        // Only XpStatisticsRoi actors are measured; any other actor yields a fresh ROIElement.
        if (ra instanceof XpStatisticsRoi) {
            final XpStatisticsRoi stat = (XpStatisticsRoi) ra;
            XpVisualComponent roiVcExp = null;
            // The component drawing this ROI is found among roiVc by comparing its RoiActor;
            // without a match Center stays unset.
            for (final Component roi : roiVc) {
                if ((roi instanceof XpImageRoiVc) && (((XpImageRoiVc) roi).getRoiActor().equals(stat))) {
                    roiVcExp = (XpVisualComponent) roi;
                    break;
                }
            }
            final CvContinuousReporter toGetRAS = new CvContinuousReporter();
            final Rectangle2D rectx = stat.getBounds2D();
            // The centre is the middle of the ROI bounds, so bounds at (10, 20) sized 30 by 40
            // give (25, 40), and it is transformed through the matching component into the
            // coordinates that RASFormatter prints.
            final CPoint point = new CPoint(rectx.getX() + (rectx.getWidth() / 2),
                    rectx.getY() + (rectx.getHeight() / 2), 0, (byte) 0);
            toGetRAS.setImage(stat.getImage());
            toGetRAS.setPoint(point);
            if (roiVcExp != null) {
                final CPoint cpt = roiVcExp.transform(point, (byte) 2);
                if (cpt != null) {
                    elem.Center = RASFormatter(cpt);
                }
            }
            // Label, angle in degrees and pixel statistics are filled for every statistics ROI;
            // the shape checks below may override them.
            elem.R = stat.getRoiLabel();
            elem.Ang = Math.toDegrees(stat.getAngle());
            // Dim is the bounds width and height, each multiplied by its pixel dimension and
            // rounded by ROITableModel.getRoundedValue, joined by four spaces, so 30 by 40 pixels
            // at 0.5 per pixel give about 15 and 20.
            elem.Dim = ROITableModel.getRoundedValue(stat.getBounds2D().getWidth() * stat.getImage().getPixelDimensionX())
                    + ("    " + (ROITableModel.getRoundedValue(stat.getBounds2D().getHeight() * stat.getImage()
                            .getPixelDimensionY())));
            elem.MaxPxl = stat.getPixelStatistics().getMax();
            elem.MinPxl = stat.getPixelStatistics().getMin();
            elem.Mean = stat.getPixelStatistics().getMean();
            elem.Pxls = stat.getPixelStatistics().getNumPixels();
            elem.Sdv = stat.getPixelStatistics().getStdDev();
            // Rectangles and ellipses report their area from getIdealArea and keep width and
            // height in Dim.
            if (stat instanceof CvRectangularRoi.Rectangle) {
                final CvRectangularRoi.Rectangle rect = (CvRectangularRoi.Rectangle) stat;
                elem.Area = rect.getIdealArea();
                return elem;
            }
            if (stat instanceof CvRectangularRoi.Ellipse) {
                final CvRectangularRoi.Ellipse ellipse = (CvRectangularRoi.Ellipse) stat;
                elem.Area = ellipse.getIdealArea();
                return elem;
            }
            if (stat instanceof CvPolygonRoi) {
                final CvPolygonRoi poly = (CvPolygonRoi) stat;
                // A closed polygon of three or more points is an area ROI, so its area is reported
                // and Dim cleared; any other polygon is a line, whose statistics are blanked,
                // MaxPxl and MinPxl set to -1 and angle taken from the line.
                if (((poly.getNumPoints() < 3) || (!poly.isClosed())) == false) {
                    elem.Area = stat.getArea();
                    elem.Dim = "";
                    return elem;
                }
                elem.Center = "";
                elem.Mean = 0;
                elem.Pxls = 0;
                elem.Sdv = 0.0d;
                elem.Area = 0;
                elem.MaxPxl = -1;
                elem.MinPxl = -1;
                elem.Ang = Math.toDegrees(poly.getLineAngle());
                // A two-point line reports its length in Dim, an open three-point shape shows an
                // empty Dim, and other open shapes keep the bounds Dim.
                if (poly.getNumPoints() == 2) {
                    elem.Dim = ("" + (ROITableModel.getRoundedValue(stat.getLength())));
                    return elem;
                }
                if ((poly.getNumPoints() == 3) && (!poly.isClosed())) {
                    elem.Dim = "";
                }
                return elem;
            }
            if ((stat instanceof CvFreeHandRoi) || (stat instanceof CvPointRoi)) {
                // A free-hand ROI is treated as a path: its statistics are blanked and Dim holds
                // its length.
                if (stat instanceof CvFreeHandRoi) {
                    final CvFreeHandRoi fhroi = (CvFreeHandRoi) stat;
                    elem.Center = "";
                    elem.Mean = 0;
                    elem.Pxls = 0;
                    elem.Sdv = 0.0d;
                    elem.Area = 0;
                    elem.MaxPxl = -1;
                    elem.MinPxl = -1;
                    elem.Ang = 0;
                    elem.Dim = ("" + (ROITableModel.getRoundedValue(stat.getLength())));
                    return elem;
                } else if (stat instanceof CvPointRoi) {
                    // A point ROI reports its single pixel value as mean, minimum and maximum,
                    // with one pixel, no spread and Dim 1.
                    final CvPointRoi ptroi = (CvPointRoi) stat;
                    elem.Mean = ptroi.getValue();
                    elem.Pxls = 1;
                    elem.Sdv = 0.0d;
                    elem.Area = 0;
                    elem.MaxPxl = elem.Mean;
                    elem.MinPxl = elem.Mean;
                    elem.Ang = 0.0d;
                    elem.Dim = "1";
                }
            }
            return elem;
        }
        return elem;
    }

    /**
     *
     * @param cp
     *            CPoint
     * @return a string having RAS co=ordinates information of a center of the
     *         roi
     */
    private String RASFormatter(final CPoint cp) {
        // Each axis becomes a letter and a rounded magnitude: positive x, y and z give R, A and S,
        // while zero or negative give L, P and I, so 0 prints as L0, P0 or I0.
        final String R = (cp.x > 0) ? "R" + Math.round(cp.x) : "L" + Math.round(-cp.x);
        final String A = (cp.y > 0) ? "A" + Math.round(cp.y) : "P" + Math.round(-cp.y);
        final String S = (cp.z > 0) ? "S" + Math.round(cp.z) : "I" + Math.round(-cp.z);
        // Parts shorter than three characters get two extra spaces and parts are separated by two
        // spaces, so (12.4, -3.6, 0) gives "R12  P4    I0  ".
        return (((R.length() < 3) ? (R + "  ") : (R)) + ("  " + ((A.length() < 3) ? (A + "  ") : (A)) + "  ")
                + ((S.length() < 3) ? (S + "  ") : (S)));
    }

}
