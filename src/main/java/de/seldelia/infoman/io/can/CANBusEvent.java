package de.seldelia.infoman.io.can;

/**
 * marker interface for CAN bus event.<br>
 * possible events: {@link CANBusException CANBusException} and {@link CANMessage CANMessage}
 */
public interface CANBusEvent {
}
