/*
 * Steps a batch port through its frames from a slider. Each slider change updates the image label
 * and, when the port is in the batch preview view type, sets its frame index. setModel sizes the
 * slider to the batch, a Swing timer advances it while Play is selected, and panelStop or Close
 * stops the timer. The previewed port is the batch's target port, falling back to the screen's
 * selected port, so the screen set by setScreen is used only when the batch has no target.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Previews a batch on its port (shown in the Batch_Preview view type): a slider over the batch's
 * images and a play button that loops through them. Close fires "close_panel" with the value
 * "PreviewPanel".
 */
public class VavPreviewPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private XPscreen screen = null;
    private VavBatchModel model = null;
    private final JSlider slider = new JSlider(0, 0, 0);
    private final JToggleButton play = new JToggleButton("Play");
    private final JButton close = new JButton("Close");
    private final JLabel imageLabel = new JLabel(" ");
    private final Timer timer;

    public VavPreviewPanel() {
        setLayout(new BorderLayout());
        setBackground(UIManager.getColor("P8"));
        // Every 200 ms the slider moves one step and wraps: with 5 images the maximum is 4, n is
        // 5, and value 4 goes back to 0.
        timer = new Timer(200, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int n = slider.getMaximum() + 1;
                if (n > 0) {
                    slider.setValue((slider.getValue() + 1) % n);
                }
            }
        });
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                showImage(slider.getValue());
            }
        });
        play.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (play.isSelected()) {
                    timer.start();
                } else {
                    timer.stop();
                }
            }
        });
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                panelStop();
                firePropertyChange(VavBatchRxPanel.CLOSE_PANEL, null, "PreviewPanel");
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // A null background makes the button row inherit the panel's colour.
        buttons.setBackground(null);
        buttons.add(play);
        buttons.add(close);
        add(imageLabel, BorderLayout.NORTH);
        add(slider, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    public void setScreen(XPscreen screen) {
        this.screen = screen;
    }

    public void setModel(VavBatchModel model) {
        this.model = model;
        int n = (model != null) ? model.getNumImages() : 0;
        // With no model or no images the maximum is 0, a single position, rather than -1.
        slider.setMaximum(Math.max(0, n - 1));
        slider.setValue(0);
    }

    /** The port previewed: the batch's target, else the screen's selected port. */
    private JComponent getPort() {
        if (model != null && model.getTargetPort() != null) {
            return model.getTargetPort();
        }
        return (screen != null) ? screen.getSelectedPort() : null;
    }

    private void showImage(int i) {
        int n = (model != null) ? model.getNumImages() : 0;
        // Shown one-based, so slider value 0 reads "Image 1 / n"; with no images the label is a
        // blank space.
        imageLabel.setText((n > 0) ? ("Image " + (i + 1) + " / " + n) : " ");
        JComponent port = getPort();
        if (port instanceof ViewTypeCapable && port instanceof FramePositioningCapable
                && ViewTypeCapable.VIEW_TYPE_BATCH_PREVIEW.equals(((ViewTypeCapable) port).getViewType())) {
            ((FramePositioningCapable) port).setFrameIndex(i);
        }
    }

    public void panelStart() {
        // setValue fires no change when the value is already 0, so the first image is shown
        // explicitly.
        slider.setValue(0);
        showImage(0);
    }

    public void panelStop() {
        // setSelected on the toggle fires no action event, so the timer is stopped here directly
        // and the button is only brought back in line with it.
        timer.stop();
        play.setSelected(false);
    }
}
