/*
 * Exchanges events with an event server over one socket, writing command frames from the caller's
 * thread and reading routed events on a daemon thread. Listeners are grouped per destination. The
 * first one added sends REGISTER, removing the last sends UNREGISTER, and connect re-sends
 * REGISTER for destinations added before it. Each incoming event goes through deliver to its
 * destination's registrations, any of which may drop it under its sample interval. connect and
 * write share the instance lock, so frames never interleave.
 */
package com.ge.med.terra.tap.util.er;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The Event Router client: connects to an ErServer, sends events to named destinations and hands
 * the events routed to its registered destinations to their listeners. A listener registered with
 * a sample interval of n milliseconds gets at most one event every n milliseconds; the events in
 * between are dropped.
 */
public class ErClient extends EventRouter
{
    private static final Logger logger = Logger.getLogger(ErClient.class.getName());

    private Socket socket;
    private DataOutputStream out;
    /**
     * Maps each destination to its registrations. connect re-registers this key set, and a key is
     * removed once its last listener goes.
     */
    private final Map<String, List<Registration>> listeners = new ConcurrentHashMap<>();

    private static class Registration
    {
        final EREventListener listener;
        final int sampleInterval;
        /**
         * MIN_VALUE marks that nothing has been delivered yet, so the first event always passes
         * whatever the interval.
         */
        long lastDelivery = Long.MIN_VALUE;

        Registration(EREventListener listener, int sampleInterval)
        {
            this.listener = listener;
            this.sampleInterval = sampleInterval;
        }

        /**
         * With an interval of 100 and a delivery at 1000, an event at 1050 is dropped (50 < 100)
         * and one at 1100 is delivered and becomes the new mark. Dropped events never move the
         * mark, and an interval of 0 or less passes every event.
         */
        boolean due(long now)
        {
            if (sampleInterval > 0 && lastDelivery != Long.MIN_VALUE && now - lastDelivery < sampleInterval)
            {
                return false;
            }
            lastDelivery = now;
            return true;
        }
    }

    public ErClient()
    {
    }

    public synchronized void connect(String host, int port)
    {
        try
        {
            socket = new Socket(host, port);
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Cannot connect to the Event Router at " + host + ":" + port + ": "
                + ex.getMessage(), ex);
        }
        // write skipped the REGISTER for destinations added while out was null, so they are
        // announced to the server here.
        for (String destination : listeners.keySet())
        {
            write(ErServer.REGISTER, destination, null);
        }
        Thread reader = new Thread(this::readEvents, "ErClient-reader");
        // Daemon, so the blocking reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void readEvents()
    {
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true)
            {
                // The frame layout mirrors write: a command byte (ignored here), the destination
                // in modified UTF-8, an int length and that many data bytes.
                in.readByte();
                String destination = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                deliver(new EREvent(destination, data), System.currentTimeMillis());
            }
        }
        catch (IOException ex)
        {
            // Any read error, including end of stream when the server closes, ends the loop and
            // the thread.
            logger.fine("Event Router connection closed: " + ex);
        }
    }

    void deliver(EREvent event, long now)
    {
        List<Registration> regs = listeners.get(event.getDestination());
        if (regs == null)
        {
            return;
        }
        // CopyOnWriteArrayList iterates over a snapshot, so listeners can be added or removed
        // while an event is being delivered.
        for (Registration r : regs)
        {
            if (r.due(now))
            {
                try
                {
                    r.listener.handleEREvent(event);
                }
                catch (RuntimeException ex)
                {
                    // Catching here keeps one failing listener from skipping the rest or ending
                    // the reader thread.
                    logger.warning("Event listener for " + event.getDestination() + " failed: " + ex);
                }
            }
        }
    }

    private synchronized void write(int command, String destination, byte[] data)
    {
        // Before connect, events fail with an exception, but REGISTER and UNREGISTER are dropped
        // quietly, since connect later sends the current registrations.
        if (out == null)
        {
            if (command == ErServer.EVENT)
            {
                throw new IllegalStateException("Not connected to the Event Router");
            }
            return;
        }
        try
        {
            out.writeByte(command);
            out.writeUTF(destination);
            // Only EVENT frames carry data. sendEvent substitutes an empty array for null, so
            // every event has a length field.
            if (data != null)
            {
                out.writeInt(data.length);
                out.write(data);
            }
            out.flush();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Event Router connection failed: " + ex.getMessage(), ex);
        }
    }

    public void sendEvent(String destination, String eventName)
    {
        sendEvent(destination, eventName.getBytes(StandardCharsets.UTF_8));
    }

    public void sendEvent(String destination, byte[] dataBytes)
    {
        write(ErServer.EVENT, destination, dataBytes != null ? dataBytes : new byte[0]);
    }

    public void sendEvent(EREvent event)
    {
        sendEvent(event.getDestination(), event.getData());
    }

    public void addEREventListener(String destination, int sampleInterval, EREventListener erel)
    {
        List<Registration> regs = listeners.computeIfAbsent(destination, d -> new CopyOnWriteArrayList<>());
        // Only the first listener of a destination sends REGISTER; later ones share it.
        boolean first = regs.isEmpty();
        regs.add(new Registration(erel, sampleInterval));
        if (first)
        {
            write(ErServer.REGISTER, destination, null);
        }
    }

    public void removeEREventListener(String destination, EREventListener erel)
    {
        List<Registration> regs = listeners.get(destination);
        if (regs == null)
        {
            return;
        }
        // Compares by identity and removes every registration of that listener for this
        // destination.
        regs.removeIf(r -> r.listener == erel);
        if (regs.isEmpty())
        {
            listeners.remove(destination);
            write(ErServer.UNREGISTER, destination, null);
        }
    }
}
