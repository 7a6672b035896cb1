/*
 * The panel lets the user choose one of four mutually exclusive screen annotation levels (full,
 * partial, none, custom), applies the stored level to the screen's selected viewport, and writes
 * the chosen level back to preferences. The constructor builds the radio buttons and selects the
 * one matching the stored level. setScreen or setCapable then stores the capable in cap_, hands it
 * to the three level actions and reapplies the stored preferences. A listener on the screen
 * reapplies them when content changes and keeps the radio buttons in step with outside level
 * changes. sync saves the selected level, and getCapable routes every capability lookup through
 * cap_ once it is set.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.action.XpScreenFullAnnotAction;
import com.ge.med.cse.cvf.action.XpScreenNoAnnotAction;
import com.ge.med.cse.cvf.action.XpScreenPartAnnotAction;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.prefs.XpIPrefsCallBack;
import com.ge.med.cse.cvf.prefs.XpSavePrefsAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class provides annotation display panel.
 * User can set Full, Partial, None and Custom annotation.
 * One of the above radio buttons is selected based on the annotation level.
 * The custom button displays the set of custom annotation items.
 */
public class XpAnnotationSettingPanel	extends XPcaAutoControlPanel  implements XpIPrefsCallBack,PlasmaControl
{
    //This button provides option to show full annotation on screen
    JRadioButton fullAnnot;
    //This button provides option to show partial annotation on screen
    JRadioButton partlAnnot;
    //This button provides option to show no annotation on screen
    JRadioButton noAnnot;
    // This button provides option to show custom annotation
    JRadioButton custmAnnot;
    //JPanel to hold annotation radio buttons
    JPanel radbutPanel;
    //JPanel to hold Save button
    JPanel saveBtPanel;
    JPanel mainPanel;
    JPanel topPanel;
    /**
     * Opens the custom annotation panel in place of this panel's content.
     */
    JButton custm;
    /**
     * Its action is built with this panel, so saving can reach back into this object.
     */
    JButton save;
    /**
     * Keeps the four radio buttons mutually exclusive, so selecting one deselects the others.
     */
    ButtonGroup bg;
    /**
     * Becomes true after the first content-change event has resynced the radio buttons from the
     * stored level, so that resync happens only once.
     */
    private boolean initialized = false;
    /**
     * Source for all capability lookups in getCapable; null until setScreen or setCapable is
     * called, and then lookups fall back to the superclass.
     */
    private Capable cap_ = null;
    /**
     * Written only by the custom radio handler; loadAnnotationPreferences declares a local of the
     * same name that hides this field.
     */
    public String imageType;
    /**
     * Built in the field initializer, so it exists before the constructor body runs initUI.
     */
    XpCustomAnnotPanel custmPanel = new XpCustomAnnotPanel(this);
    transient Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

    public XpAnnotationSettingPanel()
    {
        // The same transaction name tags the begin and end log entries, so the two can be paired.
        TransactionLogName tln = new TransactionLogName("TID=CreateAnnotationPanel");
        this.logger.log(Level.FINE,"{0} begin,Creating Annotation Panel",tln);
        initUI();
        this.logger.log(Level.FINE,"{0} end,Creating Annotation Panel",tln);
    }

