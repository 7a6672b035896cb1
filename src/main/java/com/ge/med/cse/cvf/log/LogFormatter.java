/*
 * Turns each java.util.logging record into one text line: level, process id, timestamp, then the
 * source class (or the logger name when no class is set), the method, the formatted message, and
 * any stack traces. The process id is looked up once, when the formatter is built, and reused for
 * every record. Line breaks inside messages and traces are escaped, so the only real newline is
 * the one that ends the record. toLoggableString is a separate static helper that shortens arrays
 * for log text.
 */
package com.ge.med.cse.cvf.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	private final String pid;
	private final String newline_regex = "[\n]";
	private final Date dat;

	public LogFormatter() {
		super();
		// Computed once here; it stays -1 when the runtime name cannot be parsed.
		pid = "" + getPid();
		dat = new Date();
	}

	@Override
	public synchronized String format(LogRecord record) {
		StringBuffer result = new StringBuffer();
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS", Locale.US);

		result.append(record.getLevel().getName());
		result.append(":");
		result.append(pid);
		result.append(":");
		result.append(sdf.format(new Date(record.getMillis())));
		result.append(" ");

		// The separator shows which name follows: ":" before a source class, ";" before a logger
		// name. Because the timestamp is already followed by a space, a class reads as "
		// :com.x.Foo".
		if (record.getSourceClassName() != null) {
			result.append(":");
			result.append(record.getSourceClassName());
		} else {
			result.append(";");
			result.append(record.getLoggerName());
		}

		if (record.getSourceMethodName() != null) {
			result.append(";");
			result.append(record.getSourceMethodName());
		}

		String message = formatMessage(record);

		// newlines are written as a literal "\n" so each record stays on one line
		result.append(";");
		result.append(message.replaceAll(newline_regex, "\\\\n"));

		Object[] params = record.getParameters();
		// Only Throwable parameters are written here, each as " trace: " plus its stack trace.
		// Other parameters appear only where formatMessage substitutes them into the message.
		for (int i = 0; params != null && i < params.length; i++) {
			if (params[i] instanceof Throwable) {
				result.append(" trace: ");
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					((Throwable) params[i]).printStackTrace(pw);
					pw.close();
					// The replacement string "\\\\n" holds two backslashes, which replaceAll emits
					// as one backslash and an "n". A multi-line trace therefore stays on this one
					// line.
					result.append(sw.toString().replaceAll(newline_regex, "\\\\n"));
				} catch (Exception ex) {
					result.append("<error: " + ex.getMessage() + ">");
				}
			}
		}

		if (record.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				result.append(" trace: ");
				result.append(sw.toString().replaceAll(newline_regex, "\\\\n"));
			} catch (Exception ex) {
			}
		}
		// This is the only real line break in the output, so each record ends up as exactly one
		// line.
		result.append('\n');
		return result.toString();
	}

	/**
	 * Convert an array to a loggable string. We only print up to 3 member objects of the array to reduce the log size.
	 * 
	 * @param array to log
	 */
	public static String toLoggableString(Object[] array) {
		if (array == null) {
			return "<null>";
		}
		if (array.length == 0) {
			return "{}";
		}
		StringBuffer buf = new StringBuffer("{");
		int len = array.length;
		// At most three elements are printed at each nesting level. Five elements give "{a, b, c,
		// ...}", with a ", " after every element. Nested Object[] elements are shortened the same
		// way by recursion.
		if (len > 3) {
			len = 3;
		}
		for (int i = 0; i < len; i++) {
			Object arg = array[i];
			if (arg instanceof Object[]) {
				buf.append(toLoggableString((Object[]) array[i]));
			} else {
				buf.append(array[i] == null ? "<null>" : array[i].toString());
			}
			buf.append(", ");
		}
		if (len < array.length) {
			buf.append("...");
		}
		buf.append('}');
		return buf.toString();
	}

	private static int getPid() {
		try {
			// Takes the text before "@" in the runtime name; any failure falls back to -1 below.
			return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		} catch (Exception ex) {
		}

		return -1;
	}
}
