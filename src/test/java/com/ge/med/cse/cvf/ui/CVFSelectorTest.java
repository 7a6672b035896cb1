/*
 * Builds tool tables for two applications from properties and checks which tool the selector shows
 * as its selected item when the application changes. The tests cover an application default
 * against a tab default, a tool picked by the user that is kept per application, and a one-shot
 * default that leaves the selector on its dummy panel without changing the other application's
 * tool.
 */
package com.ge.med.cse.cvf.ui;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.cvf.util.ToolManager;

import java.util.Properties;

import javax.swing.AbstractButton;

import org.junit.Test;

public class CVFSelectorTest {

    @Test
    public void anApplicationShowsItsDefaultToolOrElseTheToolLastPickedInIt() {
        Properties p = new Properties();
        // Each listed application has count tabs, and each tab has a name and a dimension such as
        // "2x1".
        p.setProperty("apps", "A,B");
        for (String app : new String[] { "A", "B" }) {
            p.setProperty(app + ".count", "2");
            for (int i = 0; i < 2; i++) {
                p.setProperty(app + "." + i + ".name", app + i);
                p.setProperty(app + "." + i + ".dimension", "2x1");
            }
        }
        // Tools are listed under keys of the application and tab plus two further indices; plain
        // Swing button classes serve as tools.
        p.setProperty("A.0.0.0", "javax.swing.JToggleButton");
        p.setProperty("A.0.1.0", "javax.swing.JRadioButton");
        p.setProperty("A.0.default", "javax.swing.JRadioButton");
        p.setProperty("A.default", "javax.swing.JToggleButton");
        p.setProperty("B.0.0.0", "javax.swing.JCheckBox");
        p.setProperty("B.0.1.0", "javax.swing.JCheckBoxMenuItem");
        p.setProperty("B.0.default", "javax.swing.JCheckBox");
        CVFSelector selector = new CVFSelector();
        selector.setProperties(p);

        selector.setSelectedApplication("A");
        assertEquals("javax.swing.JToggleButton", selector.getSelectedItem());
        selector.setSelectedApplication("B");
        assertEquals("javax.swing.JCheckBox", selector.getSelectedItem());
        // the user picks another tool of B, leaves B and comes back
        ((AbstractButton) ToolManager.getInstance().getTool("javax.swing.JCheckBoxMenuItem").get(0)).doClick();
        selector.setSelectedApplication("A");
        // A's tool is unchanged by what was picked in B.
        assertEquals("javax.swing.JToggleButton", selector.getSelectedItem());
        selector.setSelectedApplication("B");
        // Coming back to B shows the tool picked last in B, not B's default.
        assertEquals("javax.swing.JCheckBoxMenuItem", selector.getSelectedItem());
    }

    @Test
    public void aOneShotToolLeavesTheOtherApplicationsTheirTools() {
        Properties p = new Properties();
        p.setProperty("apps", "C,D");
        p.setProperty("C.count", "1");
        p.setProperty("D.count", "2");
        for (String tab : new String[] { "C.0", "D.0", "D.1" }) {
            p.setProperty(tab + ".name", tab);
            p.setProperty(tab + ".dimension", "1x1");
        }
        p.setProperty("C.0.0.0", "javax.swing.JButton");
        // C's application default is a JButton, which the comment below calls a one-shot tool.
        p.setProperty("C.default", "javax.swing.JButton");
        p.setProperty("D.0.0.0", "javax.swing.JMenuItem");
        p.setProperty("D.0.default", "javax.swing.JMenuItem");
        p.setProperty("D.1.0.0", "javax.swing.JRadioButtonMenuItem");
        CVFSelector selector = new CVFSelector();
        selector.setProperties(p);

        selector.setSelectedApplication("D");
        assertEquals("javax.swing.JMenuItem", selector.getSelectedItem());
        // C's default is a one-shot button: C shows no tool afterwards, D keeps its own
        selector.setSelectedApplication("C");
        // After a one-shot default, C shows the selector's dummy panel.
        assertEquals(CVFSelector.DummyXpcaPanel.class.getName(), selector.getSelectedItem());
        selector.setSelectedApplication("D");
        assertEquals("javax.swing.JMenuItem", selector.getSelectedItem());
    }
}
