package de.seldelia.infoman.scl.controller;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.io.lcd.m100.components.Label;
import de.seldelia.infoman.scl.gui.view.SCLDialogPanel;
import de.seldelia.infoman.scl.gui.view.SCLMainView;
import de.seldelia.infoman.scl.model.SCLConcern;
import de.seldelia.infoman.scl.model.SCLQuestion;
import de.seldelia.infoman.scl.model.SCLResponse;
import de.seldelia.util.lang.AutoBoxingHelper;
import de.seldelia.util.text.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mechanic mode: clear concerns or fill the safety checklist
 *
 */
public class MechanicsMode implements Runnable {

    private static final Log log = LogFactory.getLog(MechanicsMode.class);

    protected static final int CLEAR_CONCERNS = 0;
    protected static final int FILL_SCL = 1;

    protected static final int CANCELED = -1;
    protected static final int EXIT = -2;

    private InfomanUser user;
    private final Object cancelSync = new Object();

    private List noActiveConcernsTxt;
    private List realyClearTxt;

    private SCLController sclController;
    private SCLMainView mainView;

    public  MechanicsMode() {
        super();
    }

    /**
     * Cancel the current dialog immediately
     */
    public void cancel() {
        log.debug("cancel()");
        synchronized (cancelSync) {
            cancelSync.notifyAll();
        }
        if (log.isTraceEnabled()) {
            log.trace("cancel() - notified");
        }
    }

    public void init(Properties configuration) {
        noActiveConcernsTxt = TextUtil.getLinesLeftAlign(StringUtils.trimToEmpty(configuration.getProperty("scl.checklist.txt.noActiveConcerns")), 39);
        realyClearTxt = TextUtil.getLinesLeftAlign(StringUtils.trimToEmpty(configuration.getProperty("scl.checklist.txt.realyClear")), 39);
    }

    /**
     * Run main dialog on this mode
     */
    public void run() {
        try {
            mainView.getPageCount().setText(null);

            SCLDialogPanel dialogPanel = new SCLDialogPanel();

            int response;
            do {
                mainView.setTopHeadLine("Mechanic");
                mainView.getPageCount().setText(null);

                response = decisionClearOrSCL(dialogPanel);
                switch (response) {
                    case FILL_SCL :
                        sclController.startSCLfill(user, true);
                        break;
                    case CLEAR_CONCERNS :
                        List concerns = new ArrayList(sclController.getSclConcernStorage().getAllConcerns());
                        if (concerns.isEmpty()) {
                            if (log.isTraceEnabled()) {
                                log.trace("no active concerns, nothing to clear");
                            }
                            dialogPanel.getText1().setText(SCLDialogPanel.getText(noActiveConcernsTxt, 0));
                            dialogPanel.getText2().setText(SCLDialogPanel.getText(noActiveConcernsTxt, 1));
                            dialogPanel.getText3().setText(SCLDialogPanel.getText(noActiveConcernsTxt, 2));
                        } else {
                            Collection concernsToClear = showClearConcernsMenu(concerns);
                            if (!concernsToClear.isEmpty()) {
                                Properties event = sclController.createConcernClearEvent(concernsToClear, null);
                                sclController.sendEvent(event);
                                sclController.getSclConcernStorage().clearConcerns(concernsToClear);
                            }
                        }
                        break;
                    case EXIT :
                        try {
                            sclController.getM100().draw(mainView);
                        } catch (IOException ex) {
                            log.error("runs into", ex);
                        }
                        return;
                    default :
                        if (log.isErrorEnabled()) {
                            log.error("unkonw response: " + response);
                        }
                        response = CANCELED;
                }
            } while (response != CANCELED);
        } catch (SCLDialogCanceledException ex) {
            if (log.isTraceEnabled()) {
                log.trace("canceled");
            }
        }
    }

    public void setMainView(SCLMainView mainView) {
        this.mainView = mainView;
    }

    public void setSclController(SCLController sclController) {
        this.sclController = sclController;
    }

    public void setUser(InfomanUser user) {
        this.user = user;
    }

