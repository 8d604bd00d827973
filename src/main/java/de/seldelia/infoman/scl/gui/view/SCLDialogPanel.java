/*
 * Shows a dialog of three text lines above an answer line and a tag line, and maps key codes to
 * the Runnable to run when that key is pressed. Answers registered through addAnswer go into a
 * predicated map keyed by Integer. For function keys, a label is also added to a
 * ButtonLabelHelper, and the helper's combined label and tag texts are written to the bottom two
 * labels. clear resets all labels, the map and the helper so the panel can be reused.
 */
package de.seldelia.infoman.scl.gui.view;

import de.seldelia.infoman.io.lcd.m100.M100Util;
import de.seldelia.infoman.io.lcd.m100.components.ButtonLabelHelper;
import de.seldelia.infoman.io.lcd.m100.components.Container;
import de.seldelia.infoman.io.lcd.m100.components.Label;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.PredicateUtils;

public class SCLDialogPanel extends Container {

    private final ButtonLabelHelper labelHelper = new ButtonLabelHelper();

    private final Label answer = new Label(0, 45, 250, 10);

    private final Label tag = new Label(0, 55, 240, 10);

    private final Label text1 = new Label(0, 10, 250, 10);

    private final Label text2 = new Label(0, 20, 250, 10);

    private final Label text3 = new Label(0, 30, 250, 10);

    /**
     * Only Integer keys and Runnable values pass the predicates, so a put with any other types is
     * rejected.
     */
    private final Map keyResponseMapper = MapUtils
                    .predicatedMap(new HashMap(), PredicateUtils
                                    .instanceofPredicate(Integer.class),
                                    PredicateUtils.instanceofPredicate(
                                                    Runnable.class));

    public SCLDialogPanel() {
        add(text1);
        add(text2);
        add(text3);
        add(answer);
        add(tag);
    }

    public void addAnswer(int m100Key, Runnable actionListener) {
        keyResponseMapper.put(new Integer(m100Key), actionListener);
        // Only function keys carry a visible label, so other keys change the mapping but leave the
        // answer and tag lines as they were.
        if (M100Util.isFunctionKey(m100Key)) {
            updateLables();
        }
    }

    public void addAnswer(int m100Key, Runnable actionListener, String label,
                    int alignment) {
        if (M100Util.isFunctionKey(m100Key)) {
            // The label is added before delegating, so the refresh inside addAnswer already shows
            // it in the same call.
            labelHelper.add(m100Key, label, alignment);
        }
        addAnswer(m100Key, actionListener);
    }

    public void clear() {
        text1.setText(null);
        text2.setText(null);
        text3.setText(null);
        answer.setText(null);
        tag.setText(null);
        keyResponseMapper.clear();
        labelHelper.clear();
    }

    /**
     * @return keyResponseMapper
     */
    public Map getKeyResponseMapper() {
        return keyResponseMapper;
    }

    public static String getText(List textList, int index) {
        // An index past the end yields null instead of throwing, e.g. index 3 on a two-element
        // list gives null.
        if (index < textList.size()) {
            return (String) textList.get(index);
        } else {
            return null;
        }
    }

    /**
     * @return text1
     */
    public Label getText1() {
        return text1;
    }

    /**
     * @return text2
     */
    public Label getText2() {
        return text2;
    }

    /**
     * @return text3
     */
    public Label getText3() {
        return text3;
    }

    /**
     * @return answer
     */
    protected Label getAnswer() {
        return answer;
    }

    /**
     * @return tag
     */
    protected Label getTag() {
        return tag;
    }

    protected void updateLables() {
        ButtonLabelHelper.ButtonDescription buttonDescription = labelHelper
                        .getButtonDescription();
        answer.setText(buttonDescription.getLabelText());
        tag.setText(buttonDescription.getTagText());
    }

}
