package com.ge.med.cse.cvf.commands;

import com.ge.med.cse.cvf.action.XpLoadESIAction;
import com.ge.med.cse.cvf.action.XpTextPageSeriesAction;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.base.CollapsablePanelListener;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.ui.XpCollapsablePanelController;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The <code>TclShell</code> shows a command prompt for the user to enter
 * commands. Each command is mapped to an action that is created from the
 * configured command groups. The shell also keeps a history of the commands
 * executed.
 */

public class TclShell extends XPcaAutoControlPanel implements 
																CommandObserver,
																KeyEventPostProcessor, 
																PropertyChangeListener
{
	public static final String _name = "TclShell";

	/**
	 * Field to enter commands.
	 * 
	 */
	private JTextField commandLine;

	/**
	 * Label for command prompt(%)
	 */
	private JLabel commandPrompt;

	/**
	 * Commands that are executed by the user.
	 */
	private String command;

	/**
	 * Panel that displays the command prompt and the field to enter commands.
	 */
	private JPanel panel = new JPanel();
	private JPanel emptyPanel = new JPanel();

	// Actions used on the tcl shell.
	private HashMap actions = null;
	private static String MODE_PREFIX = "";

	//stores all registered commands
	private HashMap<String, CommandExecuter> commands_ = new HashMap<String, CommandExecuter>(); 

	/**
	 * Command delimeter 
	 */
	private static final String cmdDelimiter = "\\s+";

	/**
	 * Maximum number of commands kept in the history.
	 */
	public int historyLength = 20;

	/**
	 * Index for command history.
	 */
	private int historyCursor = 0;//offset from the newest command in the history

	/**
	 * List to hold history of commands.
	 */
	private Vector historyCommands = new Vector();

	// command help for all actions.
	private CommandHelp cmd = null;

	private XpLoadESIAction esi = null;

	
	
	Capable ca;
	Thread hastExec;
	// dlogger used for logging info messages.
	Logger dlogger = Logger.getLogger(this.getClass().getName());

	XpCollapsablePanelController collapsiblepanelcontroller=null; 
	//Command color coding attribute names
	private final String COMMANDLINE_BGCOLOR = "commandLine.bgcolor";
	private final String COMMANDLINE_FGCOLOR = "commandLine.fgcolor";
	private final String COMMANDPROMPT_BGCOLOR = "commandPrompt.bgcolor";
	
	
	public TclShell()
	{
		// Set the layout of tclshell.
		setLayout(new BorderLayout());

		panel.setLayout(new GridBagLayout());
		
		panel.setName(TclShell.class.getName()+"panel");

		Font font = new Font("SansSerif", Font.BOLD, 14);

		commandPrompt = new JLabel(" % ");
		commandPrompt.setFont(font);

		commandPrompt.setBorder(null);

		commandLine = new JTextField("");
		commandLine.setName("TclShell");
		commandLine.setFont(font);
		commandLine.setBorder(null);
		commandLine.setOpaque(true);
		commandLine.setPreferredSize(new Dimension(200, 27));

		commandPrompt.setOpaque(true);

		commandLine.setBackground(LookAndFeelFactory.getColor(COMMANDLINE_BGCOLOR,Color.WHITE.toString()));
		commandLine.setForeground(LookAndFeelFactory.getColor(COMMANDLINE_FGCOLOR,Color.BLACK.toString()));
		commandPrompt.setBackground(LookAndFeelFactory.getColor(COMMANDPROMPT_BGCOLOR,Color.WHITE.toString()));

		commandPrompt.setName(TclShell.class.getName()+"commandPrompt");

		commandLine.addKeyListener(new ShellKeyListener());

		// add components to the panel in shell.

		panel.add(commandPrompt, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 0), 0, 0));

		panel.add(commandLine, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		add(panel, BorderLayout.SOUTH);

		panel.setBorder(BorderFactory.createLineBorder(Color.GRAY, 2, true));
	}

	public void setScreen(XPscreen scrn)
	{
		super.setScreen(scrn);
		
		screen_ = scrn;
		
		// Listeners are removed before adding so repeated setScreen calls do not register this
		// panel twice per mode property.
		String[] propsToAdd = CvPropertiesManager.getProperty("Selector.Modes","").split(",");
		
		for(String propertyName: propsToAdd)
		{
			screen_.removePropertyChangeListener(propertyName, this);
			screen_.addPropertyChangeListener(propertyName, this);
		}
		
		// Actions are created off the calling thread; the shell is enabled only after creation
		// finishes.
		Thread helperThread = new HelperThread();
		helperThread.start();

	}

	public void setControlArea(XPcontrolArea ca)
	{
		base_ = ca;

	}
	
	public void setCollapsableListener(XpCollapsablePanelController collapsiblepanelcontroller){
		this.collapsiblepanelcontroller=collapsiblepanelcontroller; 
	}

	/**
	 * Creating actions
	 * 
	 */
	private void createAllActions()
	{
		int nog=0;
		int noa=0;
		//Collection actions
		actions = new HashMap();

		Capable ca = getScreen();

		try{

			cmd = new CommandHelp(this, commands_);
			cmd.setCapable(getScreen());
			commands_.put("?", cmd);
			commands_.put("help", cmd);

			// Command.Groups gives the group count; groups are numbered from 1 to that count
			// inclusive.
			String nogrp = CvUtils.getResourceBundle().getString("Command.Groups");
			
			if(nogrp!=null)
				nog = Integer.parseInt(nogrp);

			for(int i=1;i<=nog;i++){
				String groupactions = CvPropertiesManager.getProperty("Command.Group."+i+".Actions");
				if(groupactions!=null && !groupactions.equals(""))
				{
					String[] actionname = groupactions.split(",");
					if(actionname!=null && !actionname.equals(""))
					{
						noa = actionname.length;
						for(int j=0;j<noa;j++)
						{
							// Each entry is a class name that must have a no-argument constructor
							// and implement Action; any failure stops creating the remaining
							// actions, with the trace printed.
							Class actionClass = CvUtils.getClass(actionname[j]);

							Action action = (Action) actionClass.newInstance();

							// The control area must be set before createAllActions runs (it is
							// called from the helper thread started in setScreen) or actions
							// receive null.
							if (action instanceof CapableListener)        
								((CapableListener) action).setControlArea(base_);

							if(action instanceof CollapsablePanelListener && collapsiblepanelcontroller!=null)
								((CollapsablePanelListener) action).setCollapsablePanelController(collapsiblepanelcontroller);
							// put action in hash table(command hash)

							actions.put(actionname[j],action);

							CommandExecuter ce = new CommandExecuter(action,ca);
							String cmdname = null;

							// An action may register under both its action command and its short
							// command; a later action using the same name replaces an earlier one.
							if((cmdname = (String)action.getValue(Action.ACTION_COMMAND_KEY)) != null)
								commands_.put(cmdname,ce);

							if((cmdname = (String)action.getValue("SHORT_COMMAND")) != null)
								commands_.put(cmdname,ce);
						}
					}
				}
			}
			
			// Actions are keyed by configured class name, so the ESI action is found only if
			// configured by its fully qualified name.
			if(actions.containsKey(XpLoadESIAction.class.getName())){
				esi = ((XpLoadESIAction)actions.get(XpLoadESIAction.class.getName()));
				esi.setCapable(ca);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Enables all actions, creating them first if needed. The text page series
	 * action is disabled when the loaded series has more frames than the large
	 * series size.
	 */
	private void enableAllActions()
	{
		// On first use this only creates the actions; enabling then depends on each action's own
		// default state.
		if(actions == null)
		{
			createAllActions();
		}
		else
		{
			Iterator iterator = actions.entrySet().iterator();
			while(iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				Action action = (Action) entry.getValue();
				FrameCapable fcap;
				// The frame capable is looked up per action and is dereferenced without a null
				// check when a text page series action is present.
				fcap =(FrameCapable) screen_.getCapable(FrameCapable.class.getName());
				if(action != null)
				{
				 if (action instanceof XpTextPageSeriesAction)
				 {
					 if(fcap.getNumFrames() > CvUtils.getLargeSeriesSize())
					 {
						 action.setEnabled(false);
					 }
					 else
					 {
						 action.setEnabled(true);
					 }
				 }
				 else
				 {
					 action.setEnabled(true);
				 }
			}
				// Leaving any restricted mode clears the prefix shown with user messages.
				MODE_PREFIX = "";
			}
		}
	}
	
	

	
	/**
	 * Enables only the actions allowed while a reference viewport is selected.
	 */
	
	private void enableRefVpSelectedActions()
	{
		try{
			Iterator iterator = actions.entrySet().iterator();
			
			//First disable all actions
			while(iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				Action action = (Action) entry.getValue();
				action.setEnabled(false);
			}
			
			//Now enable the subsets of actions which can be executed when a reference viewport is already selected
			String actionString = CvPropertiesManager.getProperty("cvf.refVpSelected.actions");
			if(actionString != null){
				String[] actionname = actionString.split(",");
				if(actionname != null && actionname.length>0)
				{
					for(int i=0;i<actionname.length;i++)
					{
						// Names are trimmed here, so spaces after commas are allowed in this list
						// only.
						Action action = (Action)actions.get(actionname[i].trim());
						
						if(action != null)
							action.setEnabled(true);

						// The prefix is set only if the property lists at least one entry.
						MODE_PREFIX = CvUtils.getResourceBundle().getString("REFVP_SELECT");
					}
				}
			}
		}
		catch(Exception ex){
			//Can't do much
		}
	}
	
	
	private void enableRefVpUnSelectedActions()
	{
		try{
			Iterator iterator = actions.entrySet().iterator();
			
			//First disable all actions
			while(iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				Action action = (Action) entry.getValue();
				action.setEnabled(false);
			}
			
			//Now enable the subsets of actions which can be executed when no reference viewport is selected
			String actionString = CvPropertiesManager.getProperty("cvf.refVpUnSelected.actions");
			if(actionString != null){
				String[] actionname = actionString.split(",");
				if(actionname != null && actionname.length>0)
				{
					for(int i=0;i<actionname.length;i++)
					{
						Action action = (Action)actions.get(actionname[i]);
						
						if(action != null)
							action.setEnabled(true);

						MODE_PREFIX = CvUtils.getResourceBundle().getString("REFVP_ON");
					}
				}
			}
		}
		catch(Exception ex){
			//Can't do much
		}
	}
      
      private void enableCineActions(){
                try{
			Iterator iterator = actions.entrySet().iterator();
			
			//First disable all actions
			while(iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				Action action = (Action) entry.getValue();
				action.setEnabled(false);
			}
			
			//Now enable the subsets of actions which can be executed in cine mode
			String actionString = CvPropertiesManager.getProperty("cvf.cine.actions");
			if(actionString != null){
				String[] actionname = actionString.split(",");
				if(actionname != null && actionname.length>0)
				{
					for(int i=0;i<actionname.length;i++)
					{
						Action action = (Action)actions.get(actionname[i]);
						
						if(action != null)
							action.setEnabled(true);

						MODE_PREFIX = CvUtils.getResourceBundle().getString("CINE_ON");
					}
				}
			}
		}
		catch(Exception ex){
			//Can't do much
		}
            
      }

	/**
	 * Evaluates the command and gives consistent output to be displayed to the
	 * user on the screen and also properly logs the messages for the developer
	 * both in console and log file.
	 */
	public void evalCommand() {
		command = commandLine.getText().trim();
		commandLine.setText("");

		if (command.length() > 0) {
			// displays the command button on the user screen.
			dlogger.log(UserMessageLevel.USER_MSG, "");
			// Only the first word is lower-cased; the rest of the line, including its leading
			// space, is kept as typed.
			int optionidx = command.indexOf(" ");
			String cmd = command;
			String option = "";

			if (optionidx != -1) {
				cmd = command.substring(0, optionidx);
				option = command.substring(optionidx, command.length());
			}
			
              //setting the fully qualified command
              command = cmd.toLowerCase()+option; 
			
			
      // The ESI action gets first chance at every command; only when it rejects the line is the
      // command table consulted.
      if(esi != null && esi.isEnabled() && esi.validateCommand(command))
      {
      	System.err.println("================= ESI enabled : "+esi.isEnabled());
          ActionEvent e = new ActionEvent(this.getScreen(), 100000, command);
          esi.actionPerformed(e);
      }
      else
      {      
			// cmd related to tclshell followed by array strs
			String vals[] = command.split(cmdDelimiter);

			if (vals != null && vals.length > 0) {

				CommandExecuter ce = commands_.get(vals[0]);
                
                if(ce != null)
                {
                    // The current mode prefix is passed so user messages reflect the active mode.
                    ce.setUserMsgModePrefix(MODE_PREFIX);
                    ce.cmdProc(vals);
                } 
                else 
                {
					dlogger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("INV_CMD")
							+ " "+'"'+vals[0]+'"');
					dlogger.log(Level.WARNING, "Invalid Command : "+ command);
				}	
			}	
      }

			// Both valid and invalid commands are recorded in history.
			updateHistory(command);
		}
	}

	/**
	 * Updates the history queue with the last commands the user has executed,
	 * keeping at most historyLength entries.
	 * 
	 * @param command2
	 */
	private void updateHistory(String command2) {
		// Any new command resets browsing to the newest end of the history.
		historyCursor = 0;
		// Oldest entry is dropped first so the history never grows past historyLength (default
		// 20).
		if (historyCommands.size() == historyLength)
			historyCommands.removeElementAt(0);
		// Stores the field command, not the parameter; callers must set command before calling.
		historyCommands.addElement(command);
	}

	/**
	 * nextCommand method is to allow the user to go to the next command in the
	 * history of the commands excuted by the user.
	 */
	public void nextCommand() {
		String text;
		// Cursor 0 means past the newest entry, so Down clears the field.
		if (historyCursor == 0)
			text = "";
		else {
			historyCursor--;
			// With 3 entries and cursor decremented to 1, index 3 - 1 - 1 = 1 is shown.
			text = (String) historyCommands.elementAt(historyCommands.size()
					- historyCursor - 1);
		}
		commandLine.setText(text);
	}

	/**
	 * previousCommand method is to allow the user to go to the previous command
	 * in the history of the commands excuted by the user.
	 */
	public void previousCommand() {
		// historyCursor counts back from the newest entry; it never exceeds the history size, so
		// Up on the oldest entry does nothing.
		if (historyCursor == historyCommands.size())
			return;
		historyCursor++;
		// With 3 entries and cursor 1, index 3 - 1 = 2 is the newest command.
		String text = (String) historyCommands.elementAt(historyCommands
				.size()
				- historyCursor);
		commandLine.setText(text);
	}

	/**
	 * <p>
	 * <b>Action Implementation</b>
	 * <p>
	 * ShellKeyListener is implementation of KeyListener.It will perform action
	 * when key is pressed. <br>
	 * key Enter - to run command <br>
	 * up key - gets previous command <br>
	 * down key - gets next command <br>
	 */
	class ShellKeyListener implements KeyListener {
		/**
		 * invoked when some key is pressed and it checks for enter key, up
		 * arrow, down arrow key.
		 * 
		 * @param keyEvent -
		 *            contains information about key which is pressed.
		 */
		public void keyPressed(KeyEvent keyEvent) {
			switch (keyEvent.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				keyEvent.consume();
				evalCommand();
				break;
			case KeyEvent.VK_UP:
				keyEvent.consume();
				previousCommand();
				break;
			case KeyEvent.VK_DOWN:
				keyEvent.consume();
				nextCommand();
				break;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
		 */
		public void keyReleased(KeyEvent e) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
		 */
		public void keyTyped(KeyEvent e) {
			// Typing is capped at 100 characters: once the field holds exactly 100, every typed
			// character except backspace is swallowed. Text set via notify or history can still
			// exceed this.
			if((e.getKeyChar()!='\b') && (commandLine.getText().length() == 100)) 
				e.consume();
		}

	}// end of inner class ShellKeyListener

	/**
	 * Method used for observer pattern implementation.
	 * 
	 * @param command
	 *            Command.
	 */
	public void notify(String command) {
		commandLine.setText(command+" ");
	}

	/* 
	 * Key event post processor to react to key press events 
	 */
	public boolean postProcessKeyEvent(KeyEvent e) {
		// Ignore Key Events that have been consumed
		// or originated from within a text component
		if (e.isConsumed() || (e.getComponent() instanceof JTextComponent))
			return true;
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
				evalCommand();
			else if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
			{
				String txt = commandLine.getText();
				if(txt.length()>0)
					commandLine.setText(txt.substring(0, txt.length()-1));
			}
			else {
				// Only printable ASCII ('!' to '~') and whitespace are appended; other keys return
				// false so later processors still see them. The length test is > 100, so one more
				// character can be added here than the field's own keyTyped cap allows.
				if((commandLine.getText().length() > 100) ||
					(!Character.isWhitespace(e.getKeyChar()) && 
					(e.getKeyChar() < '!' || e.getKeyChar() > '~')))
					return false;
				
				commandLine.setText(commandLine.getText()+e.getKeyChar());
				}
			}

		return true;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if(enabled)
		{
			 // Enabling registers this panel globally, so keys pressed anywhere in the application
			 // feed the command line.
			 KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(this);
		}
		else
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(this);
		}
		panel.setEnabled(enabled);
		commandLine.setEditable(enabled);
	}

	/**
	 * Clears screen immediately
	 */
	public void dispose()
	{
		// Disabling first unregisters the global key processor before fields are cleared.
		setEnabled(false);
		
		if(commands_ != null)
			commands_.clear();
		commands_ = null;
		
		if(historyCommands != null)
			historyCommands.clear();
		historyCommands = null;
		

		base_ = null;

		
		if(screen_ != null)
		{
			if(screen_ instanceof BaseScreen)
				((BaseScreen)screen_).dispose();
			else
			screen_.clearScreen();
			
		}
		
		screen_ = null;
		
	}
	
	private final Logger logger = Logger.getLogger(this.getClass().getName());
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		boolean value=false;
		
		  // Property names are compared ignoring case; the new value is read as a boolean string,
		  // so a null value throws.
		  if(evt.getPropertyName().equalsIgnoreCase("reference_vp_selection")){
		    value = Boolean.parseBoolean(evt.getNewValue().toString());  
		    if(value)
		      enableRefVpSelectedActions();
		    else
		      enableRefVpUnSelectedActions();
		  }else if(evt.getPropertyName().equalsIgnoreCase("reference_viewport")){
		    value = Boolean.parseBoolean(evt.getNewValue().toString());  
		     if(value)
		          enableRefVpUnSelectedActions();
		        else
		          enableAllActions();
		  }else if(evt.getPropertyName().equalsIgnoreCase("Cine")){
		        value = Boolean.parseBoolean(evt.getNewValue().toString());  
		     if(value)
		          enableCineActions();
		        else
		          enableAllActions();
      }else if(evt.getPropertyName().equalsIgnoreCase("minmax_property")){
		        value = Boolean.parseBoolean(evt.getNewValue().toString());
		        if(value)
		          enableMinMaxAction();
		        else
		          enableAllActions();
      }
	}
	
	
	  private void enableMinMaxAction()
	  {
	    try{
	      Iterator iterator = actions.entrySet().iterator();

	      //First disable all actions
	      while(iterator.hasNext())
	      {
	        Map.Entry entry = (Map.Entry) iterator.next();
	        Action action = (Action) entry.getValue();
	        action.setEnabled(false);
	      }

	      String actionString = CvPropertiesManager.getProperty("cvf.minMax.actions");
	      if(actionString != null){
	        String[] actionname = actionString.split(",");
	        if(actionname != null && actionname.length>0)
	        {
	          for(int i=0;i<actionname.length;i++)
	          {
	            Action action = (Action)actions.get(actionname[i]);

	            if(action != null)
            {
	              action.setEnabled(true);
	            }
	          }
            }
	        }
	    }
	    catch(Exception ex){
	      //Can't do much
	    }
          }
	  //class for creating the actions
	  class HelperThread extends Thread{
	    @Override
	    public void run()
      {
            // Must run before setEnabled so key input is not processed against an empty command
            // table.
            createAllActions();
            setEnabled(true);
          }
        }
}
