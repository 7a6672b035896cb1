package com.ge.med.terra.tap.util.log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Transaction identifiers for log lines: newTid pushes a new identifier on the calling thread's
 * stack and returns it, popTID removes the newest one.
 */
public final class Tid {
  /**
   * One counter for all threads, so numbers never repeat in the JVM. Example: "tid-1" and then a
   * nested call gives "tid-1/2", even if other threads took numbers in between.
   */
  private static final AtomicLong NEXT = new AtomicLong();
  /**
   * Every thread starts with an empty stack of its own.
   */
  private static final ThreadLocal<Deque<String>> STACK = new ThreadLocal<Deque<String>>() {
    protected Deque<String> initialValue() {
      return new ArrayDeque<String>();
    }
  };

  private Tid() {
  }

  /** A new identifier "tid-N" (nested ones "tid-N/M"), pushed for the calling thread. */
  public static String newTid() {
    Deque<String> s = STACK.get();
    String id = (s.isEmpty() ? "tid-" : s.peek() + "/") + NEXT.incrementAndGet();
    s.push(id);
    return id;
  }

  /** Removes and returns the newest identifier of the calling thread, or null. */
  public static String popTID() {
    Deque<String> s = STACK.get();
    // A pop with no matching newTid returns null and does not throw.
    return s.isEmpty() ? null : s.pop();
  }
}