    /**
     * Starts this mode in its own daemon thread
     */
    public void start() {
        if (sclController == null
            || mainView == null
            ) {
            throw new IllegalStateException("precondition error");
        }
        Thread thread = new Thread(SCLThreadGroup.getSharedInstance(), this, "SCLMechanisMode");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Asks whether to clear concerns, fill the SCL or exit
     * @param dialogPanel required panel for build the dialog
     * @return CLEAR_CONCERNS, FILL_SCL or EXIT
     * @exception SCLDialogCanceledException if the dialog is canceled
     */
    protected int decisionClearOrSCL(SCLDialogPanel dialogPanel) throws SCLDialogCanceledException {
        Runnable clearConcern = new IntExitMethodRunnable() {
                public void run() {
                    returnValue = CLEAR_CONCERNS;
                }
            };
        dialogPanel.addAnswer(112, clearConcern, "ClearConcern", 0);

        Runnable fillSafetyChecklist = new IntExitMethodRunnable() {
                public void run() {
                    returnValue = FILL_SCL;
                }
            };
        dialogPanel.addAnswer(115, fillSafetyChecklist, "fill SCL", 1);

        Runnable exit = new IntExitMethodRunnable() {
                public void run() {
                    dialogPanel.clear();
                    try {
                        sclController.getM100().draw(dialogPanel);
                    } catch (IOException ex) {
                        log.error("runs into", ex);
                    }
                    returnValue = EXIT;
                }
            };
        dialogPanel.addAnswer(117, exit, "Exit", 2);

        // draw dialog
        mainView.setMainPanel(dialogPanel);
        try {
            sclController.getM100().draw(mainView);
        } catch (IOException ex) {
            log.error("runs into", ex);
        }

        Map keyMapper = dialogPanel.getKeyResponseMapper();
        int[] keys = AutoBoxingHelper.toIntArray(keyMapper.keySet());
        int key = sclController.getM100().waitForKeyPressed(keys, cancelSync);
        if (isCanceled(key)) {
            throw new SCLDialogCanceledException();
        } else {
            IntExitMethodRunnable answer = (IntExitMethodRunnable)keyMapper.get(new Integer(key));
            answer.run();
            // since this is a inner class the return value can be fetched by side effect
            return answer.returnValue;
        }
    }

    /**
     * Handle the action bar redisplay
     * @param listeners the runables for the actions
     * @param firstConcernIndex index of the first shown concern (0-based)
     * @param dialogPanel object to be used for draw the data
     * @param concernIndex index of the last shown concern (0-based)
     * @param concerns all concers
     * @exception IllegalStateException if something went wrong with the arguemnts
     */
    protected void fillActionBar(ActionListeners listeners, int firstConcernIndex, SCLDialogPanel dialogPanel, int concernIndex, List concerns) throws IllegalStateException {
        int count = concernIndex - firstConcernIndex + 1;

        if (log.isTraceEnabled()) {
            log.trace("fillActionBar() concernCount: " + count + " concernIndex: " + concernIndex + " firstConcernIndex:" + firstConcernIndex);
        }
        dialogPanel.addAnswer(112, listeners.menu, "Menu", 0);
        if (firstConcernIndex > 0) {
            // not the first page
            dialogPanel.addAnswer(113, listeners.previousPage, "Prev", 1);
            dialogPanel.addAnswer(37, listeners.previousPage);
        }

        // fill the left action key with minimum 1 and maximum 3 items
        switch (count) {
            case 3 :
                dialogPanel.addAnswer(116, listeners.clear3, "CLR3", 1);
            case 2 :
                dialogPanel.addAnswer(115, listeners.clear2, "CLR2", 1);
            case 1 :
                dialogPanel.addAnswer(114, listeners.clear1, "CLR1", 1);
                break;
            default :
                throw new IllegalStateException("unkown amount of concerns: " + count);
        }

        if (concerns.size() > concernIndex + 1) {
            // not the last page
            dialogPanel.addAnswer(117, listeners.nextPage, "Next", 2);
            dialogPanel.addAnswer(39, listeners.nextPage);
        }
        log.trace("fillActionBar() - done");
    }

    /**
     * Fill the dialog with up to three concerns starting at the given index
     * @param concerns the concerns
     * @param concernIndex index of the first concern to show (0-based)
     * @param dialogPanel object to be used for draw the data
     * @return the index of the last shown concern
     */
    protected int fillShowConcernDialog(List concerns, int concernIndex, SCLDialogPanel dialogPanel) {
        if (log.isTraceEnabled()) {
            log.trace("fillShowConcernDialog() conerns: " + concerns.size() + ", index: " + concernIndex);
        }
        mainView.getPageCount().setText("" + (concernIndex + 1) + "/" + concerns.size());
        SCLConcern concern = (SCLConcern)concerns.get(concernIndex);
        dialogPanel.getText1().setText(getConcernClearText(concern, new Integer(1)));
        concernIndex++; // returns the last index whish is currently used...
        if (concerns.size() > concernIndex) {
            concern = (SCLConcern)concerns.get(concernIndex);
            dialogPanel.getText2().setText(getConcernClearText(concern, new Integer(2)));
            concernIndex++;
            if (concerns.size() > concernIndex) {
                concern = (SCLConcern)concerns.get(concernIndex);
                dialogPanel.getText3().setText(getConcernClearText(concern, new Integer(3)));
            } else {
                concernIndex--;
            }
        } else {
            concernIndex--;
        }
        if (log.isTraceEnabled()) {
            log.trace("Text1: " + dialogPanel.getText1().getText());
            log.trace("Text2: " + dialogPanel.getText2().getText());
            log.trace("Text3: " + dialogPanel.getText3().getText());
            log.trace("concernIndex: " + concernIndex);
        }
        return concernIndex;
    }

    /**
     * Return the display text of a concern without throwing
     * @param concern the concern
     * @param index the current index (1 - 3), can be null
     * @return a text describing the concern or an error message for UI
     */
    protected String getConcernClearText(SCLConcern concern, Integer index) {
        try {
            StringBuffer buffer = new StringBuffer();
            if (index != null) {
                buffer.append(index);
                buffer.append(": ");
            }
            SCLQuestion question = sclController.getSclChecklistAdapter().getChecklist().getQuestionById(concern.getSclQuestionId());
            if (question == null) {
                buffer.append("ERROR question ");
                buffer.append(concern.getSclQuestionId());
                buffer.append(" not found");
                return buffer.toString();
            }
            SCLResponse response = question.getResponseByResponseId(concern.getSclResponseId());

            buffer.append(question.getQuestionText());
            buffer.append(" ");
            if (response != null) {
                buffer.append(response.getText());
            } else {
                buffer.append("[not found]");
            }

            return buffer.toString();
        } catch (IOException ex) {
            log.error("getConcernClearText() runs into", ex);
            return concern.toString();
        }
    }

    /**
     * Check if the current action is canceled by user
     * @param waitForKeyResponse current key response
     * @return true if canceled
     */
    protected boolean isCanceled(int waitForKeyResponse) {
        return waitForKeyResponse < 0;
    }

    /**
     * Ask the user to confirm clearing a concern
     * @param concernText the text of the concern to clear
     * @param dialogPanel object to be used for the dialog
     * @return true if the user selected Yes
     * @exception SCLDialogCanceledException if dialog was canceled
     */
    protected boolean isRealyClear(String concernText, SCLDialogPanel dialogPanel) throws SCLDialogCanceledException {
        dialogPanel.getText1().setText(SCLDialogPanel.getText(realyClearTxt, 0));
        dialogPanel.getText2().setText(SCLDialogPanel.getText(realyClearTxt, 1));
        dialogPanel.getText3().setText(concernText);

        Runnable yes = new BooleanExitMethodRunnable() {
                public void run() {
                    returnValue = true;
                }
            };
        Runnable no = new BooleanExitMethodRunnable() {
                public void run() {
                    returnValue = false;
                }
            };

        dialogPanel.addAnswer(112, yes, "Yes", 0);
        dialogPanel.addAnswer(117, no, "No", 2);
        int[] keys = AutoBoxingHelper.toIntArray(dialogPanel.getKeyResponseMapper().keySet());
        try {
            sclController.getM100().draw(mainView);
        } catch (IOException ex) {
            log.error("runs into", ex);
        }

        int key = sclController.getM100().waitForKeyPressed(keys, cancelSync);
        if (isCanceled(key)) {
            throw new SCLDialogCanceledException();
        } else {
            BooleanExitMethodRunnable actionObj = (BooleanExitMethodRunnable)dialogPanel.getKeyResponseMapper().get(new Integer(key));
            actionObj.run();
            // since this is a inner class the return value can be fetched by side effect
            return actionObj.returnValue;
        }
    }

    /**
     * Show the menu for collecting the concerns to clear
     * @param concerns the current concerns
     * @return collection of SCLConcern object migth be empty set
     * @exception SCLDialogCanceledException if dialog was canceled
     */
    protected Collection showClearConcernsMenu(List concerns) throws SCLDialogCanceledException {
        log.trace("showClearConcernsMenu()");
        SCLDialogPanel dialogPanel = new SCLDialogPanel();
        Collection concernsToClear = new ArrayList();

        mainView.setTopHeadLine("Clear");
        mainView.setMainPanel(dialogPanel);

        final MutableInt concernIndex = new MutableInt(0);
        final MutableInt firstConcernIndex = new MutableInt(0); // mutable holders so the action runnables can change them
        final MutableBoolean stop = new MutableBoolean(Boolean.FALSE);
        ActionListeners actionListeners = new ActionListeners();
        actionListeners.menu = new Runnable() {
                public void run() {
                    stop.setValue(true);
                }
            };
        actionListeners.previousPage = new Runnable() {
                public void run() {
                    concernIndex.setValue(firstConcernIndex.intValue() - 3);
                }
            };
        actionListeners.nextPage = new Runnable() {
                public void run() {
                    concernIndex.setValue(firstConcernIndex.intValue() + 3);
                }
            };
        class ClearConcernRunnable implements Runnable {
            Label label;
            int offset;

            public ClearConcernRunnable(Label label, int offset) {
                this.label = label;
                this.offset = offset;
            }

            public void run() {
                String concernText = label.getText();
                dialogPanel.clear();
                try {
                    if (isRealyClear(concernText, dialogPanel)) {
                        SCLConcern concern = (SCLConcern)concerns.get(firstConcernIndex.intValue() + offset);
                        concernsToClear.add(concern);
                        concerns.remove(concern);
                    }
                    if (firstConcernIndex.intValue() >= concerns.size()) {
                        // jump to the first concern
                        concernIndex.setValue(0);
                    } else {
                        // jump to the first concern on same page
                        // do not increase, the first will contains the next concern
                        concernIndex.setValue(firstConcernIndex.intValue());
                    }
                } catch (SCLDialogCanceledException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        actionListeners.clear1 = new ClearConcernRunnable(dialogPanel.getText1(), 0);
        actionListeners.clear2 = new ClearConcernRunnable(dialogPanel.getText2(), 1);
        actionListeners.clear3 = new ClearConcernRunnable(dialogPanel.getText3(), 2);

        do {
            dialogPanel.clear();

            // display data
            firstConcernIndex.setValue(concernIndex.intValue());
            concernIndex.setValue(fillShowConcernDialog(concerns, concernIndex.intValue(), dialogPanel));

            // action bar with runnables actions
            fillActionBar(actionListeners, firstConcernIndex.intValue(), dialogPanel, concernIndex.intValue(), concerns);

            // draw dialog
            try {
                sclController.getM100().draw(mainView);
            } catch (IOException ex) {
                log.error("runs into", ex);
            }

            int[] keys = AutoBoxingHelper.toIntArray(dialogPanel.getKeyResponseMapper().keySet());
            int key = sclController.getM100().waitForKeyPressed(keys, cancelSync);
            if (isCanceled(key)) {
                throw new SCLDialogCanceledException();
            } else {
                Runnable actionObj = (Runnable)dialogPanel.getKeyResponseMapper().get(new Integer(key));
                try {
                    actionObj.run();
                } catch (RuntimeException ex) {
                    // get the cause to gain the access to underlaying exception
                    Throwable cause = ex.getCause();
                    if (cause instanceof SCLDialogCanceledException) {
                        throw (SCLDialogCanceledException)cause;
                    } else {
                        throw ex;
                    }
                }
            }
            if (concerns.isEmpty()) {
                // nothing left to clear
                stop.setValue(true);
            }
        } while (!stop.booleanValue());

        return concernsToClear;
    }

    /**
     * Runnable for Boolean result
     */
    abstract class BooleanExitMethodRunnable implements Runnable {
        boolean returnValue;
    }

    /**
     * Runnable for int result
     */
    abstract class IntExitMethodRunnable implements Runnable {
        int returnValue;
    }

    /**
     * Runnables for different action
     */
    protected class ActionListeners {
        Runnable clear1;
        Runnable clear2;
        Runnable clear3;
        Runnable menu;
        Runnable nextPage;
        Runnable previousPage;
    }

}
