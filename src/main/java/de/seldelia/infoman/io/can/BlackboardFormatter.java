package de.seldelia.infoman.io.can;

/**
 * formats the byte array (after masking) into any kind of object
 */
public interface BlackboardFormatter {

	public Object formatBlackboardValue(byte[] cutedData);

	public void setParam(String param);
}
