package de.seldelia.infoman.io.linux.comm;

/**
 * Here we will be notified why the communications
 * have problems or are okay from the manager.
 */
public interface CommunicationManagerSender {

    /**
     * Returns if communication is allowed.
     * @return <code>true</code> if communication is allowed.
     */
    public boolean isCommunicationAllowed();

    /**
     * Report the problem to the sender. The listener at the other side
     * could interpret why it doesn't work and take actions, like try to call and
     * establish the connection again, restart the complete device, and much more.
     * @param problem problem describer to take on some counter measures
     */
    public void reportCommunicationProblem(Throwable problem);

    /**
     * Report communication is working again.
     * @param errorCount error count since last problem report call
     */
    public void reportCommunicationSuccesful(int errorCount);

    /**
     * Block the task to wait until communication is allowed again, while
     * running the telecontroller reports, if it is not defined, what is
     * broken and waits until it will be allowed to continue.
     */
    public void waitUntilCommunicationIsAllowed();

}
