package com.ge.med.cse.cvf.miroi;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

/**
 * Filters key input down to digits, backspace and ALLOWED_CHAR. MAX_DECIMAL and MAX_PRECISION are
 * not read here.
 */
public class XpMiroiKeyListener implements KeyListener {
    	
    	protected char[] 		DEFAULT_CHAR_ARRAY			= {'.'}; 
    	protected int			MAX_DECIMAL					= 3;
    	protected int 			MAX_PRECISION				= 2;
    	protected char[]		ALLOWED_CHAR				= DEFAULT_CHAR_ARRAY;
    	
    	/* (non-Javadoc)
    	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
    	 */
    	public void keyPressed(KeyEvent e) {
    		// All three key callbacks run the same check, but only key-typed events are consumed.
    		// For keyPressed and keyReleased, getKeyChar is usually CHAR_UNDEFINED, so
    		// those events are passed on untouched.
    		processKeyEvent(e);    
    	}

    	/* (non-Javadoc)
    	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
    	 */
    	public void keyReleased(KeyEvent e) {
    		processKeyEvent(e);
    	}

    	/* (non-Javadoc)
    	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
    	 */
    	public void keyTyped(KeyEvent e) {
    		processKeyEvent(e);
    	}
    	/**
    	 * Sets the character array of allowed item, a few is
    	 * {'.','-'}
    	 * @param allowed
    	 */
    	public void setAllowedCharacter(char[] allowed) {
    		// The array is copied, so later changes by the caller have no effect. A null argument
    		// leaves only digits and backspace allowed.
    		synchronized(this) {
    			if(allowed != null)
    			   ALLOWED_CHAR = Arrays.copyOf(allowed,allowed.length);
    			else
    				ALLOWED_CHAR = new char[0];
    	    }
    	}
    	/**
    	 * Processes the key coming in for validation.
    	 * Will consume a key-typed event if it is not a digit, a backspace
    	 * or an allowed character.
    	 */
    	protected synchronized void processKeyEvent(KeyEvent e) {
    		
    		boolean econsume = true;
    		char chr = e.getKeyChar();
    		if(Character.isDigit(chr) || (chr == '\b'))
    			econsume = false;
    		else {
    			econsume = true;
    		}
    		for(int i=0;i<ALLOWED_CHAR.length;i++){
    			if(ALLOWED_CHAR[i] == chr) {
    				econsume = false;
    				break;
    			}
    		}
    		if(econsume && e.getID() == KeyEvent.KEY_TYPED)
    			e.consume();
    			
    	}
}
