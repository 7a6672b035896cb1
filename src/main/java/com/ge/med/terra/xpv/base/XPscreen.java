package com.ge.med.terra.xpv.base;

import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A screen: a panel holding a number of ports (viewports or other components) arranged by an
 * XPscreenLayout, one of which is the selected port.
 * <p>
 * Subclasses read and write the fields "pport" and "layout" by reflection, so their names and types
 * stay as they are.
 */
public class XPscreen extends JPanel implements Capable, SelectionCapable {

    private static final long serialVersionUID = 1L;

    /** Border given to the selected port. */
    protected static Border selectedBorder = BorderFactory.createLineBorder(Color.yellow, 2);

    /** Border given to the other ports; null leaves them without a border. */
    protected Border unselectedBorder = BorderFactory.createLineBorder(Color.black, 2);

    /** The ports, in layout cell order. */
    private JComponent[] pport = new JComponent[0];

    /** The layout of the ports. */
    private XPscreenLayout layout;

    /**
     * -1 means none; any index with no port makes getSelectedPort return null.
     */
    private int selectedPort = 0;

    private boolean autoRepaint = true;

    private Properties properties = null;

    /**
     * A blank, black place holder for a layout cell without a port.
     */
    public static class EmptyPort extends JPanel {
        private static final long serialVersionUID = 1L;

        public EmptyPort() {
            setBackground(Color.black);
            setOpaque(true);
        }

        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Creates a screen with the 1x1 layout and one empty port.
     */
    public XPscreen() {
        setBackground(Color.black);
        layout = XPscreenLayout.layout1x1();
        // JPanel's setLayout is called directly; the overload below would fire layout_changed and
        // change the port array.
        super.setLayout(layout);
        for (int i = 0; i < layout.getNoOfPorts(); i++) {
            addPort(new EmptyPort(), i);
        }
    }

    /**
     * Puts comp at the given cell, replacing the port there; the port array grows with empty ports
     * when index is past its end.
     */
    public void addPort(JComponent comp, int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }
        if (comp == null) {
            comp = new EmptyPort();
        }
        if (index >= pport.length) {
            // Example: with 2 ports and index 4 the array grows to 5; cells 2 and 3 get empty
            // ports and cell 4 gets comp.
            JComponent[] port = new JComponent[index + 1];
            System.arraycopy(pport, 0, port, 0, pport.length);
            for (int i = pport.length; i < index; i++) {
                port[i] = new EmptyPort();
            }
            pport = port;
        }
        pport[index] = comp;
        // Children are re-added in cell order, then the borders are set again, including on comp.
        rebuild();
        updateSelection();
        firePropertyChange("port_added", null, comp);
    }

