/*
 * Edits the rotation batch through a VavRotateBatchModel built from the default protocol. Each
 * text field parses its entry on Enter, writes it to the model and then refreshes every field from
 * the model, so rejected or adjusted values show the model's own value. The two combo boxes map
 * their choices to model strings. panelStart and panelStop must be called as a pair: start
 * registers this panel as a model listener and puts a plane component on the target port, stop
 * removes both.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.vav.VVBatchProtocol;
import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.cse.cvf.j3d.vav.VavRotateBatchModel;
import com.ge.med.cse.cvf.j3d.vav.ui.RotateBatchVc;
import com.ge.med.cse.cvf.j3d.vav.ui.Rotation3DVc;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The rotation batch panel: number of images, angle between views, field of view, thickness,
 * render mode and turning direction of a fan or 3D rotation batch. While started it shows the
 * batch's planes on the target port and keeps the port's view type locked.
 */
public class VavRotateBatchUI extends VavBatchRxPanelUI {

    private static final long serialVersionUID = 1L;
    /**
     * The FOV box shows the model's field of view divided by this factor, and entries are
     * multiplied by it: typing 2.5 stores 25.0, and a model value of 25.0 shows as 2.5.
     */
    private static final double DEFAULT_FOV_VAL = 10.0;

    private final VavRotateBatchModel batchModel;
    private final JTextField numImagesBox = new JTextField();
    private final JTextField angleBox = new JTextField();
    private final JTextField thicknessBox = new JTextField();
    private final JTextField fovBox = new JTextField();
    private final JComboBox<String> modeBox = new JComboBox<String>(new String[] { "AVG", "MIP", "MINIP" });
    private final JComboBox<String> directionBox = new JComboBox<String>(new String[] { "right", "left", "up", "down" });
    /**
     * The component that panelStart adds to the target port; null while the panel is stopped, and
     * cleared again by panelStop.
     */
    private XpVisualComponent batchVc = null;
    /**
     * Set while updateFromModel writes the fields. The combo listeners check it because
     * setSelectedItem fires their action events, which would otherwise write the refreshed value
     * straight back into the model.
     */
    private boolean updating = false;

    public VavRotateBatchUI() {
        // The model starts from the default protocol; loadProtocolSelection loads another protocol
        // into it later.
        batchModel = new VavRotateBatchModel(VVBatchProtocol.createDefaultProtocol());
        initUI();
    }

