/*
 * Incremental search action that builds a hidden search bar (icon, text field, close button,
 * exact-match check box and match-count label) and, when invoked from a component, shows it and
 * sends every edit of the text to the subclass callback changed(comp, text). The count that
 * callback returns sets the colors of the text and of the count label. Up and Down keys call the
 * biased callback to step through matches and show "n of total". The panel's listeners, the
 * subclass callbacks and the key handling share comp, matches, exactMatch and ignoreCase.
 */
package com.ge.med.terra.tap.util.search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.Position;

public abstract class AbstractSearchAction extends AbstractAction implements DocumentListener, KeyListener
{
    /** Width of the SearchPanelField */
    private static final int DEF_SEARCH_FIELD_WIDTH = 256;
    /** Default color of text when a match is found */
    private static final Color MATCH_TEXT_COLOR = Color.BLACK;
    /** Default color of text when no match is found */
    private static final Color NO_MATCH_TEXT_COLOR = Color.RED;
    /** Default color of text showing the number of matches */
    private static final Color MATCH_COUNT_COLOR = Color.GRAY;
    /** Default foreground color of text showing the number of matches when no match is found */
    private static final Color NO_MATCH_COUNT_COLOR = Color.BLACK;
    /** Default background color of value showing the number of matches */
    private static final Color NO_MATCH_COUNT_BG_COLOR = new Color(255, 100, 100);
    private static final ImageIcon SEARCH_ICON =
        new ImageIcon(AbstractSearchAction.class.getResource("../images/search16x16.png"));
    private static final ImageIcon CROSS_ICON =
        new ImageIcon(AbstractSearchAction.class.getResource("../images/cross16x16.png"));
    private static final ImageIcon CROSS_ROLLOVER_ICON =
        new ImageIcon(AbstractSearchAction.class.getResource("../images/cross_white16x16.png"));
    private static final ImageIcon CROSS_PRESSED_ICON =
        new ImageIcon(AbstractSearchAction.class.getResource("../images/cross_white16x16.png"));
    /**
     * whether this search ignores case
     */
    protected boolean ignoreCase;
    /**
     * Starts true and is flipped by the Exact Match check box; it is protected so the subclass
     * callbacks can read it when matching.
     */
    protected boolean exactMatch;
    protected JTextField searchTextField;
    private JLabel matchesLabel;
    /**
     * Component the action was last invoked from and that every search callback receives; closing
     * the panel does not clear it.
     */
    protected JComponent comp;
    private JPanel searchPanel;
    /**
     * Count from the last full search, kept so arrow-key navigation can show it as the total
     * without searching again.
     */
    private int matches;

