/*
 * Accepts an insertion only when every character is a digit; otherwise the whole string is dropped
 * without error, so pasting 12a3 inserts nothing.
 */
package com.ge.med.cse.cvf.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field document that takes digits only.
 */
public class NumericDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return;
			}
		}
		super.insertString(offs, str, a);
	}
}