    /**
    Create various GUI components
     **/
    private void initUI()
    {
        this.setLayout(new BorderLayout());
        this.setBackground(null);
        this.setIcon(CvUtils.getIcon("XP_ANNOTATION_SETTINGS_ICON"));
        this.setTitle(CvUtils.getResourceBundle().getString("XP_ANNOTATION_SETTINGS_TITLE"));

        //radioButton to set the annotation level to full annot
        fullAnnot = new JRadioButton();
        // The action applies the full level; it gets its capable later, from setScreen or
        // setCapable.
        fullAnnot.setAction(new XpScreenFullAnnotAction());
        fullAnnot.setFocusable(false);
        fullAnnot.setName("fullAnnotn");

        //radioButton to set the annotation level to partial annot
        partlAnnot = new JRadioButton();
        partlAnnot.setAction(new XpScreenPartAnnotAction());
        partlAnnot.setFocusable(false);
        partlAnnot.setName("partlAnnotn");

        //radioButton to set the annotation level to no annot
        noAnnot = new JRadioButton();
        noAnnot.setAction(new XpScreenNoAnnotAction());
        noAnnot.setFocusable(false);
        noAnnot.setName("noAnnotn");

        // Creating JRadioButton for custom Annotation
        custmAnnot = new JRadioButton();
        // Unlike the other three, the custom radio has no Action, so setScreen and setCapable do
        // not forward the capable to it; its listener applies the level instead.
        custmAnnot.setText(CvUtils.getResourceBundle().getString("XP_CUSTM_ANN_NAME"));
        custmAnnot.setFocusable(false);
        custmAnnot.setName("custmAnnotn");
        custmAnnot.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                custm_actionPerformed(e);
            }
		});

        bg = new ButtonGroup();
        //Making all the radioButton mutually exclusive
        bg.add(fullAnnot);
        bg.add(partlAnnot);
        bg.add(noAnnot);
        bg.add(custmAnnot);

        //set the annot panel to match the stored annotation level
        updateAnnotationSettings();

        custm = new JButton();
        custm.setText(CvUtils.getResourceBundle().getString("XP_ANNOT_CUSTOM_NAME"));
        custm.setFocusable(false);
        custm.setName("custmBtn");
        custm.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                custm_but_actionPerformed(e);
            }
		});

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        // The custom radio and the Custom button share the fourth row of the radio panel through
        // this nested panel.
        panel.add(custmAnnot, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,10,20),0,0));
        panel.add(custm, new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,10,0),0,0));

        saveBtPanel = new JPanel();
        save = new JButton(new XpSavePrefsAction(this));
        save.setText(CvUtils.getResourceBundle().getString("XP_SAVE_PREFS_NAME"));
        save.setFocusable(false);
        save.setName("annotSaveBtn");

        saveBtPanel.setLayout(new GridBagLayout());
        saveBtPanel.add(save, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        saveBtPanel.setName(XpAnnotationSettingPanel.class.getName()+"saveBtPanel");


        //adding all the annotation radio buttons to a panel
        radbutPanel = new JPanel();
        radbutPanel.setLayout(new GridBagLayout());

        radbutPanel.add(fullAnnot, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(20,0,10,0),0,0));
        radbutPanel.add(partlAnnot,new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,10,0),0,0));
        radbutPanel.add(noAnnot, new GridBagConstraints(0,2,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,10,0),0,0));
        radbutPanel.add(panel, new GridBagConstraints(0,3,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,10,20),0,0));
        radbutPanel.setName(XpAnnotationSettingPanel.class.getName()+"radbutPanel");

        JPanel jPanel1 = new JPanel();
        jPanel1.setLayout(new GridBagLayout());
        // A 40 pixel bottom inset separates the radio group from the Save button below.
        jPanel1.add(radbutPanel, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.NONE,new Insets(0,0,40,0),0,0));
   jPanel1.add(saveBtPanel, new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        jPanel1.setName(XpAnnotationSettingPanel.class.getName()+"panel1");

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(jPanel1,BorderLayout.NORTH);
        mainPanel.setName(XpAnnotationSettingPanel.class.getName()+"mainPanel");

        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(mainPanel,BorderLayout.CENTER);
        topPanel.setName(XpAnnotationSettingPanel.class.getName()+"topPanel");

        // topPanel is the only child of this panel, and the custom button swaps its content.
        add(topPanel ,BorderLayout.CENTER);
    }

    /**
	 * sets the screen and the capable it is to use.
	 */
    @Override
    public void setScreen(XPscreen screen)
    {
        super.setScreen(screen);
        this.screen_ = screen;
        // The screen itself becomes the capable, so later getCapable calls go through it.
        cap_ = screen_;
        // Removing before adding keeps a single registration when setScreen runs more than once on
        // the same screen.
        getScreen().removePropertyChangeListener(vpListener);
        getScreen().addPropertyChangeListener(vpListener);
        Action action;
        action = this.fullAnnot.getAction();
        if( action instanceof PlasmaControl )
            ((PlasmaControl)action).setCapable( screen );
        action = this.partlAnnot.getAction();
        if( action instanceof PlasmaControl )
            ((PlasmaControl)action).setCapable( screen );
        action = this.noAnnot.getAction();
        if( action instanceof PlasmaControl )
            ((PlasmaControl)action).setCapable( screen );
        // Applies the stored level to the new screen right away instead of waiting for a content
        // event.
        loadAnnotationPreferences();
    }

	/**
	 * Two kinds of event are handled. Content events, matched by exact case, reapply the stored
	 * annotation. Level events, matched ignoring case, only move the radio selection.
	 */
	transient PropertyChangeListener vpListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            if(evt.getPropertyName().equals("CONTENT_CHANGED")||evt.getPropertyName().equals("data_changed")||evt.getPropertyName().equals("VOLUME_PROPERTY"))
            {//reapply the stored annotation preferences when the content changes
                loadAnnotationPreferences();
                // Later level changes come in as screen_annotation_level events, so the radios are
                // resynced from storage just on the first content event.
                if ( !initialized )
                {
                    updateAnnotationSettings();
                    initialized = true;
                }
            }
			else if(evt.getPropertyName().equalsIgnoreCase("screen_annotation_level"))
            {
                // A null level is ignored. Any value other than all, partial or custom selects
                // None; for example "PARTIAL" selects the partial radio and "abc" selects None.
                String level=(String)evt.getNewValue();
                if(level==null)
				    return;
                if(level.equalsIgnoreCase("all"))
                    fullAnnot.setSelected(true);
                else if(level.equalsIgnoreCase("partial"))
                    partlAnnot.setSelected(true);
			    else if(level.equalsIgnoreCase("custom"))
                    custmAnnot.setSelected(true);
                else
                    noAnnot.setSelected(true);
            }
		}
	};

    /**
     * Load the annotation level based on preferences set by user.
     */
    private void loadAnnotationPreferences()
    {
        // Both capabilities come through getCapable, so they follow cap_ once it is set.
        SelectionCapable sc = (SelectionCapable) getCapable( SelectionCapable.class.getName() );
        FrameCapable frameCapable = (FrameCapable)getCapable(FrameCapable.class.getName());

        // With no selection or frame capable, or no frame loaded, nothing is applied and the
        // screen is not refreshed.
        if (frameCapable == null || sc == null )
            return;
        if (frameCapable.getFrame() == null)
            return;

        ((AnnotCapable)sc).setAnnotationVisible(true);
        String imageType = null;
        if(getScreen() != null)
        {
            // The image type key picks per-image-type annotation items, both for large-font keys
            // and for custom items.
            imageType = CvUtils.getImageTypeKey(getScreen());
        }

        // A nonzero mask turns on large-font annotation for the selected viewport component only.
        int largefontmask = XPDisplayPrefsUtils.getScreenLargeFontAnnotationLevel();
        if(largefontmask != 0 )
        {
            Capable ca = (Capable)sc.getViewportComponent(sc.getComponentSelection());
            XpViewport vp = null;
            if(ca instanceof XpCompositePort)
            {
                // For a composite port the keys are worked out from its first sub-port, index 0.
                vp = (XpViewport)((XpCompositePort)ca).getPort(0);
            }
            else if (ca instanceof XpSingularPort)
            {
                vp = (XpViewport)ca;
            }
            else if(ca instanceof J3DViewport)
            {
                vp = (J3DViewport)ca;
            }
            int[] annotkey = XPDisplayPrefsUtils.getLargeFontAnnotationKeys(vp,imageType,largefontmask);
            XPDisplayPrefsUtils.setLargeFontAnnotation((AnnotCapable)ca,annotkey);
        }

        // A named level is applied as is; custom applies the stored item mask for this image type
        // instead.
        String annotLevel = XPDisplayPrefsUtils.getScreenAnnotationLevel();
        if(!annotLevel.equals("custom"))
        {
            XPDisplayPrefsUtils.setAnnotLevel((AnnotCapable)sc, annotLevel);
        }
        else
        {
            int mask = XPDisplayPrefsUtils.getScreenCustomAnnotationLevel();
            XPDisplayPrefsUtils.setCustomAnnotItems((AnnotCapable)sc,imageType,mask);
        }

        // Repaints the screen so the new annotation settings show.
        if(getScreen() != null)
            getScreen().updateUI();
    }

    /**
     * Sets Custom annotation Level on screen
     */
    private void custm_actionPerformed(ActionEvent e)
    {

        // Records custom as the current level, then applies the stored custom item mask for the
        // screen's image type.
        TransactionLogName tln = new TransactionLogName("TID=CV_Annotationlevel_Custom");
        AnnotCapable annotCapble = (AnnotCapable)getCapable(AnnotCapable.class.getName());
        if(annotCapble != null)
        {
            imageType = CvUtils.getImageTypeKey(getScreen());
            XPDisplayPrefsUtils.updateScreenAnnotationLevel("custom");
            logger.log(Level.FINEST,"{0} begin",tln);
            XPDisplayPrefsUtils.setCustomAnnotItems(annotCapble,imageType,XPDisplayPrefsUtils.getScreenCustomAnnotationLevel());
            logger.log(Level.FINEST,"{0} end",tln);
        }
        else
        {
            // With no AnnotCapable nothing is applied, but the custom radio stays selected.
            logger.log(Level.INFO,"{0}SEV5 Not AnnotCapable",tln);
        }
    }

	private void custm_but_actionPerformed(ActionEvent e)
    {
        // The radio panel is removed and the custom panel takes its place; nothing here puts the
        // radio panel back.
        topPanel.removeAll();
        topPanel.add(custmPanel,BorderLayout.CENTER);
        // Passes cap_, which is still null if neither setScreen nor setCapable has run.
        custmPanel.setCapable(cap_);
        topPanel.updateUI();
    }

    /**
     * Maps the selected radio to the stored level string: full saves "all" and none saves "none".
     * If no radio is selected, nothing is saved.
     */
    @Override
    public void sync()
    {
        if(fullAnnot.isSelected())
        {
            XPDisplayPrefsUtils.saveScreenAnnotationLevel("all");
        }
        else if(partlAnnot.isSelected())
        {
            XPDisplayPrefsUtils.saveScreenAnnotationLevel("partial");
        }
        else if(noAnnot.isSelected())
        {
            XPDisplayPrefsUtils.saveScreenAnnotationLevel("none");
        }
        else if(custmAnnot.isSelected())
        {
         XPDisplayPrefsUtils.saveScreenAnnotationLevel("custom");
         // Custom also saves the current custom item mask, so the items persist together with the
         // level.
         XPDisplayPrefsUtils.saveScreenCustomAnnotationLevel(XPDisplayPrefsUtils.getScreenCustomAnnotationLevel());
        }
    }

    /**
     * Selects the radio button matching the stored screen annotation level.
     */
    private void updateAnnotationSettings()
    {
        // A level string other than the four known ones leaves the selection unchanged, unlike the
        // listener, which falls back to None.
        String annotLevel = XPDisplayPrefsUtils.getScreenAnnotationLevel();


        if(annotLevel.equals("all"))
        {
            fullAnnot.setSelected(true);
		}
        else if(annotLevel.equals("partial"))
        {
            partlAnnot.setSelected(true);
        }
        else if(annotLevel.equals("none"))
        {
            noAnnot.setSelected(true);
        }
        else if(annotLevel.equals("custom"))
        {
            custmAnnot.setSelected(true);
        }
	}

    /**
    Sets the screen capable this class uses.
    @param s The screen capable
    */
    @Override
    public void setCapable( Capable s )
    {
        // Same forwarding as setScreen, but it neither changes the screen nor registers the
        // listener.
        cap_ = s;
        Action action;

        action = this.fullAnnot.getAction();
        if( action instanceof PlasmaControl )
            ((PlasmaControl)action).setCapable( s );
        action = this.partlAnnot.getAction();
        if( action instanceof PlasmaControl )
            ((PlasmaControl)action).setCapable( s );
        action = this.noAnnot.getAction();
        if( action instanceof PlasmaControl )
            ((PlasmaControl)action).setCapable( s );
        loadAnnotationPreferences();
    }

    /**
    Gets a Capable by name.
    @param capableIFName The Java name of the Capability.
    */
    @Override
    public Capable getCapable( String capableIFName )
    {
        // Once cap_ is set, every lookup goes to it, including those made by
        // loadAnnotationPreferences and the custom handler.
        if (cap_ != null)
            return cap_.getCapable( capableIFName );
        else
            return super.getCapable( capableIFName );
    }
}
