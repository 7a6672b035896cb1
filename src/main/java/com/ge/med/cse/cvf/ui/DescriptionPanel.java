/*
 * A panel that carries a short description, null until a subclass assigns shortdesc_.
 */
package com.ge.med.cse.cvf.ui;

import javax.swing.JPanel;

public class DescriptionPanel extends JPanel {
    protected String shortdesc_=null;
    public DescriptionPanel(){
    }
    public String getShortDescription(){
        return shortdesc_;
        
    }

}
