/*
 * Checked exception raised by the object pipe classes for pipe failures.
 */
package edu.umd.lims.util;

public 
class PipeException extends Exception
{
    // Constructor
    public PipeException(String message) 
    { 
        super(message);
    }
}
