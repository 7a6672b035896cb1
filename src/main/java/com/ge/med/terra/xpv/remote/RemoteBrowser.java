/*
 * Wraps a DmuBrowser over a DMSession and offers a button that opens the selected object in a
 * Viewer2D tab of a BaseFrame. setup builds the session from a server address and a fixed image
 * directory, sends four cache definitions, and hands the session to the browser. Selecting rows in
 * the second table enables the button. Launching adds the viewer tab at once and sets its dataset
 * later on the event thread, using an XmSession for the address stored by setup. The browser's
 * task monitor switches between the wait cursor and the default cursor.
 */
package com.ge.med.terra.xpv.remote;

import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dmui.DmuBrowser;
import com.ge.med.terra.tap.dmui.table.DmuTableHeaderRenderer;
import com.ge.med.terra.tap.util.clientServer.XmSession;
import com.ge.med.terra.xpv.laf.LafUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RemoteBrowser extends JPanel{
    DmuBrowser jPexams = new DmuBrowser();
    JPanel launchBar = new JPanel();
    BaseFrame base;
    String remote;
    JButton launch2d = new JButton("2D Viewer");
    public RemoteBrowser() {
        setLayout(new BorderLayout());
        add(jPexams,"Center");
        add(launchBar,"South");
        launchBar.add(launch2d);
        launch2d.setEnabled(false);
        
        // The "2D Viewer" button runs start3DPort.
        launch2d.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                start3DPort();
            }});
        
       // Each header button becomes the middle of a three-slot button group with empty neighbours;
       // pressed and armed follow pushed, so a pushed header is drawn pressed.
       DmuTableHeaderRenderer.TableHeaderRendererConfig hdr_cfg = new DmuTableHeaderRenderer.TableHeaderRendererConfig(){
        public void configButton(JButton btn, boolean rightAligned, boolean sorted, boolean pushed) {
            LafUtils.installButtonGroupBorder(new JComponent[]{null,btn,null}, 1, 3, true);
            btn.getModel().setPressed(pushed);
            btn.getModel().setArmed(pushed);
        }};
        
        // One configuration object is shared by all three tables.
        jPexams.jtab1.setTableHeaderModifier(hdr_cfg);
        jPexams.jtab2.setTableHeaderModifier(hdr_cfg);
        jPexams.jtab3.setTableHeaderModifier(hdr_cfg);
        
        ListSelectionModel sm = jPexams.jtab2.getSelectionModel();
        // Only selection changes in jtab2 enable the launch button, and it is disabled again when
        // the selection becomes empty.
        sm.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                validateSelection(e);     
            }});
        
        // Only taskDone restores the default cursor; taskFailed leaves the cursor unchanged.
        jPexams.addTaskMonitor(new TaskMonitor(){
            public void taskBegin(String msg, int taskId) {
                jPexams.setCursor(WAIT_CURSOR);            
                System.out.println("taskDone=" + msg); 
            }
            public void taskDone(String msg) {            
                jPexams.setCursor(DEFAULT_CURSOR);
            }

            public void taskProgress(String msg, int unitsWorked) {}

            public void taskFailed(String msg, String s2, Exception e){
            }});
    }

   public static Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);
   public static Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
   /**
    * Example: one selected row enables the button, and zero rows disable it.
    */
   public void validateSelection(ListSelectionEvent e) {
      launch2d.setEnabled(jPexams.jtab2.getSelectedRowCount() > 0);
   }
    
   boolean SeriesLevelOk = true;
   /**
    * Must be set before launching, otherwise start3DPort only logs and returns.
    */
   public void setBase(BaseFrame base){
       this.base = base;
   }
    
   public DMObject getSelection() {
      // Only the first selected object is used. The launch button is enabled only while a series
      // is selected, so the selection is not empty.
      return jPexams.getSelection()[0];
   }
   
   public void setup(String remote) {
        // the server address is the argument, or else the remote.xmserver system property
        this.remote = remote != null ? remote : System.getProperty("remote.xmserver", "localhost:5248");
        String dir  = "/images/pesi/images";
        // The session arguments are the fixed word "remote", the server address, "pesi" and the
        // image directory, in that order.
        String[] args = new String[]{"remote",this.remote,"pesi",dir};
        DMSession dms = new DMSession(args);
        System.out.println("dms = " + dms); 
   
        // The four cache definitions are sent on the new session before the browser is given it.
        dms.send("PCACHE=(0x10,0x10) AND (0x10,0x0020) AND (0x0020,0x0010) AND (0x0008,0x0020) AND (0x0008,0x1030)");
        dms.send("ECACHE=(0x10,0x10) AND (0x10,0x30) AND (0x10,0x0020) AND (0x0020,0x0011) AND (0x0008,0x1030) AND (0x0008,0x0020) AND (0x0020,0x10)");
        dms.send("SCACHE=(0x0020,0x0011) AND (0x8,0x0008) AND (0x25,0x1007) AND (0x8,0x103E) AND (0x8,0x60) AND (0x0008,0x0070)");
        dms.send("ICACHE=(0x0020,0x0013) AND (0x0020,0x1041) AND (0x0018,0x050) AND (0x008,0x32) AND (0x0028,0x0030) AND (0x0008,0x0060) AND (0x0054,0x0410)");
        jPexams.setDB(dms);
   }
    
   public void start3DPort() {
     if (base == null){
         System.err.println("base = null");
         return;
     }
     
     final Viewer2D viewerPane = new Viewer2D();
     
     final DMObject dmo = getSelection();
     // The tab title is "2D ", then the selected object's value for the pair (16, 16), then a
     // space.
     base.addTab(viewerPane, "2D " + dmo.getValue(16, 16) + " ");

     // Deferred so that the dataset is set only after the tab has been added and the current event
     // has finished.
     SwingUtilities.invokeLater(new Runnable() {
         public void run(){
            viewerPane.setDataset
               (XmSession.factory(remote), dmo);
         }});
   }
    
    public static void main(String[] args) {
        // main never calls setup or setBase, so here the button only prints "base = null".
        JFrame f = new JFrame("RemoteBrowser");
        RemoteBrowser p = new RemoteBrowser();
        f.setContentPane(p);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setBounds(10,10,512,512);
        f.setVisible(true);
        // A local session is given to the browser directly, without setup's cache definitions.
        p.jPexams.setDB(new DMSession(new String[]{"pesi", "D:\\dev\\images\\pesi"}));   
    }
}
