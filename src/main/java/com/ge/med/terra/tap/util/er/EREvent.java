package com.ge.med.terra.tap.util.er;

/**
 * An event sent through the Event Router: the destination it is routed to and its data bytes.
 */
public class EREvent
{
    private final String destination;
    private final byte[] data;

    public EREvent(String destination, byte[] data)
    {
        this.destination = destination;
        // A null payload becomes an empty array. getData returns the held array itself.
        this.data = data == null ? new byte[0] : data;
    }

    public String getDestination()
    {
        return destination;
    }

    public byte[] getData()
    {
        return data;
    }
}