    /**
     * Create a new incremental search action
     *
     * @param ignoreCase should case be ignored when searching
     */
    protected AbstractSearchAction(boolean ignoreCase)
    {
        // The action name follows ignoreCase: true gives "...-case-insensitive", false gives
        // "...-case-sensitive".
        super("incremantal-search-case-" + (ignoreCase ? "in" : "") + "sensitive");
        this.ignoreCase = ignoreCase;
        this.exactMatch = true;
        comp = null;
        // Ctrl+F triggers the case-insensitive action and Ctrl+Shift+F the case-sensitive one, so
        // two instances can coexist on one component.
        int modifiers = Event.CTRL_MASK;
        if (!ignoreCase)
        {
            modifiers |= Event.SHIFT_MASK;
        }
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, modifiers));
        // Runs after exactMatch is set because the check box copies its initial state, and it
        // makes getSearchPanel non-null right after construction.
        createSearchPanel();
    }

    private void createSearchPanel()
    {
        searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        searchPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        JLabel searchLabel = new JLabel(SEARCH_ICON);
        searchTextField = new JTextField();
        // Keeps the field's natural height but fixes its width at 256 pixels.
        int height = searchTextField.getPreferredSize().height;
        searchTextField.setPreferredSize(new Dimension(DEF_SEARCH_FIELD_WIDTH, height));
        JButton closeButton = new JButton(CROSS_ICON);
        // One pixel larger than the icon in each direction, so the etched border fits around it
        // when painted.
        closeButton.setPreferredSize(new Dimension(CROSS_ICON.getIconWidth() + 1, CROSS_ICON.getIconHeight() + 1));
        closeButton.setToolTipText("Close search");
        // BasicButtonUI with no filled content area leaves only the icon; the border appears only
        // while pressed, through BUTTON_MOUSE_LISTENER.
        closeButton.setUI(new BasicButtonUI());
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusable(false);
        closeButton.setBorder(BorderFactory.createEtchedBorder());
        closeButton.setBorderPainted(false);
        closeButton.addMouseListener(BUTTON_MOUSE_LISTENER);
        closeButton.setRolloverIcon(CROSS_ROLLOVER_ICON);
        closeButton.setPressedIcon(CROSS_PRESSED_ICON);
        // Closing only hides the panel; listeners stay on the text field and comp keeps its value.
        closeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                searchPanel.setVisible(false);
            }
        });
        matchesLabel = new JLabel();
        matchesLabel.setOpaque(true);
        Border outsideBorder = BorderFactory.createEtchedBorder();
        Border insideBorder = BorderFactory.createEmptyBorder(0, 3, 0, 3);
        Border border = BorderFactory.createCompoundBorder(outsideBorder, insideBorder);
        matchesLabel.setBorder(border);
        JCheckBox exactMatchCheckBox = new JCheckBox("Exact Match");
        exactMatchCheckBox.setSelected(exactMatch);
        // Switching the mode re-runs the full search so the count matches the new setting at once.
        exactMatchCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                JCheckBox checkBox = (JCheckBox) event.getSource();
                exactMatch = checkBox.isSelected();
                changed();
            }
        });
        searchPanel.add(searchLabel);
        searchPanel.add(searchTextField);
        searchPanel.add(closeButton);
        searchPanel.add(exactMatchCheckBox);
        searchPanel.add(matchesLabel);
        searchPanel.setVisible(false);
        // Escape closes the panel, but only while the text field has focus.
        searchTextField.registerKeyboardAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                searchPanel.setVisible(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
        // Gaining focus refreshes the search and count; losing focus hides only the count label
        // and leaves the panel open.
        searchTextField.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent event)
            {
                changed();
            }

            @Override
            public void focusLost(FocusEvent event)
            {
                matchesLabel.setVisible(false);
            }
        });
    }

    public JPanel getSearchPanel()
    {
        return searchPanel;
    }

    /**
     * Application specific call back - must be implemented by subclass
     *
     * @param comp the comp to search
     * @param text the search text
     * @return the number of matches, 0 if none found
     */
    protected abstract int changed(JComponent comp, String text);

    /**
     * Application specific call back for key pad navigation up/down keys - must be implemented by subclass
     *
     * @param comp the comp to search
     * @param text the search text
     * @param bias the direction to move from the current match, forward or backward
     * @return the match
     */
    protected abstract int changed(JComponent comp, String text, Position.Bias bias);

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        // The text field fires this action when Enter is pressed, because this object is
        // registered as its ActionListener; Enter re-runs the search.
        if (ae.getSource() == searchTextField)
        {
            changed();
        }
        else
        {
            // Any other source is the component the action was triggered on; it must be a
            // JComponent or the cast fails, and a trigger while the panel is already visible does
            // nothing.
            if (!searchPanel.isVisible())
            {
                comp = (JComponent) ae.getSource();
                // Listeners are detached while initSearch runs, so any text it sets fires no
                // callback per edit, and re-adding them afterwards never leaves duplicates however
                // often the panel is opened.
                searchTextField.getDocument().removeDocumentListener(this);
                searchTextField.removeKeyListener(this);
                searchTextField.removeActionListener(this);
                initSearch(ae);
                searchTextField.getDocument().addDocumentListener(this);
                searchTextField.addKeyListener(this);
                searchTextField.addActionListener(this);
                searchPanel.setVisible(true);
                searchTextField.requestFocus();
                searchTextField.selectAll();
            }
        }
    }

    /**
     * Initialize the search
     *
     * @param ae the event
     */
    protected void initSearch(ActionEvent ae)
    {
        changed();
    }

    /**
     * Called to handle the change of the search input
     */
    private void changed()
    {
        // Focus returns to the field after each search, in case the callback moved it elsewhere.
        matches = changed(comp, searchTextField.getText());
        searchTextField.requestFocus();
        // Example: 3 matches shows "3" in gray on the field's background with black text; a zero
        // or negative count with text "abc" shows red text and the count in black on light red;
        // empty text hides the label.
        if (matches > 0)
        {
            searchTextField.setForeground(MATCH_TEXT_COLOR);
            matchesLabel.setText(Integer.toString(matches));
            matchesLabel.setBackground(searchTextField.getBackground());
            matchesLabel.setForeground(MATCH_COUNT_COLOR);
            matchesLabel.setVisible(true);
        }
        else
        {
            searchTextField.setForeground(NO_MATCH_TEXT_COLOR);
            if (searchTextField.getText().length() > 0)
            {
                matchesLabel.setText(Integer.toString(matches));
                matchesLabel.setBackground(NO_MATCH_COUNT_BG_COLOR);
                matchesLabel.setForeground(NO_MATCH_COUNT_COLOR);
                matchesLabel.setVisible(true);
            }
            else
            {
                matchesLabel.setText("");
                matchesLabel.setVisible(false);
            }
        }
    }

    /**
     * Called to handle the arrow keys allowing the user to scroll between each match
     *
     * @param bias -- indicates direction to bias
     */
    private void changed(Position.Bias bias)
    {
        searchTextField.requestFocus();
        // Returns the position of the current match; the total shown is matches from the last full
        // search, so 2 with matches 5 shows "2 of 5".
        int match = changed(comp, searchTextField.getText(), bias);
        // Zero or negative means no current match, shown as "0 of N" with red text.
        if (match <= 0)
        {
            searchTextField.setForeground(NO_MATCH_TEXT_COLOR);
            matchesLabel.setText("0 of " + matches);
        }
        else
        {
            searchTextField.setForeground(MATCH_TEXT_COLOR);
            matchesLabel.setText(match + " of " + matches);
        }
    }

    /**
     * Every insert, removal or attribute change of the document runs a full search, so each
     * keystroke searches again.
     */
    @Override
    public void insertUpdate(DocumentEvent e)
    {
        changed();
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        changed();
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        changed();
    }

    /**
     * Hold the modifier state of the latest key press in the field, protected so subclass
     * callbacks can read it.
     */
    protected boolean shiftDown = false;
    protected boolean controlDown = false;

    @Override
    public void keyPressed(KeyEvent ke)
    {
        shiftDown = ke.isShiftDown();
        controlDown = ke.isControlDown();
        switch (ke.getKeyCode())
        {
            // Down steps forward and Up steps backward through matches; other keys are left to the
            // field.
            case KeyEvent.VK_DOWN:
                changed(Position.Bias.Forward);
                break;
            case KeyEvent.VK_UP:
                changed(Position.Bias.Backward);
                break;
            default:
                break;
        }
    }

    @Override
    public void keyReleased(KeyEvent ke)
    {
    }

    @Override
    public void keyTyped(KeyEvent ke)
    {
    }

    /**
     * One shared listener paints a button's border only while the mouse is held on it, giving
     * pressed feedback; it affects any AbstractButton it is attached to.
     */
    private static final MouseListener BUTTON_MOUSE_LISTENER = new MouseAdapter()
    {
        @Override
        public void mousePressed(MouseEvent event)
        {
            Component component = event.getComponent();
            if (component instanceof AbstractButton)
            {
                AbstractButton button = (AbstractButton) component;
                button.setBorderPainted(true);
            }
        }

        @Override
        public void mouseReleased(MouseEvent event)
        {
            Component component = event.getComponent();
            if (component instanceof AbstractButton)
            {
                AbstractButton button = (AbstractButton) component;
                button.setBorderPainted(false);
            }
        }
    };
}