    /** Re-adds the ports as children in cell order. */
    private void rebuild() {
        // Children are added in array order, so child order always matches cell order.
        removeAll();
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] != null) {
                add(pport[i]);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * @return the port at index, or null when there is none.
     */
    public JComponent getPort(int index) {
        if (index >= 0 && index < pport.length) {
            return pport[index];
        }
        return null;
    }

    /**
     * @return a copy of all ports, including those past the current layout's cells.
     */
    public JComponent[] getAllPorts() {
        // The array is copied but the ports are not, so callers cannot change the screen's array.
        JComponent[] ports = new JComponent[pport.length];
        System.arraycopy(pport, 0, ports, 0, pport.length);
        return ports;
    }

    /**
     * @return the number of ports shown by the layout.
     */
    public int getNumPorts() {
        int n = (layout != null) ? layout.getNoOfPorts() : pport.length;
        // Example: a layout of 4 cells with 9 ports gives 4; one cell with no ports gives 0.
        return Math.min(n, pport.length);
    }

    public int getSelectedPortNumber() {
        return selectedPort;
    }

    /**
     * Selects the port at index (-1 for none) and marks it with the selection border.
     */
    public void setSelectedPortNumber(int index) {
        int old = selectedPort;
        // The index is not checked; one out of range leaves no port marked as selected.
        selectedPort = index;
        updateSelection();
        // Fired only when the number changes.
        firePropertyChange("ComponentSelection", old, index);
    }

    /**
     * @return the selected port, or null when none is selected.
     */
    public JComponent getSelectedPort() {
        return getPort(selectedPort);
    }

    /**
     * Gives the selected port the selection border and the others the unselected border.
     */
    public void updateSelection() {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] != null) {
                // A null unselectedBorder removes the border from the other ports.
                pport[i].setBorder(i == selectedPort ? selectedBorder : unselectedBorder);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Selects the first port again.
     */
    public void reset() {
        setSelectedPortNumber(pport.length > 0 ? 0 : -1);
    }

    /**
     * Removes all ports.
     */
    public void clearScreen() {
        pport = new JComponent[0];
        // With no ports, getSelectedPort returns null. No event is fired, and the removed ports
        // keep their borders.
        selectedPort = 0;
        rebuild();
    }

    /**
     * Exchanges the ports at the two indexes; the selection follows the moved port.
     */
    public void switchPort(int fromPort, int toPort) {
        // Indexes that are out of range or equal are ignored.
        if (fromPort < 0 || toPort < 0 || fromPort >= pport.length || toPort >= pport.length || fromPort == toPort) {
            return;
        }
        JComponent c = pport[fromPort];
        pport[fromPort] = pport[toPort];
        pport[toPort] = c;
        // The selection follows the moved component, not the cell.
        if (selectedPort == fromPort) {
            selectedPort = toPort;
        } else if (selectedPort == toPort) {
            selectedPort = fromPort;
        }
        rebuild();
        updateSelection();
    }

    /**
     * Arranges the ports by the given layout, adding empty ports for cells without one. The
     * selection falls back to port 0 when it is past the new layout.
     */
    public void setLayout(XPscreenLayout newLayout) {
        if (newLayout == null) {
            return;
        }
        XPscreenLayout old = layout;
        layout = newLayout;
        super.setLayout(newLayout);
        // The array only grows; ports past a smaller layout's cells are kept.
        if (pport.length < newLayout.getNoOfPorts()) {
            JComponent[] port = new JComponent[newLayout.getNoOfPorts()];
            System.arraycopy(pport, 0, port, 0, pport.length);
            for (int i = pport.length; i < port.length; i++) {
                port[i] = new EmptyPort();
            }
            pport = port;
            rebuild();
        }
        // A selection of -1 is kept, since it is below the port count.
        if (selectedPort >= newLayout.getNoOfPorts()) {
            selectedPort = 0;
        }
        updateSelection();
        // A layout with the same layout string replaces the old one without an event.
        if (old == null || !old.getLayoutString().equals(newLayout.getLayoutString())) {
            firePropertyChange("layout_changed", old, newLayout);
        }
    }

    public XPscreenLayout getScreenLayout() {
        return layout;
    }

    /**
     * Keeps the application properties of the screen.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    // Capable

    /**
     * @return this screen when it implements the named interface, otherwise what the selected
     *         port returns for it (null when the selected port is not Capable).
     */
    public Capable getCapable(String capableIFName) {
        if (capableIFName == null) {
            return null;
        }
        try {
            // Loaded without initialisation through XPscreen's class loader; names that loader
            // cannot find give null.
            Class<?> c = Class.forName(capableIFName, false, XPscreen.class.getClassLoader());
            if (c.isInstance(this)) {
                return this;
            }
        } catch (ClassNotFoundException ex) {
            // An unknown interface name gives null without asking the port.
            return null;
        }
        JComponent port = getSelectedPort();
        if (port instanceof Capable) {
            // The port answers by its own rules and may return itself or null.
            return ((Capable) port).getCapable(capableIFName);
        }
        return null;
    }

    public boolean isAutoRepaint() {
        return autoRepaint;
    }

    public void setAutoRepaint(boolean autoRepaint) {
        this.autoRepaint = autoRepaint;
    }

    // SelectionCapable

    public int getNumComponents() {
        // Capped by the layout's number of cells.
        return getNumPorts();
    }

    public int getComponentSelection() {
        return getSelectedPortNumber();
    }

    public void setComponentSelection(int index) {
        setSelectedPortNumber(index);
    }

    public JComponent getViewportComponent(int index) {
        return getPort(index);
    }
}
