/*
 * Provides the main screen frame: a header row of grace time, page count and current time labels,
 * plus a replaceable main panel drawn and destroyed after the header. A flag records whether the
 * grace time label is meant for timed updates. setTopHeadLine clears that flag when it writes its
 * own text into the label, so the flag then reports that the label holds fixed text.
 */
package de.seldelia.infoman.scl.gui.view;

import de.seldelia.infoman.io.lcd.m100.M100;
import de.seldelia.infoman.io.lcd.m100.components.Container;
import de.seldelia.infoman.io.lcd.m100.components.Label;

import java.io.IOException;

public class SCLMainView extends Container {

    private final Label currentTime = new Label(100, 0, 150, 10);

    /**
     * Grace time and page count share the top row from x 0 to x 80, left of the current time label
     * that starts at x 100.
     */
    private final Label graceTime = new Label(0, 0, 60, 10);

    private final Label pageCount = new Label(60, 0, 20, 10);

    private Container mainPanel;

    /**
     * Starts true, and within this class only the setter changes it, either directly or through
     * setTopHeadLine, which always sets false.
     */
    private boolean graceTimeLableTimedUpdate = true;

    public SCLMainView() {
        add(graceTime);
        add(pageCount);
        add(currentTime);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.seldelia.infoman.io.lcd.m100.components.Container#destroy()
     */
    public synchronized void destroy() {
        super.destroy();
        // The null check lets the view be destroyed when no panel was ever set.
        if (mainPanel != null) {
            mainPanel.destroy();
        }
    }

    /*
     * @param display
     * 
     * @throws java.io.IOException (non-Javadoc)
     * 
     * @see de.seldelia.infoman.io.lcd.m100.components.Container#draw(de.seldelia.infoman.io.lcd.m100.M100)
     */
    public void draw(M100 display) throws IOException {
        super.draw(display);
        // The panel is painted after the header labels, and null simply skips it.
        if (mainPanel != null) {
            mainPanel.draw(display);
        }
    }

    /**
     * @return Returns the currentTime.
     */
    public Label getCurrentTime() {
        return currentTime;
    }

    /**
     * @return graceTime
     */
    public Label getGraceTime() {
        return graceTime;
    }

    /**
     * @return mainPanel
     */
    public Container getMainPanel() {
        return mainPanel;
    }

    /**
     * @return pageCount
     */
    public Label getPageCount() {
        return pageCount;
    }

    /**
     * @return Returns the graceTimeLableTimedUpdate.
     */
    public boolean isGraceTimeLableTimedUpdate() {
        return graceTimeLableTimedUpdate;
    }

    /**
     * @param graceTimeLableTimedUpdate
     *            The graceTimeLableTimedUpdate to set.
     */
    public void setGraceTimeLableTimedUpdate(boolean graceTimeLableTimedUpdate) {
        this.graceTimeLableTimedUpdate = graceTimeLableTimedUpdate;
    }

    /**
     * @param panel
     *            The mainPanel to set.
     */
    public void setMainPanel(Container panel) {
        mainPanel = panel;
    }

    /**
     * @param text
     *            The graceTime lable content to set
     */
    public void setTopHeadLine(String text) {
        // The flag is cleared before the text is written, so a reader of the flag already sees
        // false when the custom headline appears.
        setGraceTimeLableTimedUpdate(false);
        getGraceTime().setText(text);
    }
}
