package com.ge.med.terra.tap.util.er;

import java.lang.reflect.Constructor;
import java.util.logging.Logger;

/**
 * The EventRouter client provides the interface to the Event Router Server. The concrete client and server
 * implementations are created by reflection.
 */
public abstract class EventRouter
{

    /** The logger. */
    private static final Logger logger = Logger.getLogger(EventRouter.class.getName());

    static String client = "com.ge.med.terra.tap.util.er.ErClient";
    static String server = "com.ge.med.terra.tap.util.er.ErServer";

    //The system property Router names the client class to create.
    //If it is not set, an ErClient is created.
    public static EventRouter createClient()
    {
        try
        {
            logger.info("Creating Client");
            // A set Router property replaces the default class name; the named class must extend
            // EventRouter and have a public no-argument constructor, or the call fails.
            String clientName = System.getProperty("Router", client);
            @SuppressWarnings("unchecked")
            Class<EventRouter> clientC = (Class<EventRouter>) Class.forName(clientName);
            EventRouter er = clientC.newInstance();
            logger.info("Client Created");
            return er;
        }
        catch (Exception ex)
        {
            // Any reflection failure, such as an unknown class or a failing constructor, reaches
            // the caller unchecked, so callers never get null back.
            throw new RuntimeException(ex);
        }
    }
    //The system property RouterServer names the server class to create with the given port.
    //If it is not set, an ErServer is created.
    public static void startServer(int serverPort)
    {
        try
        {
            logger.info("Starting Server");
            // The class named by RouterServer must have a public constructor taking a single int,
            // because the lookup below asks for exactly that signature.
            String serverName = System.getProperty("RouterServer", server);
            @SuppressWarnings("unchecked")
            Class<EventRouter> serverC = (Class<EventRouter>) Class.forName(serverName);
            Constructor<EventRouter> serverCons = serverC.getConstructor(new Class[]
                                { int.class });
            // The new server object is not kept, so its constructor itself has to start serving on
            // the port.
            serverCons.newInstance(new Integer(serverPort));
            logger.info("Server Started");
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Constructor for the EventRouter object
     */
    public EventRouter()
    {
    }

    /**
     * This connects a client to the Event router server.
     */
    public abstract void connect(String host, int port);

    public abstract void sendEvent(String destination, String eventName);

    /**
     * This sends an Event out through the Event Router.
     */
    public abstract void sendEvent(String destination, byte[] dataBytes);

    /**
     * This sends an Event out through the Event Router.
     */
    public abstract void sendEvent(EREvent event);

    /**
     * Registers an EREventListener for the specified destination.
     */
    public abstract void addEREventListener(String destination, int sampleInterval, EREventListener erel);

    /**
     * Removes an EREventListener from the specified destination.
     */
    public abstract void removeEREventListener(String destination, EREventListener erel);

    /**
     * The main program for the EventRouter. This is the main entry into the Event Router Server.
     */
    public static void main(String[] args)
    {
        logger.fine("Inside Event router Main");
        // With no argument the server listens on 5123; exactly one argument replaces the port, and
        // any other number of arguments is ignored.
        int port = 5123;
        if (args.length == 1)
        {
            // A non-numeric argument throws NumberFormatException before the server is started.
            port = Integer.parseInt(args[0]);
        }
        startServer(port);
    }

}
