package de.seldelia.util.blackboard;

/**
 * @see Blinker
 */
public interface BlinkerListener {

    /**
     * fired on a blinker state change
     *
     * @param value the value of the blinker, true | false
     */
    public void blinkerChange(boolean value);

    /**
     * fired at last! if maxCount set
     *
     * @param blinker remoce your listener!
     */
    public void blinkerFinished(Blinker blinker);
}
