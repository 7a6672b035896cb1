package com.ge.med.terra.xpv.ui;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.junit.Test;

/**
 * The face action of the palette combo button runs once for each press released inside the
 * button.
 */
public class PaletteComboButton2Test {

    private static void send(PaletteComboButton2 b, int id, int x) {
        b.dispatchEvent(new MouseEvent(b, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, 10, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void faceActionRunsOnReleaseInsideTheButton() {
        final int[] runs = {0};
        PaletteComboButton2 b = new PaletteComboButton2(new Action[] {
            new AbstractAction("face") { public void actionPerformed(ActionEvent e) { runs[0]++; } } });
        b.setSize(60, 30);
        // press and release a few pixels apart: Swing sends no click
        send(b, MouseEvent.MOUSE_PRESSED, 10);
        send(b, MouseEvent.MOUSE_RELEASED, 13);
        assertEquals(1, runs[0]);
        // a plain click runs it once more, not twice
        send(b, MouseEvent.MOUSE_PRESSED, 10);
        send(b, MouseEvent.MOUSE_RELEASED, 10);
        send(b, MouseEvent.MOUSE_CLICKED, 10);
        assertEquals(2, runs[0]);
        // a release outside the button does not run it
        send(b, MouseEvent.MOUSE_PRESSED, 10);
        send(b, MouseEvent.MOUSE_RELEASED, 100);
        assertEquals(2, runs[0]);
    }
}
