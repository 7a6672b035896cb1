/*
 * Checks a subclass of AbstractSearchAction whose changed(comp, text) counts the list entries that
 * contain the text, ignoring case. After the search field's text changes, the test expects a label
 * in the search panel to show that count, and the close button to have a fixed preferred size.
 */
package com.ge.med.terra.tap.util.search;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.text.Position;

import org.junit.Test;

public class AbstractSearchActionTest {

	@Test
	public void searchFieldOfASubclassCountsTheMatches() throws Exception {
		AbstractSearchAction search = new AbstractSearchAction(true) {
			@Override
			protected int changed(JComponent comp, String text) {
				JList<?> l = (JList<?>) comp;
				int n = 0;
				for (int i = 0; i < l.getModel().getSize(); i++) {
					n += l.getModel().getElementAt(i).toString().toLowerCase().contains(text.toLowerCase()) ? 1 : 0;
				}
				return n;
			}

			@Override
			protected int changed(JComponent comp, String text, Position.Bias bias) {
				return 0;
			}
		};
		// An action event whose source is the list is expected to attach the search to that list.
		// The text "ct" matches "CT" and "CT SCOUT" but not "PT", so the count is 2.
		search.actionPerformed(new ActionEvent(new JList<>(new String[] {"CT", "PT", "CT SCOUT"}), 0, "find"));
		search.searchTextField.setText("ct");
		// the close button is its 16x16 icon and a pixel
		assertEquals(new Dimension(17, 17), ViewerDriver.first(search.getSearchPanel(), JButton.class).getPreferredSize());
		// The test expects the second JLabel of the panel to be the one that shows the match
		// count.
		assertEquals("2", ViewerDriver.all(search.getSearchPanel(), JLabel.class).get(1).getText());
	}
}