    private void initUI() {
        setBackground(UIManager.getColor("P8"));
        setLayout(new BorderLayout());
        JPanel main = new JPanel(new GridBagLayout());
        main.setBorder(new EmptyBorder(5, 5, 5, 5));
        main.setBackground(null);
        addRow(main, 0, NUM_IMAGES, numImagesBox, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Text that is not an integer leaves the model unchanged, and the refresh below
                // puts the model's value back in the box.
                Integer n = parseInt(numImagesBox.getText());
                if (n != null) {
                    batchModel.setNumImages(n.intValue(), true);
                }
                updateFromModel();
            }
        });
        addRow(main, 1, "Angle", angleBox, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Double a = parse(angleBox.getText());
                if (a != null) {
                    batchModel.setAngleBetweenViews(a.doubleValue(), true);
                }
                updateFromModel();
            }
        });
        addRow(main, 2, THICKNESS, thicknessBox, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Double t = parse(thicknessBox.getText());
                if (t != null) {
                    batchModel.setThickness(t.doubleValue());
                }
                updateFromModel();
            }
        });
        addRow(main, 3, FOV, fovBox, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Double f = parse(fovBox.getText());
                if (f != null) {
                    batchModel.setFov(f.doubleValue() * DEFAULT_FOV_VAL);
                }
                updateFromModel();
            }
        });
        addRow(main, 4, MODE, modeBox, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ignores the event fired by the refresh's own setSelectedItem.
                if (updating) {
                    return;
                }
                // Quality 2 selects the major-axis variant of each style, so MIP becomes
                // MAJOR_AXIS_MIP. Any other entry, including AVG, maps to AVERAGE.
                boolean hq = VVBatchProtocol.defaultRenderingQuality() == 2;
                String sel = (String) modeBox.getSelectedItem();
                String base = "MIP".equals(sel) ? "MIP" : "MINIP".equals(sel) ? "MINIP" : "AVERAGE";
                batchModel.setRenderStyle(hq ? "MAJOR_AXIS_" + base : base);
            }
        });
        addRow(main, 5, "Direction", directionBox, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!updating) {
                    batchModel.setRotateDirection((String) directionBox.getSelectedItem());
                    updateFromModel();
                }
            }
        });
        add(main, BorderLayout.NORTH);
        // Fills the fields with the model's starting values.
        updateFromModel();
    }

    /**
     * Puts a right-aligned label in column 0 and the field in column 1 of the given row, and names
     * the field after this class and the label. The listener is hooked to the Enter key of a text
     * field or the selection of a combo box; other component types get no listener.
     */
    private static void addRow(JPanel p, int row, String label, JComponent field, ActionListener l) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(2, 0, 2, 2);
        p.add(new JLabel(label, JLabel.RIGHT), c);
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 0);
        field.setPreferredSize(new Dimension(80, 30));
        field.setName(VavRotateBatchUI.class.getName() + "_" + label);
        if (field instanceof JTextField) {
            ((JTextField) field).addActionListener(l);
        } else if (field instanceof JComboBox) {
            ((JComboBox<?>) field).addActionListener(l);
        }
        p.add(field, c);
    }

    /**
     * Surrounding blanks are ignored. Text that is not a number gives null, so callers keep the
     * model as it is.
     */
    private static Double parse(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer parseInt(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Copies every model value into the fields. The finally block clears the flag even when a
     * getter throws, so the combo listeners are not left muted.
     */
    private void updateFromModel() {
        updating = true;
        try {
            numImagesBox.setText(Integer.toString(batchModel.getNumImages()));
            angleBox.setText(formatter.format(batchModel.getAngleBetweenViews()));
            thicknessBox.setText(formatter.format(batchModel.getThickness()));
            fovBox.setText(formatter.format(batchModel.getFov() / DEFAULT_FOV_VAL));
            String rs = batchModel.getRenderStyle();
            if (rs != null) {
                // MINIP is tested before MIP because MINIP also ends with MIP. Any other style,
                // such as AVERAGE or MAJOR_AXIS_AVERAGE, shows as AVG.
                modeBox.setSelectedItem(rs.endsWith("MINIP") ? "MINIP" : rs.endsWith("MIP") ? "MIP" : "AVG");
            }
            directionBox.setSelectedItem(batchModel.getRotateDirection());
        } finally {
            updating = false;
        }
    }

    /**
     * Only called once panelStart has registered this panel with the model, so every change the
     * model reports is shown in the fields.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        updateFromModel();
    }

    /**
     * Only hands the port to the model. panelStart later reads the port back from the model for
     * the view type lock and the plane component.
     */
    public void setTarget(T3DViewport port) {
        batchModel.setTarget(port);
    }

    /**
     * A null protocol is ignored and the fields keep their values.
     */
    public void loadProtocolSelection(VVBatchProtocol protocol) {
        if (protocol != null) {
            batchModel.loadFromProtocol(protocol);
            updateFromModel();
        }
    }

    public VavBatchModel getBatchModel() {
        return batchModel;
    }

    public void setSeriesDescription(String desc) {
        batchModel.setSeriesDescription(desc);
    }

    /**
     * Listens to the model, refreshes the fields and locks the view type of a J3DViewport target.
     * When a port is set, it adds the 3D rotation or the fan plane component at index 0, which
     * Swing paints above the port's other children.
     */
    public void panelStart() {
        batchModel.addPropertyChangeListener(this);
        updateFromModel();
        T3DViewport port = batchModel.getTargetPort();
        if (port instanceof J3DViewport) {
            ((J3DViewport) port).lockViewType(true);
        }
        if (port != null) {
            batchVc = batchModel.is3DRotationMode() ? new Rotation3DVc(batchModel) : new RotateBatchVc(batchModel);
            port.getT3DComponent().add(batchVc, 0);
            port.getT3DComponent().revalidate();
            port.repaint();
        }
    }

    /**
     * Undoes panelStart: shuts the component down, detaches it from whatever parent holds it,
     * stops listening and unlocks the view type of the model's current target port.
     */
    public void panelStop() {
        if (batchVc != null) {
            if (batchVc instanceof RotateBatchVc) {
                ((RotateBatchVc) batchVc).shutDown();
            } else if (batchVc instanceof Rotation3DVc) {
                ((Rotation3DVc) batchVc).shutDown();
            }
            Container parent = batchVc.getParent();
            if (parent != null) {
                parent.remove(batchVc);
                parent.repaint();
            }
            batchVc = null;
        }
        batchModel.removePropertyChangeListener(this);
        T3DViewport port = batchModel.getTargetPort();
        if (port instanceof J3DViewport) {
            ((J3DViewport) port).lockViewType(false);
        }
    }
}
