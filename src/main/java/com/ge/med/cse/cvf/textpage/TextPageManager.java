package com.ge.med.cse.cvf.textpage;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Opens text pages of the selected series or exam in their own window, one window per page
 * type, and closes them when asked.
 */
public final class TextPageManager {

    /** kinds of text page; the order is used by the page text (Exam, Series, ROI) */
    public enum TextPageType {
        EXAM, SERIES, ROI
    }

    private static final Logger logger = Logger.getLogger(TextPageManager.class.getName());

    private static TextPageManager instance;

    private Capable capable;
    private final Map<TextPageType, Boolean> enabled = new EnumMap<TextPageType, Boolean>(TextPageType.class);
    private final Map<TextPageType, JDialog> windows = new EnumMap<TextPageType, JDialog>(TextPageType.class);

    private TextPageManager() {
    }

    public static synchronized TextPageManager getInstance() {
        if (instance == null) {
            instance = new TextPageManager();
        }
        return instance;
    }

    /** the capable whose selected series the pages describe */
    public void setCapable(Capable cap) {
        this.capable = cap;
    }

    /**
     * Allows or refuses pages of a type; refusing closes an open page of that type.
     */
    public void setTextPageEnabled(TextPageType type, boolean on) {
        enabled.put(type, Boolean.valueOf(on));
        if (!on) {
            close(type);
        }
    }

    /**
     * Shows the page of the type for the selected series, replacing an open one of that type.
     *
     * @throws Exception when the page cannot be built (no series, definition missing)
     */
    public void launchTextPage(final TextPageType type) throws Exception {
        // Only an explicit false blocks a page. A type never passed to setTextPageEnabled has no
        // entry and is allowed.
        if (Boolean.FALSE.equals(enabled.get(type))) {
            logger.log(Level.INFO, "Text page " + type + " is disabled");
            return;
        }
        if (capable == null) {
            throw new IllegalStateException("No capable set for the text page");
        }
        // The page is built on the calling thread, so a missing series or definition is thrown to
        // the caller before any window work is queued.
        final TextPage page = new TextPage(capable, type);
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // This runs on the event thread. The old window of the type is closed first, so
                // there is at most one window per type.
                close(type);
                // A capable that is not a component gives a dialog with no owner, which
                // setLocationRelativeTo(null) centres on the screen.
                Component owner = (capable instanceof JComponent) ? (JComponent) capable : null;
                JDialog dlg = new JDialog(owner == null ? null : SwingUtilities.getWindowAncestor(owner));
                dlg.setTitle(title(type));
                dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                dlg.getContentPane().setLayout(new BorderLayout());
                dlg.getContentPane().add(page, BorderLayout.CENTER);
                page.addPropertyChangeListener(TextPage.CLOSE_TEXT_PAGE, new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        close(type);
                    }
                });
                dlg.pack();
                dlg.setLocationRelativeTo(owner);
                // The dialog is recorded so that a later close of the type, the page's close
                // event, or dispose() can find and dispose it.
                windows.put(type, dlg);
                dlg.setVisible(true);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            // Off the event thread the window appears only after this method has returned.
            SwingUtilities.invokeLater(show);
        }
    }

    private static String title(TextPageType type) {
        String key = "XP_TEXTPAGE_" + type.name() + "_NAME";
        try {
            return CvUtils.getResourceBundle().getString(key);
        } catch (Exception e) {
            return "Text Page";
        }
    }

    private void close(TextPageType type) {
        // The entry is removed before disposing, so closing a type twice, or one with no window,
        // does nothing.
        JDialog dlg = windows.remove(type);
        if (dlg != null) {
            dlg.setVisible(false);
            dlg.dispose();
        }
    }

    /** closes every open text page */
    public void dispose() {
        for (TextPageType t : TextPageType.values()) {
            close(t);
        }
        // Until setCapable is called again, launchTextPage throws IllegalStateException.
        capable = null;
    }
}
