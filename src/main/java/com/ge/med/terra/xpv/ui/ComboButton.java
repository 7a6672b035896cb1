package com.ge.med.terra.xpv.ui;

import java.awt.Component;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box whose items are buttons: the chosen button is shown (its text and icon) and the
 * others are offered in the popup. Subclasses decide what a click on the shown item does.
 * <p>
 * The combo box properties of the ancestor (renderer, editability and the like) are meant for the
 * combo button itself; other code may change them only in expert mode.
 */
public class ComboButton extends JComboBox {

    private static final long serialVersionUID = 1L;

    private boolean expertMode_ = false;

    /**
     * @param buttons the buttons offered, in order; the first is chosen.
     */
    public ComboButton(Vector buttons) {
        // The buttons are in the model before the UI installs: its popup takes its row count then.
        super(new DefaultComboBoxModel(buttonsOf(buttons)));
        // Allows this constructor's own renderer. During super() the field is still false, so the
        // UI install passes only through the null or UIResource checks.
        expertMode_ = true;
        setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof AbstractButton) {
                    AbstractButton b = (AbstractButton) value;
                    setText(b.getText());
                    setIcon(b.getIcon());
                    setToolTipText(b.getToolTipText());
                    setEnabled(b.isEnabled());
                }
                return this;
            }
        });
        // From here on, outside changes need setExpertMode.
        expertMode_ = false;
        // The buttons are already in the model, so addButton adds nothing. An override still sees
        // each initial button.
        for (int i = 0; i < getItemCount(); i++) {
            addButton((AbstractButton) getItemAt(i));
        }
    }

    private static Vector buttonsOf(Vector buttons) {
        Vector b = new Vector();
        if (buttons != null) {
            for (Object o : buttons) {
                // Non-buttons and nulls are dropped, and a null vector gives an empty combo.
                if (o instanceof AbstractButton) {
                    b.add(o);
                }
            }
        }
        return b;
    }

    /**
     * Adds a button to the choices (those given to the constructor are there already).
     *
     * @return the button.
     */
    protected AbstractButton addButton(AbstractButton button) {
        // Duplicates, as found by getIndexOf, are ignored.
        if (((DefaultComboBoxModel) getModel()).getIndexOf(button) < 0) {
            addItem(button);
        }
        return button;
    }

    /**
     * @param expert true to allow changing the ancestor's combo box properties.
     */
    public void setExpertMode(boolean expert) {
        expertMode_ = expert;
    }

    /**
     * Changing the renderer is allowed while the delegate installs itself and in expert mode.
     *
     * @throws IllegalStateException otherwise.
     */
    public void setRenderer(javax.swing.ListCellRenderer renderer) {
        // Allowed: expert mode, the first renderer (none set yet), or a look-and-feel renderer.
        if (!expertMode_ && getRenderer() != null && !(renderer instanceof javax.swing.plaf.UIResource)) {
            throw new IllegalStateException("setRenderer needs expert mode");
        }
        super.setRenderer(renderer);
    }
}
