/*
 * Carries objects from a writer thread to a reader thread through a fixed ring buffer, guarded by
 * this object's monitor. The paired writer pushes objects through receive and signals the end with
 * receivedLast, while the reader pulls them with read or polls with ready. Each side records its
 * thread so the other can detect that it has died. Blocked callers re-check every second through
 * timed waits rather than relying only on notification. close and the writer's end signal both
 * mark the pipe closed.
 */
package edu.umd.lims.util;

public
class PipedObjectReader
{
    /**
     * Capacity of the ring buffer, in objects.
     */
    static final int PIPE_SIZE = 1024;

    boolean closedByWriter;
    boolean closedByReader;

    boolean connected;
    Thread  readSide;
    Thread  writeSide;

    Object[] buffer;
    /**
     * Write index, or -1 when the buffer is empty; when it is 0 or more and equal to out, the
     * buffer is full.
     */
    int      in;
    int      out;

    public
    void connect(PipedObjectWriter src) throws PipeException 
    {
        src.connect(this);
    }

    synchronized 
    void receive(Object obj) throws PipeException 
    {
        if (!connected)
            throw new PipeException("Pipe not connected");
        if (closedByWriter || closedByReader)
            throw new PipeException("Pipe closed");
        if ((readSide != null) && (!readSide.isAlive())) 
            throw new PipeException("Read end dead");
        
        writeSide = Thread.currentThread();
        
        // The buffer is full, so wake the reader and wait up to one second before checking again.
        while (in == out)
        {
            if ((readSide != null) && (!readSide.isAlive()) )
                throw new PipeException("Pipe broken");

            this.notifyAll(); 
            
            try 
            {
                wait(1000);
            } 
            catch (InterruptedException ex)
            {
                throw new PipeException("Interrupted pipe");
            }
        }
        // The buffer is empty, so both indices restart at slot 0; for example, the first object
        // goes to slot 0 and in becomes 1.
        if (in < 0) 
        {
            in = 0;
            out = 0;
        }
        buffer[in++] = obj;
        if (in >= buffer.length)  
            in = 0;
    }

    synchronized 
    void receivedLast() 
    { 
        closedByWriter = true; 
        this.notifyAll(); 
    }

    public synchronized 
    Object read() throws PipeException 
    { 
        if (!connected) 
            throw new PipeException("Pipe not connected");
        if (closedByReader) 
            throw new PipeException("Pipe closed");
        if ((writeSide != null) && (!writeSide.isAlive()) && (!closedByWriter) && (in < 0)) 
            throw new PipeException("Write end dead");

        readSide = Thread.currentThread();
        // Lets the reader wait two more rounds after seeing a dead writer, throwing on the third:
        // trials goes 2 to 1, then 0, then -1.
        int trials = 2;
        
        while (in < 0)
        {
          // An empty buffer after the writer's end signal yields null as end of stream.
          if (closedByWriter) 
              return null;

          if (writeSide != null)
          {
              if (!writeSide.isAlive() && (--trials < 0))
                  throw new PipeException("Pipe broken");
          }

          this.notifyAll(); // may be sleepers in a send
          
          try 
          { 
              wait(1000); 
          } 
          catch (InterruptedException ex) 
          { 
              throw new PipeException("Interrupted pipe"); 
          }
        } 
        Object obj = buffer[out++];
        if (out >= buffer.length) 
            out = 0;
        // Reading caught up with writing: after one object, out moves 0 to 1 and equals in, so in
        // becomes -1.
        if (in == out) 
            in = -1;
        return obj;
    }

    public synchronized 
    boolean ready() throws PipeException
    {
        if (!connected) 
            throw new PipeException("Pipe not connected");
        
        if (closedByReader) 
            throw new PipeException("Pipe closed");

        if ((writeSide != null) && (!writeSide.isAlive()) && (!closedByWriter) && (in < 0)) 
            throw new PipeException("Write end dead");
        
        if (in < 0) 
            return false;
        else 
            return true;
    }
    
    public synchronized 
    void close() throws PipeException 
    { 
        in = -1; 
        // Setting in to -1 drops any unread objects, and the closed flag makes later read, ready
        // and receive calls throw.
        closedByReader = true; 
    }

    private final
    void initialize()
    {
        closedByWriter = false;
        closedByReader = false;
        
        connected = false;
        buffer    = new Object[PIPE_SIZE];
        in        = -1;
        out       = 0;    
    }
    
    public 
    PipedObjectReader(PipedObjectWriter src) throws PipeException
    {
        initialize();
        // Builds the empty buffer first, then has the writer link itself to this reader.
        connect(src);
    }

    public 
    PipedObjectReader()
    {
        initialize();
    }
}
