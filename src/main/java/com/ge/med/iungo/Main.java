package com.ge.med.iungo;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The main class that launches the test Driver.
 */
public final class Main
{

    private Main() {}

    /**
     * The main method that opens the main GUI window showing the test Driver, or a version label when the
     * Driver cannot be loaded.
     * 
     * @param argv
     *            The command line arguments for the program.
     */
    public static void main(String[] argv)
    {
        try
        {
            JComponent content = null;
            try
            {
                // The Driver class is looked up by name through the context class loader, so the
                // launcher compiles and runs without it; any failure to find, load, instantiate or
                // cast it falls back to the version label.
                content = (JComponent) Class.forName("com.ge.med.iungo.test.Driver", true, Thread.currentThread().getContextClassLoader())
                        .newInstance();
            }
            catch (Exception ex)
            {
                content = new JLabel("iungo 1.2.23 201808030330 (Oracle Corporation|1.7.0_51|51.0|Linux|3.10.0-327.36.3.el7.x86_64|amd64|batbuild)");
            }
            // The title repeats the build string so the window identifies the build even when the
            // Driver loads.
            final JFrame frame = new JFrame("iungo 1.2.23 201808030330 (Oracle Corporation|1.7.0_51|51.0|Linux|3.10.0-327.36.3.el7.x86_64|amd64|batbuild)");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(content);

            // Display the window.
            frame.pack();
            frame.setVisible(true);
        }
        catch (Throwable t_)
        {
            // Any Throwable while building the window, such as a headless environment, falls back
            // to printing the build string to standard output.
            System.out.println("iungo 1.2.23 201808030330 (Oracle Corporation|1.7.0_51|51.0|Linux|3.10.0-327.36.3.el7.x86_64|amd64|batbuild)");
        }
    }

}; // End of Class Main
