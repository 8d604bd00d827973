package de.seldelia.infoman.handler;

public interface EmergencyShutdownHandler {

    /**
     * Wird verwendet, um die Anwendung wegen eines kritischen Fehlers kontrolliert herunter zu fahren.
     */
    public void shutdown(String reason);

}
