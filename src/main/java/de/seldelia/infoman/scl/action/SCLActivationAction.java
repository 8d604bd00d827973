/*
 * Ties the lamps and the LCD backlight to a configured activation rule. init parses the rule text
 * from property scl.activation, registers the rule with the controller's rule manager and
 * subscribes this action to it. On each firing, a false result first switches all lamps off. Then
 * a backlight change is queued on the GUI event queue: the controller's configured level when
 * true, zero when false.
 */
package de.seldelia.infoman.scl.action;

import de.seldelia.infoman.scl.gui.view.GUIEventQueue;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SCLActivationAction extends AbstractSCLAction	implements RuleListener {

	private static final Log log = LogFactory.getLog(SCLActivationAction.class);


	public void init(
		Properties configuration, ObservableBlackboard blackboard)
	{
		// trimToNull turns a missing or blank property into null, so no rule is registered and the
		// action never fires.
		String ruleStr = StringUtils.trimToNull(
			configuration.getProperty("scl.activation"));
		
		if (ruleStr != null) {
			Rule rule = getSclController().getRuleManager().parse(ruleStr);
			
			getSclController().getRuleManager().addListening(rule);
			rule.addRuleListener(this);
		}
	}


	public void ruleFired(Rule rule, boolean result, Map metainfo) {
		if (!result) {
			// all lamps switch off
			getSclController().getLightStack().switchAllOff();
		}

		// get lcd backlight setting
		int backlight = result ? getSclController().getLcdBacklight() : 0;

		// change lcd backlight
		GUIEventQueue.getInstance().add(new Runnable() {
			public void run() {
				// Runs later on the GUI queue thread. An IOException from the device is reported
				// without a dialog and is not rethrown.
				try {
					getSclController().getM100().setBacklight(backlight);
				} catch (IOException ex) {
					getSclController().reportErrorWithoutGUI(log, "setBacklight",
						ex);
				}
			}
		});
	}

} // class
