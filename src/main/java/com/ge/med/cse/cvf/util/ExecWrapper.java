/*
 * Builds a command line and runs it as a child process wrapped in a ProcessWrapper. With a null
 * java path the command is a JVM call with a classpath and options; with an empty one it is main_
 * plus its parameters. The ProcessWrapper constructor starts the process and feeds its stdout and
 * stderr into BufferedPipes, whose daemon threads drain them into growing in-memory buffers. A
 * waiter thread joins the process and both pump threads, then clears the running state and
 * notifies the exit listener, so waitFor returns only after all output is buffered. Utilities
 * reads the parent environment by running a shell command, and can also copy streams.
 */
package com.ge.med.cse.cvf.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExecWrapper{

	private static final Logger logger_ = Logger.getLogger("com.ge.med.cse.cvf.util");

	public static void main(String[] args){
		logger_.info("PID:" + Utilities.getPid());
		logger_.info("ENV:" + Utilities.getEnv());
		Properties properties = System.getProperties();
		Enumeration e = properties.propertyNames();
		while(e.hasMoreElements()){
			final String t = (String)e.nextElement();
			final String v = properties.getProperty(t);
			logger_.log(Level.FINE, t + "<" + v + ">");
		}

		// executeAndWait returns after both pump threads have finished, so toString on the
		// BufferedPipe returns the command's whole stdout.
		logger_.info(new ExecWrapper("date").executeAndWait().getInputStream().toString());
		logger_.info(new ExecWrapper("ps -ef").executeAndWait().getInputStream().toString());
		final ProcessWrapper pw = new ExecWrapper("ls -ltr").executeAndWait();

		Utilities.redirect(pw.getInputStream(), System.out);

	}

	protected String java_ = null;
	protected String main_ = null;
	protected List classpath_ = null;
	protected List options_ = null;
	protected List parameters_ = null;
	protected Map environment_ = null;

	/**
	 * Passes an empty java path, so the command is just main; the single string is later tokenized
	 * by Runtime.exec(String).
	 */
	public ExecWrapper(String main){
		this(main, (List)null, null);
	}

	public ExecWrapper(String main, String[] parameters, String[] environment){
		this(main, "", null, null, parameters, environment);
	}

	public ExecWrapper(String main, List parameters, Map environment){
		this(main, "", null, null, parameters, environment);
	}

	/**
	 * A non-null classpath string becomes a one-element list. The environment strings are parsed
	 * into a map of name to value.
	 */
	public ExecWrapper(String main, String java, String classpath, String[] options, String[] parameters, String[] environment){
		this(main, java, (classpath!=null?new ArrayList(Arrays.asList(new String[]{classpath})):null),
				(options!=null?new ArrayList(Arrays.asList(options)):null),
				(parameters!=null?new ArrayList(Arrays.asList(parameters)):null),
				ExecWrapper.parseEnvironment(environment));
	}

	public ExecWrapper(String main, String java, List classpath, List options, List parameters, Map environment){
		main_ = main;
		java_ = java;
		classpath_ = classpath;
		options_ = options;
		parameters_ = parameters;
		environment_ = environment;
	}

	/**
	 * Returns null rather than throwing when the process cannot be started; the cause is only
	 * logged.
	 */
	public ProcessWrapper execute(ChangeListener exitListener){
		try
		{
			return new ProcessWrapper(this, exitListener);
		} catch(Throwable t)
		{
			logger_.warning("COULD NOT EXECUTE(" + t + "): " + this);
			t.printStackTrace();
		}
		return null;
	}

	public ProcessWrapper execute(){
		return execute((ChangeListener)null);
	}

	public ProcessWrapper executeAndWait(){
		ProcessWrapper process = execute();
		if(process!=null)
		{
			process.waitFor();
		}
		return process;
	}

	public String getMain(){ return main_; }
	public String getJava(){ return java_; }
	/**
	 * Each collection getter returns a copy or null, so callers cannot change the command of this
	 * wrapper.
	 */
	public List getClasspath(){ return classpath_!=null?new ArrayList(classpath_):null; }
	public List getOptions(){ return options_!=null?new ArrayList(options_):null; }
	public List getParameters(){ return parameters_!=null?new ArrayList(parameters_):null; }
	public Map getEnvironment(){ return environment_!=null?new HashMap(environment_):null; }

	public String toString()
	{
		// Uses only the explicit overrides, not the inherited environment, so the logged text
		// stays short and no child process is spawned just to print.
		final String[] environment = getEnvironmentArray(false);
		final String[] command = this.getCommandArray();

		final StringBuffer buffer = new StringBuffer();
		for(int i=0; environment!=null && i<environment.length; i++)
		{
			buffer.append(" " + environment[i]);
		}
		for(int i=0; i<command.length; i++)
		{
			buffer.append(" " + command[i]);
		}

		// The command always holds at least main_, so the buffer is never empty. substring(1)
		// drops the leading space.
		return buffer.substring(1);
	}

	protected String[] getCommandArray(){
		final List list = new ArrayList();

		// Null means the JVM of the running process under java.home/bin/java. An empty string
		// skips the java part, so the classpath and options are ignored and main_ is run directly.
		String java = java_;
		if(java == null)
		{
			java = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + "java";
		}
		if(java.length() > 0)
		{
			list.add(java);
			List classpath = classpath_;
			if(classpath == null)
			{
				// With no explicit classpath, the child gets this JVM's own java.class.path.
				classpath = new ArrayList(Arrays.asList(new String[]{System.getProperty("java.class.path")}));
			}
			if(classpath.size() > 0)
			{
				list.add("-cp");
				String cp = "";
				for(Iterator i = classpath.iterator(); i.hasNext();)
				{
					cp += "" + i.next() + (i.hasNext()?File.pathSeparator:"");
				}

				// Both ':' and ';' become the platform path separator, and both '/' and '\\'
				// become the file separator. For example, "lib/a.jar:lib/b.jar" turns into
				// "lib\\a.jar;lib\\b.jar" on Windows.
				cp = cp.replace(':', File.pathSeparatorChar);
				cp = cp.replace('/', File.separatorChar);
				cp = cp.replace(';', File.pathSeparatorChar);
				cp = cp.replace('\\', File.separatorChar);

				list.add(cp);
			}
			if(options_ != null)
			{
				list.addAll(options_);
			}
		}
		list.add(main_);
		if(parameters_ != null)
		{
			list.addAll(parameters_);
		}

		return (String[])list.toArray(new String[0]);
	}

	protected String[] getEnvironmentArray(boolean inherit){
		// Null makes Runtime.exec give the child this process's own environment. This early return
		// also stops Utilities.getEnv, whose wrapper has no overrides, from recursing.
		if(environment_==null || environment_.size()==0) return null;

		// Later entries win: the overrides of this wrapper replace inherited variables of the same
		// name.
		final Map environment = inherit?ExecWrapper.merge(Utilities.getEnv(), environment_):environment_;

		final List list = new ArrayList();
		for(Iterator i = environment.keySet().iterator(); i.hasNext();)
		{
			final Object k;
			list.add("" + (k=i.next()) + "=" + environment.get(k));
		}

		return (String[])list.toArray(new String[0]);
	}

	/**
	 * Presents the running child as a Process. isRunning is true until the waiter thread has
	 * finished.
	 */
	public static class ProcessWrapper extends Process
	{
		private ExecWrapper wrapper_ = null;
		private ChangeListener exitListener_ = null;

		private OutputStream outputStream_ = null;
		private InputStream inputStream_ = null;
		private InputStream errorStream_ = null;

		private Thread waiter_ = null;
		private Process process_ = null;
		private boolean stopping_ = false;

		private ProcessWrapper(ExecWrapper wrapper, ChangeListener exitListener) throws IOException
		{
			wrapper_ = wrapper;
			exitListener_ = exitListener;

			final String[] command = wrapper_.getCommandArray();
			// A lone command string goes to exec(String), which splits it on whitespace. So a main
			// such as "ps -ef" with no parameters runs as two tokens.
			process_ = (command.length == 1?Runtime.getRuntime().exec(command[0], wrapper_.getEnvironmentArray(true)):Runtime.getRuntime().exec(command, wrapper_.getEnvironmentArray(true)));

			// Kills the child if the JVM exits while it is still running. destroy does nothing
			// once the waiter has finished.
			Runtime.getRuntime().addShutdownHook(new Thread(){
				public void run(){
					ProcessWrapper.this.destroy();
				}
			});

			outputStream_ = process_.getOutputStream();
			inputStream_ = new BufferedPipe(process_.getInputStream());
			errorStream_ = new BufferedPipe(process_.getErrorStream());

			waiter_ = new Thread(){
				{ setName("ProcessWrapper" + ProcessWrapper.this.hashCode()); }
				public void run(){
					logger_.info("EXECUTING: " + wrapper_);
					try{
						// Joining the pump threads after the process exits makes sure all trailing
						// output is in the buffers before the listener or a waitFor caller reads
						// it.
						process_.waitFor();
						((BufferedPipe)inputStream_).getThread().join();
						((BufferedPipe)errorStream_).getThread().join();
						try
						{
							outputStream_.close();
						} catch(Exception ex)
						{}
					} catch(InterruptedException ie){ ie.printStackTrace(); }
					// Clearing waiter_ is what makes isRunning false and lets waitFor return at
					// once on later calls.
					waiter_ = null;
					stopping_ = false;

					fireChange();
					logger_.info("EXITED(" + process_.exitValue() + "): " + wrapper_);
				}
			};
			waiter_.start();
		}

		public ExecWrapper getExecWrapper(){ return wrapper_; }

		public OutputStream getOutputStream(){ return outputStream_; }
		public InputStream getInputStream(){ return inputStream_; }
		public InputStream getErrorStream(){ return errorStream_; }

		public int exitValue(){ return process_.exitValue(); }
		public int waitFor(){
			// Copied to a local because the waiter thread sets waiter_ to null when it finishes.
			final Thread waiter = waiter_;
			if(waiter == null)
			{
				return this.exitValue();
			}
			try
			{
				waiter.join();
			} catch(InterruptedException ie)
			{
				ie.printStackTrace();
			}
			return this.exitValue();
		}

		public void destroy(){
			if(!isRunning()) return;
			// The listener is told twice. It is told here with isStopping true, and again when the
			// waiter finishes with isStopping false.
			stopping_ = true;
			fireChange();
			process_.destroy();
		}

		public boolean isRunning(){ return waiter_ != null; }
		public boolean isStopping(){ return stopping_; }

		private void fireChange(){
			// Listener exceptions are swallowed so that a bad listener cannot stop the waiter
			// thread's cleanup.
			if(exitListener_ != null)
			{
				try
				{
					exitListener_.stateChanged(new ChangeEvent(this));
				} catch(Exception ex)
				{}
			}
		}
	}

	/**
	 * A pipe whose writer is its own daemon thread copying from the given stream. Because receive
	 * grows the buffer instead of blocking, the child process is never stalled by a full pipe.
	 */
	public static class BufferedPipe extends PipedInputStream
	{
		protected Thread thread_;
		protected Thread getThread(){ return thread_; }

		public BufferedPipe(InputStream input)
		{
			super();
			try
			{
				final PipedOutputStream pipe = new PipedOutputStream();
				connect(pipe);

				thread_ = new Thread()
				{
					public void run()
					{
						try
						{
							for(int c = input.read(); c >= 0; c = input.read())
							{
								// Each byte is written while holding this pipe's monitor, the same
								// lock used by receive and toString, so a toString snapshot never
								// sees a half-updated buffer.
								synchronized(BufferedPipe.this)
								{
									pipe.write(c);
								}
							}
							pipe.close();
							input.close();
						} catch(IOException ioe)
						{
							ioe.printStackTrace();
						}
					}
				};
				thread_.setName("BufferedPipe" + BufferedPipe.this.hashCode());
				thread_.setDaemon(true);
				thread_.start();
			} catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		// Grows the buffer instead of blocking when it is full
		protected synchronized void receive(int b)throws IOException
		{
			super.receive(b);
			// In PipedInputStream, in equal to out after a write means the ring buffer is full.
			// Any other state needs no change.
			if(in != out) return;

			// Unrolls the ring into a larger array. With a 1024-byte buffer and out=300, bytes
			// 300..1023 go to 0..723 and bytes 0..299 go to 724..1023. Then out=0, in=1024 and the
			// length becomes 2048.
			final byte[] newbuffer = new byte[buffer.length + 1024];
			final int l = (buffer.length - out);
			try
			{
				System.arraycopy(buffer, out, newbuffer, 0, l);
				System.arraycopy(buffer, 0, newbuffer, l, out);
			} catch(Exception ex)
			{
				ex.printStackTrace();
			}
			out = 0;
			in = buffer.length;
			buffer = newbuffer;
		}

		//Reads entire output buffer
		public synchronized String toString()
		{
			try
			{
				final byte[] buffer = new byte[this.available()];
				// Reads exactly the bytes available at the start. The loop is needed because a
				// single read may return fewer bytes than asked.
				for(int i = 0; i < buffer.length; i += this.read(buffer, i, buffer.length - i));
				return new String(buffer);
			} catch(IOException ioe)
			{
				return ioe.toString();
			}
		}
	}

	/**
	 * Returns one of the inputs unchanged when the other is null. Otherwise it builds a new map in
	 * which entries from second replace those in first.
	 */
	private static Map merge(Map first, Map second){
		if(first == null) return second;
		if(second == null) return first;

		final Map merged = new HashMap(first);
		merged.putAll(second);

		return merged;
	}

	private static Map parseEnvironment(String[] env){
		if(env == null) return null;

		final Map map = new HashMap();
		for(int i = 0; i < env.length; i++)
		{
			try
			{
				// Splits at the first '=', so "A=b=c" gives key "A" and value "b=c". An entry with
				// no '=' makes substring(0, -1) throw, and that entry is logged and skipped.
				map.put(
						env[i].substring(0, env[i].indexOf("=")),
						env[i].substring(env[i].indexOf("=") + 1)
				);
			} catch(Exception ex)
			{
				logger_.warning("Could not parse environment <" + env[i] + ">:" + ex);
			}
		}

		return map;
	}

	public static final class Utilities
	{
		private Utilities(){}

		public static Map getEnv(){
			try
			{
				final Map env = new HashMap();
				final BufferedReader out = new BufferedReader(
						new InputStreamReader(
								new ExecWrapper((System.getProperty("os.name")).toLowerCase().
										startsWith("windows") ? "cmd /c set" : "env").execute().getInputStream()));
				for(String line = out.readLine(); line != null; line = out.readLine())
				{
					// This loop runs at most once. It runs only when '=' appears after position 0,
					// so lines with no '=' or starting with '=' are ignored.
					for(int eq = line.indexOf("="); eq > 0; eq = 0)
					{
						env.put(line.substring(0, eq), line.substring(eq + 1));
					}
				}
				try
				{
					out.close();
				} catch(Exception ex)
				{}
				logger_.finer("ENVIRONMENT:" + env);
				return env;
			} catch(Exception ex)
			{
				logger_.warning("Could not get parent environment:" + ex);
			}

			return null;
		}

		public static int getPid(){
			// /proc/self resolves to /proc/<pid>, so the directory name is the pid. The result is
			// -1 where that path does not exist or is not numeric.
			try{ return Integer.parseInt((new File("/proc/self")).getCanonicalFile().getName()); }catch(Exception ex){ return -1; }
		}

		public static void redirect(final InputStream in, final OutputStream out){
			redirect(in, out, 4096);
		}

		public static void redirect(final InputStream in, final OutputStream out, final int bufferSize){
			Thread thread = new Thread(){
				public void run(){
					byte[] buffer = new byte[bufferSize];
					try
					{
						// Copies until end of stream. A null out still drains the input and
						// discards it.
						for(int n = in.read(buffer); n > 0; n = in.read(buffer))
						{
							if(out != null)
							{
								out.write(buffer, 0, n);
							}
						}
					} catch(Exception ex)
					{
						final PrintStream ps = new PrintStream(out);
						ps.println("could not redirect output:" + ex);
						ex.printStackTrace(ps);
					}
				}
			};
			thread.setName("Redirect" + in.hashCode());
			thread.setDaemon(true);
			thread.start();
		}
	}
}
