package edu.umd.lims.util;

/**
 * The writing end of an object pipe; objects written here are read from the connected
 * PipedObjectReader.
 */
public class PipedObjectWriter {

  private PipedObjectReader sink;

  public PipedObjectWriter() {
  }

  public synchronized void connect(PipedObjectReader snk) throws PipeException {
    if (snk == null)
      throw new PipeException("Null reader");
    if (sink != null || snk.connected)
      throw new PipeException("Already connected");
    sink = snk;
    snk.in = -1;
    snk.out = 0;
    snk.connected = true;
  }

  public void write(Object o) throws PipeException {
    if (sink == null)
      throw new PipeException("Pipe not connected");
    sink.receive(o);
  }

  /** Marks the end of the stream: the reader gets null once the pipe is empty. */
  public void close() throws PipeException {
    if (sink != null)
      sink.receivedLast();
  }
}
