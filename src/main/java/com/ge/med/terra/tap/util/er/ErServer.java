/*
 * Runs a TCP event router: the constructor binds a server socket and starts a thread that accepts
 * clients, and each client gets a Connection read on its own daemon thread. A client frame is a
 * command byte and a UTF destination, and an event frame adds a length-prefixed payload.
 * Registrations fill routes, which maps each destination to a concurrent set of connections. route
 * writes each payload, framed the same way, to every connection registered for its destination.
 * Closing a connection removes it from connections and from every route set; local sendEvent calls
 * go straight to route, and the client-only methods throw.
 */
package com.ge.med.terra.tap.util.er;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The Event Router server. Its constructor serves on the given port: each connected client may
 * register for destinations, and every event sent to a destination is passed on to the clients
 * registered for it.
 */
public class ErServer extends EventRouter
{
    private static final Logger logger = Logger.getLogger(ErServer.class.getName());

    /**
     * The command codes are char values below 128, so they compare equal to the signed value
     * readByte returns.
     */
    static final int REGISTER = 'R';
    static final int UNREGISTER = 'U';
    static final int EVENT = 'E';

    private final ServerSocket serverSocket;
    /**
     * The sets are concurrent so that reader threads can register or unregister while route
     * iterates the same set.
     */
    private final Map<String, Set<Connection>> routes = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    public ErServer(int port) throws IOException
    {
        try
        {
            serverSocket = new ServerSocket(port);
        }
        catch (IOException ex)
        {
            throw new IOException("Event Router cannot serve on port " + port + ": " + ex.getMessage(), ex);
        }
        Thread acceptor = new Thread(this::acceptClients, "ErServer-" + port);
        acceptor.start();
        // Logs getLocalPort rather than port, because port 0 binds a port the system picks.
        logger.info("Event Router serving on port " + serverSocket.getLocalPort());
    }

    private void acceptClients()
    {
        // Once the server socket is closed, accept throws, and the isClosed check below keeps that
        // from being logged as a failure.
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket socket = serverSocket.accept();
                Connection c = new Connection(socket);
                connections.add(c);
                Thread t = new Thread(c, "ErServer-client");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException ex)
            {
                if (!serverSocket.isClosed())
                {
                    logger.warning("Accept failed: " + ex);
                }
            }
        }
    }

    void route(String destination, byte[] data)
    {
        // An event for a destination nobody registered is dropped; a set emptied by unregistering
        // stays in the map and yields no sends.
        Set<Connection> targets = routes.get(destination);
        if (targets == null)
        {
            return;
        }
        for (Connection c : targets)
        {
            c.send(destination, data);
        }
    }

    private class Connection implements Runnable
    {
        private final Socket socket;
        private final DataOutputStream out;

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public void run()
        {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream())))
            {
                while (true)
                {
                    // At the end of the stream, readByte or readUTF throws EOFException, which
                    // ends the loop and closes the connection; a command byte matching none of the
                    // three is ignored after its destination is read.
                    int command = in.readByte();
                    String destination = in.readUTF();
                    if (command == REGISTER)
                    {
                        routes.computeIfAbsent(destination, d -> ConcurrentHashMap.newKeySet()).add(this);
                    }
                    else if (command == UNREGISTER)
                    {
                        Set<Connection> set = routes.get(destination);
                        if (set != null)
                        {
                            set.remove(this);
                        }
                    }
                    else if (command == EVENT)
                    {
                        int length = in.readInt();
                        byte[] data = in.readNBytes(length);
                        // readNBytes returns fewer bytes when the stream ends early, so a
                        // truncated payload is treated as a lost client instead of being routed.
                        if (data.length < length)
                        {
                            throw new EOFException();
                        }
                        route(destination, data);
                    }
                }
            }
            catch (IOException ex)
            {
                logger.fine("Client gone: " + ex);
            }
            finally
            {
                close();
            }
        }

        /**
         * Synchronized because several reader threads may route to this client at once, and their
         * frames must not interleave in out.
         */
        synchronized void send(String destination, byte[] data)
        {
            try
            {
                out.writeByte(EVENT);
                out.writeUTF(destination);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
            catch (IOException ex)
            {
                // A failed write drops the client from every route, so later events skip it.
                close();
            }
        }

        /**
         * May run twice, once from a failed send and once from the reader's finally block; each
         * step does no harm when repeated.
         */
        void close()
        {
            connections.remove(this);
            for (Set<Connection> set : routes.values())
            {
                set.remove(this);
            }
            try
            {
                socket.close();
            }
            catch (IOException ex)
            {
                logger.fine(ex.toString());
            }
        }
    }

    // A server routes events between its clients; it is not a client itself.

    public void connect(String host, int port)
    {
        throw new UnsupportedOperationException("ErServer is not a client");
    }

    public void sendEvent(String destination, String eventName)
    {
        // The event name travels as its UTF-8 bytes.
        route(destination, eventName.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public void sendEvent(String destination, byte[] dataBytes)
    {
        // A null payload is sent as zero bytes, because send writes data.length.
        route(destination, dataBytes != null ? dataBytes : new byte[0]);
    }

    public void sendEvent(EREvent event)
    {
        route(event.getDestination(), event.getData());
    }

    public void addEREventListener(String destination, int sampleInterval, EREventListener erel)
    {
        throw new UnsupportedOperationException("ErServer is not a client");
    }

    public void removeEREventListener(String destination, EREventListener erel)
    {
        throw new UnsupportedOperationException("ErServer is not a client");
    }
}
