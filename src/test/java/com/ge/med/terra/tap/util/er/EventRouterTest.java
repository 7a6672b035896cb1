/*
 * Exercises the event router end to end over loopback sockets. A server is started on a free port,
 * two clients connect to it, one client registers listeners by destination name, and the other
 * sends events. The tests check that events reach only the matching destination, in send order,
 * and that removing a listener stops delivery. Other tests cover null data, a listener that
 * throws, a connect with nothing listening, and sampling intervals driven by explicit timestamps
 * through ErClient.deliver. Delivery is asynchronous, so the tests rely on short sleeps and on a
 * polling wait capped at five seconds.
 */
package com.ge.med.terra.tap.util.er;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventRouterTest
{
    /**
     * Binding port 0 lets the operating system pick an unused port. try-with-resources closes the
     * socket before the number is returned, so a server can bind that port next.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 10 ms until the list holds at least size entries or five seconds pass. On
     * timeout it returns silently, so the assertion that follows reports the failure together with
     * the list's actual contents.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException
    {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (list.size() < size && System.nanoTime() < end)
        {
            Thread.sleep(10);
        }
    }

    @Test
    public void routesEventsBetweenTwoClientsOfTheServerStartedByMain() throws Exception
    {
        int port = freePort();
        // The test expects main, given a port argument, to start a server that keeps that port;
        // the second startServer call below relies on this.
        EventRouter.main(new String[] { String.valueOf(port) });

        EventRouter receiver = EventRouter.createClient();
        EventRouter sender = EventRouter.createClient();
        receiver.connect("localhost", port);
        sender.connect("localhost", port);

        List<String> got = new CopyOnWriteArrayList<>();
        // Recording "destination:payload" lets one equality check confirm both where an event was
        // routed and that its bytes decode as UTF-8.
        EREventListener listener = e -> got.add(e.getDestination() + ":" + new String(e.getData(), StandardCharsets.UTF_8));
        receiver.addEREventListener("viewer", 0, listener);
        // A listener on another destination on the same client: any leak in routing would put
        // "wrong destination" into got and break the equality check below.
        receiver.addEREventListener("other", 0, e -> got.add("wrong destination"));
        Thread.sleep(200); // let the server take the registrations

        // The String overload and the EREvent overload are both used. Because List.of is compared
        // for equality, the events must arrive in the order they were sent.
        sender.sendEvent("viewer", "load");
        sender.sendEvent(new EREvent("viewer", "page".getBytes("UTF-8")));
        waitFor(got, 2);
        assertEquals(List.of("viewer:load", "viewer:page"), got);

        receiver.removeEREventListener("viewer", listener);
        Thread.sleep(200);
        // An event that never arrives cannot be polled for, so a fixed 300 ms pause comes before
        // the size check. If "ignored" were delivered, the size would be 3.
        sender.sendEvent("viewer", "ignored");
        Thread.sleep(300);
        assertEquals(2, got.size());

        // a second server on the same port fails with its message
        try
        {
            EventRouter.startServer(port);
            fail("second server started");
        }
        catch (RuntimeException expected)
        {
            // The test expects the bind failure two causes deep. String.valueOf turns a null
            // message into "null", so contains fails the assertion instead of throwing a
            // NullPointerException.
            assertTrue(String.valueOf(expected.getCause().getCause().getMessage()).contains("port " + port));
        }
    }

    /** Sends, through a new server, events to a receiver whose listener is given. */
    private static EventRouter sendTo(EREventListener listener) throws Exception
    {
        int port = freePort();
        // Starts the server directly rather than through main. The receiver listens only on
        // "viewer", and only the sender is returned to the caller.
        new ErServer(port);
        EventRouter receiver = EventRouter.createClient();
        EventRouter sender = EventRouter.createClient();
        receiver.connect("localhost", port);
        sender.connect("localhost", port);
        receiver.addEREventListener("viewer", 0, listener);
        Thread.sleep(200); // let the server take the registration
        return sender;
    }

    @Test
    public void eventWithNullDataArrivesEmptyAndTheNextOneStillArrives() throws Exception
    {
        List<String> got = new CopyOnWriteArrayList<>();
        EventRouter sender = sendTo(e -> got.add(new String(e.getData(), StandardCharsets.UTF_8)));
        // The cast picks the byte[] overload. Null data is expected to arrive as an empty array,
        // which decodes to "". The "load" event after it shows that the connection still delivers.
        sender.sendEvent("viewer", (byte[]) null);
        sender.sendEvent("viewer", "load");
        waitFor(got, 2);
        assertEquals(List.of("", "load"), got);
    }

    @Test
    public void listenerThatThrowsDoesNotStopLaterEvents() throws Exception
    {
        List<String> got = new CopyOnWriteArrayList<>();
        EventRouter sender = sendTo(e -> {
            got.add(new String(e.getData(), StandardCharsets.UTF_8));
            // got.add runs before the throw, so "load" is recorded even though the first call
            // fails. The second event must still arrive for the list to equal both payloads.
            if (got.size() == 1)
            {
                throw new IllegalStateException("listener failed");
            }
        });
        sender.sendEvent("viewer", "load");
        sender.sendEvent("viewer", "page");
        waitFor(got, 2);
        assertEquals(List.of("load", "page"), got);
    }

    @Test
    public void connectingWhereNothingListensFailsWithItsMessage() throws Exception
    {
        int port = freePort();
        try
        {
            // The port came from freePort and no server was started on it, so connect is expected
            // to fail. Its message must name the target as host:port.
            EventRouter.createClient().connect("localhost", port);
            fail("connected to nothing");
        }
        catch (RuntimeException expected)
        {
            assertTrue(expected.getMessage().contains("localhost:" + port));
        }
    }

    @Test
    public void sampleIntervalDropsEventsThatComeTooSoon()
    {
        ErClient client = new ErClient();
        List<String> every = new CopyOnWriteArrayList<>();
        List<String> sampled = new CopyOnWriteArrayList<>();
        client.addEREventListener("d", 0, e -> every.add(new String(e.getData(), StandardCharsets.UTF_8)));
        client.addEREventListener("d", 100, e -> sampled.add(new String(e.getData(), StandardCharsets.UTF_8)));
        // Trace for the 100 ms listener: e0 at 1000 passes; e1 at 1050 and e2 at 1099 are 50 and
        // 99 ms after it and are dropped; e3 at 1100 is exactly 100 ms later and passes; e4 at
        // 1150 is dropped; e5 at 1250 passes. Gaps are measured from the last event that passed,
        // and a gap equal to the interval passes. The listener with interval 0 gets all six.
        long[] times = { 1000, 1050, 1099, 1100, 1150, 1250 };
        for (int i = 0; i < times.length; i++)
        {
            client.deliver(new EREvent("d", ("e" + i).getBytes()), times[i]);
        }
        // No listener is registered for "x", so this event must reach neither list.
        client.deliver(new EREvent("x", "none".getBytes()), 2000);
        assertEquals(6, every.size());
        assertEquals(List.of("e0", "e3", "e5"), sampled);
    }
}
