/*
 * IOException subtype for field intensity failures. Its third constructor appends a +CSQ reading
 * to the message, so this error can be caught wherever IOExceptions are handled.
 */
package de.seldelia.infoman.io.linux.comm.gprs;

import java.io.IOException;

//**********************************************************************************************************************
public class FieldItensityException extends IOException {

    public FieldItensityException() {
        super();
    }
    
    
//**********************************************************************************************************************
//**********************************************************************************************************************
    public FieldItensityException(final String msg) {
        super(msg);
    }
    
    
//**********************************************************************************************************************
//**********************************************************************************************************************
    public FieldItensityException(final String msg, final int fieldItensity, final int bitErrorRate) {
        // For example, msg "weak signal" with 12 and 99 gives the message "weak signal +CSQ:
        // 12,99"; a null msg appears as "null".
        super(new StringBuffer().append(msg).append(" +CSQ: ").append(fieldItensity).append(",").append(bitErrorRate).toString());
    }
    
}
