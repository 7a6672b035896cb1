package com.ge.med.terra.xpv.jfc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The film composer: its main panel and the panels to pick and configure the printer device
 * (".dev" files of key=value settings), shown one at a time.
 */
public class JavaFilmComposer extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Card names; each show call must use the name given to add.
     */
    private static final String MAIN = "main";
    private static final String PRECONFIGURE = "preconfigure";
    private static final String PRINTER_SETTING = "printerSetting";

    /** False while the layout (rows, columns) of the film must not be changed. */
    public boolean rowColChange = true;
    /** The device file of the printer in use. */
    public File defaultPrinterSetting = null;
    /** The camera (printer) settings of the device file. */
    public DeviceSettingPanel cameraConfig = new DeviceSettingPanel("Camera");
    /** The advanced settings of the device file. */
    public DeviceSettingPanel advConfig = new DeviceSettingPanel("Advanced");

    private final CardLayout cards_ = new CardLayout();
    private final JLabel mainLabel_ = new JLabel();

    /**
     * Shows the settings of a device file.
     */
    public static class DeviceSettingPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private final JTextArea text_ = new JTextArea(12, 40);

        public DeviceSettingPanel(String title) {
            setLayout(new BorderLayout());
            add(new JLabel(title), BorderLayout.NORTH);
            text_.setEditable(false);
            add(new JScrollPane(text_), BorderLayout.CENTER);
        }

        /**
         * Reads the device file (key=value lines) and shows its settings, sorted by key.
         */
        public void setSetting(File devFile) {
            Properties p = new Properties();
            StringBuilder sb = new StringBuilder();
            // Also for null, which shows "No device file null".
            if (devFile != null && devFile.isFile()) {
                try (InputStream in = new FileInputStream(devFile)) {
                    p.load(in);
                    // A TreeSet sorts the keys.
                    for (String k : new TreeSet<String>(p.stringPropertyNames())) {
                        sb.append(k).append(" = ").append(p.getProperty(k)).append('\n');
                    }
                } catch (IOException ex) {
                    // load fails before any line is written, so only this message is shown.
                    sb.append("Cannot read ").append(devFile).append(": ").append(ex.getMessage());
                }
            } else {
                sb.append("No device file ").append(devFile);
            }
            text_.setText(sb.toString());
            // Caret to the start so the scroll pane shows the first setting.
            text_.setCaretPosition(0);
        }
    }

    public JavaFilmComposer() {
        setLayout(cards_);
        JPanel main = new JPanel(new BorderLayout());
        main.add(mainLabel_, BorderLayout.NORTH);
        add(main, MAIN);
        JFCPrinter printer = new JFCPrinter(this);
        printer.populateList();
        add(printer, PRECONFIGURE);
        // Camera settings above advanced settings.
        JPanel setting = new JPanel(new java.awt.GridLayout(2, 1));
        setting.add(cameraConfig);
        setting.add(advConfig);
        add(setting, PRINTER_SETTING);
        // Shown first; defaultPrinterSetting is still null here, so the label reads "none".
        showMainPanel();
    }

    /** Shows the film composer with the printer in use. */
    public void showMainPanel() {
        // The label is refreshed on every show, so set defaultPrinterSetting before calling this.
        mainLabel_.setText("Printer: " + (defaultPrinterSetting != null ? defaultPrinterSetting.getName() : "none"));
        cards_.show(this, MAIN);
    }

    /** Shows the list of printer devices. */
    public void showPreConfigurePanel() {
        cards_.show(this, PRECONFIGURE);
    }

    /** Shows the settings of the chosen device. */
    public void showPrinterSettingDev() {
        cards_.show(this, PRINTER_SETTING);
    }
}
