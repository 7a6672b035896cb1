package com.ge.med.terra.xpv.laf.ptk;

import com.ge.med.terra.xpv.laf.LafUtils;

import java.util.Hashtable;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Combo box delegate of the control panels. Borders the look and feel does not define are given
 * to the combo box as client properties ("PaletteComboBox.text.border",
 * "PaletteComboBox.button.border"); its popup and the popup's scroll pane are published as the
 * client properties "ComboBox.popup" and "ComboBox.scrollPane".
 */
public class CuiComboBoxUI extends BasicComboBoxUI {

    /** Shapes of the arrow icons, by size, shared by all combo boxes. */
    protected static final Map<String, Object> shapeCache_ = new Hashtable<String, Object>();

    public static ComponentUI createUI(JComponent c) {
        // A new delegate per combo box, since it keeps its own comboBox.
        return new CuiComboBoxUI();
    }

    protected void installDefaults() {
        super.installDefaults();
        // A default is set only when the look and feel gives none.
        if (LafUtils.getUIPropertyBorder(comboBox, "PaletteComboBox.text.border") == null) {
            // 1 pixel above and below, 2 pixels left and right.
            comboBox.putClientProperty("PaletteComboBox.text.border", new EmptyBorder(1, 2, 1, 2));
        }
        if (LafUtils.getUIPropertyBorder(comboBox, "PaletteComboBox.button.border") == null) {
            comboBox.putClientProperty("PaletteComboBox.button.border", new EmptyBorder(1, 1, 1, 1));
        }
    }

    protected javax.swing.plaf.basic.ComboPopup createPopup() {
        return new CuiComboPopup(comboBox);
    }

    /**
     * The popup list of the combo box.
     */
    public static class CuiComboPopup extends BasicComboPopup {

        private static final long serialVersionUID = 1L;

        public CuiComboPopup(JComboBox comboBox) {
            super(comboBox);
            // Published while the popup is built, so the properties exist once createPopup has
            // run.
            comboBox.putClientProperty("ComboBox.popup", this);
            // scroller is made by the BasicComboPopup constructor, so it is set by now.
            comboBox.putClientProperty("ComboBox.scrollPane", scroller);
        }
    }
}
