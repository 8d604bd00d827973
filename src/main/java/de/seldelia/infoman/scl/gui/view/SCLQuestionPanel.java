/*
 * Shows an SCL question as a dialog, with the question text on the second line and the responses
 * as button labels. Responses are bound by position to M100Util.getFKey of 1, 3 and 6.
 * setSclQuestion stores the question, the responses still selectable and those already given, then
 * rebuilds the labels. Each rebuild reshuffles the order if the question asks for random order,
 * and fills a map of its own from key code to SCLResponse.
 */
package de.seldelia.infoman.scl.gui.view;

import de.seldelia.infoman.io.lcd.m100.M100Util;
import de.seldelia.infoman.io.lcd.m100.components.ButtonLabelHelper;
import de.seldelia.infoman.scl.model.SCLQuestion;
import de.seldelia.infoman.scl.model.SCLResponse;
import de.seldelia.util.lang.ArrayRandomUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SCLQuestionPanel extends SCLDialogPanel {

    private static final Log log = LogFactory
                    .getLog(SCLQuestionPanel.class);

    private List availableResponses;

    /**
     * This field shadows the parent's field, so getKeyResponseMapper returns this map of Integer
     * key codes to SCLResponse, not the Runnable map that addAnswer fills.
     */
    private final Map keyResponseMapper = new HashMap();

    private List responseList;

    private SCLQuestion sclQuestion;

    /**
     * @return keyResponseMapper
     */
    public Map getKeyResponseMapper() {
        return keyResponseMapper;
    }

    public void setSclQuestion(SCLQuestion sclQuestion,
                    List availableResponses, List alreadyGivenSCLResponses) {
        this.sclQuestion = sclQuestion;
        this.availableResponses = availableResponses;
        responseList = alreadyGivenSCLResponses;
        keyResponseMapper.clear();
        updateLables();
    }

    protected ButtonLabelHelper.ButtonDescription createButtonDescription(
                    SCLQuestion sclQuestion, List availableResponses) {
        ButtonLabelHelper labelHelper = new ButtonLabelHelper();
        // The position in the possibly shuffled list picks the key: index 0 uses getFKey(1), index
        // 1 getFKey(3), index 2 getFKey(6).
        int[] possibleKeyIndex = { 1, 3, 6 };
        List flippedResponses = generateRandomizedAnswerList(sclQuestion
                        .getResponses());
        int index = 0;
        // each response keeps its position-bound key, even if it is not available
        for (Iterator it = flippedResponses.iterator(); it.hasNext(); index++) {
            SCLResponse response = (SCLResponse) it.next();
            if (availableResponses.contains(response)) {
                int align;
                // The first slot is aligned 0, the last of the three slots 2 and the middle 1,
                // e.g. index 2 gives align 2 with key getFKey(6).
                if (index == 0) {
                    align = 0;
                } else if (index == (possibleKeyIndex.length - 1)) {
                    align = 2;
                } else {
                    align = 1;
                }
                int m100Key = M100Util.getFKey(possibleKeyIndex[index]);
                keyResponseMapper.put(new Integer(m100Key), response);
                // The final argument marks responses already given, as found in the list passed to
                // setSclQuestion.
                labelHelper.add(m100Key, response.getText(), align,
                                responseList.contains(response));
            }
        }
        return labelHelper.getButtonDescription();

    }

    /**
     * @param answers
     * @return the answers, shuffled if the question asks for a random order
     */
    protected List generateRandomizedAnswerList(List answers) {
        if (!sclQuestion.isRandomResponseOrder()) {
            return answers;
        }

        // Shuffling works on an array copy, so the question's own list keeps its order, and the
        // returned fixed-size list is backed by that copy.
        Object[] questionArray = answers.toArray();
        ArrayRandomUtils.sortRandom(questionArray);
        return Arrays.asList(questionArray);
    }

    /*
     * (non-Javadoc)
     * 
     * @see SCLDialogPanel#updateLables()
     */
    protected void updateLables() {
        getText2().setText(sclQuestion.getQuestionText());
        ButtonLabelHelper.ButtonDescription buttonDescription = createButtonDescription(
                        sclQuestion, availableResponses);
        if (log.isTraceEnabled()) {
            log.trace("buttonDescription: " + buttonDescription);
        }
        getAnswer().setText(buttonDescription.getLabelText());
        getTag().setText(buttonDescription.getTagText());
    }

}
