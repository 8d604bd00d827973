/*
 * Lays out an error screen with a headline, a clock label at the top right, a wrapped error
 * message and a line of extra information. An optional main panel is drawn and destroyed together
 * with the view. draw paints the view's own components first and then the panel. destroy likewise
 * tears down its own components before the panel.
 */
package de.seldelia.infoman.scl.gui.view;

import de.seldelia.infoman.io.lcd.m100.M100;
import de.seldelia.infoman.io.lcd.m100.components.Container;
import de.seldelia.infoman.io.lcd.m100.components.Label;
import de.seldelia.infoman.io.lcd.m100.components.MultiLineLabel;

import java.io.IOException;

public class SCLErrorView extends Container {

    private final Label additionalInformation = new Label(0, 54, 200, 10);

    private final Label currentTime = new Label(100, 0, 150, 10);

    private final Label headLine = new Label(0, 15, 200, 10);

    private final MultiLineLabel errorMessage = new MultiLineLabel(10, 28, 220,
                    25);

    /**
     * Optional nested container, and null means only the four labels are drawn and destroyed.
     */
    private Container mainPanel;

    private SCLErrorView mainView;

    public SCLErrorView() {
        add(headLine);
        add(currentTime);
        add(errorMessage);
        add(additionalInformation);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.seldelia.infoman.io.lcd.m100.components.Container#destroy()
     */
    public synchronized void destroy() {
        super.destroy();
        // The null check lets the view be destroyed even if no panel was ever set.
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
        // The panel is drawn after super.draw, so it is painted last, over the view's own labels.
        if (mainPanel != null) {
            mainPanel.draw(display);
        }
    }

    /**
     * @return Returns the additionalInformation.
     */
    public Label getAdditionalInformation() {
        return additionalInformation;
    }

    /**
     * @return Returns the currentTime.
     */
    public Label getCurrentTime() {
        return currentTime;
    }

    /**
     * @return errorMessage
     */
    public MultiLineLabel getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return Returns the headLine.
     */
    public Label getHeadLine() {
        return headLine;
    }

    /**
     * @return mainPanel
     */
    public Container getMainPanel() {
        return mainPanel;
    }

    /**
     * @param panel
     *            The mainPanel to set.
     */
    public void setMainPanel(Container panel) {
        // Replacing the panel does not destroy the previous one, so the caller remains responsible
        // for it.
        mainPanel = panel;
    }

    /**
     * @param view
     *            The mainView to set.
     */
    public void setMainView(SCLErrorView view) {
        mainView = view;
    }

}
