package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selected graphics (Selectables): a press on a graphic's owner selects its
 * selectables, clearing the others unless Shift or Ctrl is held.
 */
public class XpSelectionManager {

    private final List selected = new ArrayList();

    /** The live list of selected graphics. */
    public List getSelected() {
        return selected;
    }

    public void clearSelection() {
        // Iterates over a copy, so a setSelected that changes this list cannot break the loop.
        for (Object o : new ArrayList(selected)) {
            ((Selectable) o).setSelected(false);
        }
        selected.clear();
    }

    public void select(Selectable s) {
        // The list holds each selectable once, but setSelected(true) is still called on a repeat.
        if (!selected.contains(s)) {
            selected.add(s);
        }
        s.setSelected(true);
    }

    public void mousePressed(MouseEvent e) {
        Object src = e.getSource();
        // Shift or Ctrl adds to the selection. A plain press clears it first, even when the source
        // owns nothing selectable.
        boolean add = (e.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) != 0;
        if (!add) {
            clearSelection();
        }
        if (src instanceof XpSelectableOwner) {
            Selectable[] sel = ((XpSelectableOwner) src).getSelectable();
            if (sel != null) {
                for (Selectable s : sel) {
                    select(s);
                }
            }
        }
    }
}
