package com.ge.med.terra.tap.util.er;

/**
 * Receives the events routed to the destination it was registered for.
 */
public interface EREventListener
{
    /**
     * Runs on the reader thread; a RuntimeException thrown here is only logged.
     */
    void handleEREvent(EREvent event);
}
