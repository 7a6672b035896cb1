/*
 * Runs as a Java agent: the JVM calls premain before main, which opens LoadedResources.txt in the
 * user's home directory, registers a shutdown hook and starts ResourceFileSniffer. At exit the
 * hook takes every loaded class from the stored Instrumentation handle and writes the names that
 * pass isValidClass, one per line, through the shared static writer. It then closes the writer and
 * calls AntFileSetCreator. The hook is registered only after the writer opens, so a failed open
 * registers no hook.
 */
package com.ge.med.cse.apps.cdviewer.tools.shrinker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.instrument.Instrumentation;

public class ClassLoaderInstrument {

    private static Instrumentation delegate = null;
    private static String agentArgs = null;
    private static BufferedWriter writer = null;

    public static final File toDumpInfo = new File(System.getProperty("user.home")+File.separatorChar+"LoadedResources.txt");

    /**
     * The instrumentation handle is kept in a static because generateInfoFile runs later, inside
     * the shutdown hook.
     */
    public static void premain(String args, Instrumentation inst) {
        delegate = inst;
        agentArgs = args;

        FileWriter fw = null;
        try {
            fw = new FileWriter(toDumpInfo);
            writer = new BufferedWriter(fw);
            // the writer stays open until shutdown, where the loaded classes are written out
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    generateInfoFile();
                    try {
                        writer.close();
                        AntFileSetCreator.createAntFileSet();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }  catch (Exception e) {
            e.printStackTrace();
            try {
                if(fw != null) {
                    fw.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        ResourceFileSniffer.startSniff();
    }

    protected static void generateInfoFile() {
        try {
            // The list is taken at exit, so it covers classes loaded at any point during the run.
            Class[] loadedClasses = delegate.getAllLoadedClasses();

            for (int i = 0; i < loadedClasses.length; i++) {
                if(isValidClass(loadedClasses[i].getName())){
                    writeLine(loadedClasses[i].getName().trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void writeLine(String strToWrite) {
        try {
            writer.write(strToWrite);
            writer.newLine();
            // Flushing after each line keeps names already written on disk even if a later write
            // fails.
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static boolean isValidClass(String clsName){
        //skip java,sun in-build classes
        //skip the classes which has names like this: java.io.ObjectOutputStream;
        //skip the classes which has names like this: [Ljava.lang.Object;
        return(!clsName.startsWith("java") && !clsName.startsWith("sun") && !clsName.endsWith(";") && !clsName.startsWith("["));
    }
}
