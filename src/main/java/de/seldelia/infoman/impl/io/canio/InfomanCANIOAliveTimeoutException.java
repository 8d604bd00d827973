/*
 * An IOException subtype whose three constructors hand an optional message and cause straight to
 * IOException, so any IOException handler also catches it.
 */
package de.seldelia.infoman.impl.io.canio;

import java.io.IOException;

public class InfomanCANIOAliveTimeoutException extends IOException
{
    public InfomanCANIOAliveTimeoutException()
    {
        super();
    }

    public InfomanCANIOAliveTimeoutException(String message)
    {
        super(message);
    }

    public InfomanCANIOAliveTimeoutException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
