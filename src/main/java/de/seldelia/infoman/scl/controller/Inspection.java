package de.seldelia.infoman.scl.controller;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.EventUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.lcd.m100.M100Util;
import de.seldelia.infoman.scl.gui.view.SCLDialogPanel;
import de.seldelia.infoman.scl.gui.view.SCLMainView;
import de.seldelia.infoman.scl.gui.view.SCLQuestionPanel;
import de.seldelia.infoman.scl.model.SCLChecklist;
import de.seldelia.infoman.scl.model.SCLConcern;
import de.seldelia.infoman.scl.model.SCLConcernLevel;
import de.seldelia.infoman.scl.model.SCLConcernUtil;
import de.seldelia.infoman.scl.model.SCLInspection;
import de.seldelia.infoman.scl.model.SCLPersistenceUtil;
import de.seldelia.infoman.scl.model.SCLQuestion;
import de.seldelia.infoman.scl.model.SCLResponse;
import de.seldelia.util.lang.ArrayRandomUtils;
import de.seldelia.util.lang.AutoBoxingHelper;
import de.seldelia.util.lang.NotResetableBoolean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs one checklist inspection on the M100 display: the begin screen, the questions, and the
 * driver messages. It then stores the concerns and sends the result as an event.
 */
public class Inspection implements Runnable {

	private static final Log log = LogFactory.getLog(Inspection.class);

	private static final int NAVIGATE_BACK = -1;

	private static final int QUESTION_ANSWERED = 0;

	private static final int NAVIGATE_FORWARD = 1;

	/**
	 * Shared by all inspections. A TimerTask can be scheduled only once, so run() can be used only
	 * once per Inspection instance.
	 */
	private static final Timer sclTimer = new Timer();

	/**
	 * scl inspection
	 */
	protected SCLInspection inspection;

	private InfomanUser user;

	/**
	 * the response list at which the last question was answered
	 */
	private final List responseList = new ArrayList();

	/**
	 * cancel() notifies this monitor, which is handed to every waitForKeyPressed call; a negative
	 * key result is then treated as cancel.
	 */
	private final Object cancelSync = new Object();

	private SCLChecklist sclChecklist;

	private final SCLController sclController;

	/**
	 * main view
	 */
	private SCLMainView mainView;

	/**
	 * timeout task to recognize if grace time is used up
	 */
	private final TimerTask sclFillTimoutTask = new SCLFillTimoutTask(this);

	/**
	 * if true, all questions of the inspection were answered
	 */
	private volatile boolean finished;

	/**
	 * the time when the inspection was started
	 */
	private volatile long startTime;

	public Inspection(SCLController sclController) {
		this.sclController = sclController;
	}

	/**
	 * cancels the inspection
	 */
	public void cancel() {
		log.debug("cancel()");

		synchronized (cancelSync) {
			cancelSync.notifyAll();
		}

		log.trace("cancel()- notified");
	}

	public SCLChecklist getSclChecklist() {
		return sclChecklist;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return if true, the inspection is finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * @return if true, the inspection is started (startTime != 0)
	 */
	public boolean isStarted() {
		return 0 != startTime;
	}

	/**
	 * runs the main scl logic, starts by showing the begin message and stops
	 * after all questions are answered
	 */
	public void run() {
		// The deadline is armed only for a positive grace period; zero or less means no deadline,
		// which matches isCompletedWithinGracePeriod.
		if (0 < sclChecklist.getGracePeriod()) {
			mainView.getGraceTime().setText("---");
			mainView.setGraceTimeLableTimedUpdate(true);
			sclTimer.schedule(sclFillTimoutTask, sclChecklist.getGracePeriod());
		}

		try {
			responseList.clear();

			mainView.getPageCount().setText("0/" + sclChecklist.getQuestions().size());
			final SCLDialogPanel dialogPanel = new SCLDialogPanel();

			// set begin SCL message with all 3 rows
			mainView.setMainPanel(dialogPanel);
			dialogPanel.getText1().setText(SCLDialogPanel.getText(sclController.getChecklistTxtBeginSCL(), 0));
			dialogPanel.getText2().setText(SCLDialogPanel.getText(sclController.getChecklistTxtBeginSCL(), 1));
			dialogPanel.getText3().setText(SCLDialogPanel.getText(sclController.getChecklistTxtBeginSCL(), 2));

			// A mutable holder is needed because the anonymous Runnable can only capture final
			// locals; it becomes true only when one of the begin keys was pressed.
			final MutableBoolean fillInspection = new MutableBoolean();
			final Runnable runner = new Runnable() {
				public void run() {
					fillInspection.setValue(true);
				}
			};

			// set begin SCL answer (if any)
			for (Iterator it = sclController.getBeginSCLkeys().iterator(); it.hasNext();)
				dialogPanel.addAnswer(((Integer) it.next()).intValue(), runner);

			M100Util.clearDisplayQuietly(sclController.getM100());

			try {
				mainView.destroy();
				sclController.getM100().setBacklight(sclController.getLcdBacklight());
				sclController.getM100().draw(mainView);
			} catch (IOException ex) {
				sclController.reportError(log, "prepareInspectionScreen", ex);
				return;
			}

			int[] keys = AutoBoxingHelper.toIntArray(dialogPanel.getKeyResponseMapper().keySet());
			int key = sclController.getM100().waitForKeyPressed(keys, cancelSync);

			if (isCanceled(key)) {
				reportSCLCancel();
				return;
			}

			Runnable actionObj = (Runnable) dialogPanel.getKeyResponseMapper().get(new Integer(key));
			try {
				actionObj.run();
			} catch (RuntimeException ex) {
				final Throwable cause = ex.getCause();
				if (cause instanceof SCLDialogCanceledException)
					throw (SCLDialogCanceledException) cause;
				else
					throw ex;
			}

			if (fillInspection.booleanValue())
				fillInspection();
			else if (log.isErrorEnabled())
				log.error(new StringBuffer().append("unexpected SCL dialog leave; key: ").append(key).toString());
		} catch (SCLDialogCanceledException ex) {
			log.warn("inspection canceled", ex);
		} finally {
			// Leaving run() by any path stops the "delinquent" timeout. A second cancel after
			// fillInspection has no further effect.
			sclFillTimoutTask.cancel();
		}
	}

	public void setMainView(final SCLMainView mainView) {
		this.mainView = mainView;
	}

	public void setSclChecklist(SCLChecklist sclChecklist) {
		this.sclChecklist = sclChecklist;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setUser(InfomanUser user) {
		this.user = user;
	}

	/**
	 * starts the scl inspection, precondition: checklist, user and main view are
	 * set, starts inspection in a new non block thread
	 */
	public void start() {
		start(false);
	}

	/**
	 * see start(), starts inspection in block style - ie inside this thread
	 */
	public void startBlocking() {
		start(true);
	}

	/**
	 * @throws SCLDialogCanceledException
	 *           the dialog was canceled
	 */
	protected int askQuestion(final SCLQuestionPanel questionPanel, final SCLQuestion question, boolean backEnabled,
			boolean forwardEnabled) throws SCLDialogCanceledException {
		if (log.isTraceEnabled())
			log.trace(new StringBuffer().append("askQuestion() ").append(question).append(" backEnabled: ").append(backEnabled)
					.toString());

		// Returns QUESTION_ANSWERED for a response key, NAVIGATE_BACK for key 37, and
		// NAVIGATE_FORWARD otherwise. A cancel key throws before the lookup. A failed draw is only
		// logged, and the key wait still happens.
		List availableResponses = getAvailableResponses(question);
		questionPanel.setSclQuestion(question, availableResponses, responseList);
		mainView.setMainPanel(questionPanel);
		try {
			sclController.getM100().draw(mainView);
		} catch (IOException ex) {
			log.error("runs during drawing into", ex);
		}

		final Map keyMapper = questionPanel.getKeyResponseMapper();
		final int[] keys = getEnabledKeys(keyMapper, backEnabled, forwardEnabled);
		final int key = sclController.getM100().waitForKeyPressed(keys, cancelSync);

		if (isCanceled(key))
			reportSCLCancel();

		SCLResponse response = (SCLResponse) keyMapper.get(new Integer(key));
		if (null != response) {
			updateQuestionResponse(question, response);
			return QUESTION_ANSWERED;
		} else if (37 == key)
			return NAVIGATE_BACK;
		else
			return NAVIGATE_FORWARD;
	}

	/**
	 * sets up to 3 messages, starting at firstMesssageIndex, into dialogPanel
	 * 
	 * @param dialogPanel
	 * @param messages
	 *          message that shall be shown
	 * @param firstMesssageIndex
	 *          msg index within messages of the first message to show
	 */
	protected void fillDriverMessages(final SCLDialogPanel dialogPanel, final List messages, MutableInt firstMesssageIndex) {
		// The first index must be below messages.size(), or get() throws. Rows past the end are
		// set to null so no text from an earlier page remains. For example, 5 messages at index 3
		// show messages 4 and 5 and an empty third row.
		String message;

		message = (String) messages.get(firstMesssageIndex.intValue());
		dialogPanel.getText1().setText(message);

		if (messages.size() > firstMesssageIndex.intValue() + 1) {
			message = (String) messages.get(firstMesssageIndex.intValue() + 1);
			dialogPanel.getText2().setText(message);
		} else
			dialogPanel.getText2().setText(null);

		if (messages.size() > firstMesssageIndex.intValue() + 2) {
			message = (String) messages.get(firstMesssageIndex.intValue() + 2);
			dialogPanel.getText3().setText(message);
		} else
			dialogPanel.getText3().setText(null);
	}

	/**
	 * this method is the core of the SCL inspection, it shows each question
	 * and stores the answer into the concern list
	 * 
	 * @throws SCLDialogCanceledException
	 *           the dialog was canceled (by user)
	 */
	protected void fillInspection() throws SCLDialogCanceledException {
		log.trace("go on with inspection");

		final SCLQuestionPanel questionPanel = new SCLQuestionPanel();
		final List randomizedQuestionList = generateRandomizedQuestionList(sclChecklist.getQuestions());
		int questionIndex = 0;

		// The body runs before the answered check, so the checklist must hold at least one
		// question.
		do {
			questionPanel.getText1().setText(sclChecklist.getName());
			mainView.getPageCount().setText(new StringBuffer().append(questionIndex + 1).append("/")
					.append(sclChecklist.getQuestions().size()).toString());

			final SCLQuestion question = (SCLQuestion) randomizedQuestionList.get(questionIndex);

			final int result = askQuestion(questionPanel, question, questionIndex > 0, questionIndex < sclChecklist.getQuestions()
					.size() - 1);

			// An answer advances like forward. On the last question the index stays put, so that
			// question is shown again until every question has a concern.
			if (NAVIGATE_BACK == result && questionIndex > 0)
				questionIndex--;
			else if (questionIndex < sclChecklist.getQuestions().size() - 1)
				questionIndex++;
		} while (!isAllQuestionAnswered());

		// finished must be set before updateStorage, which reads it through
		// isCompletedWithinGracePeriod. Green concerns are removed first, so they are neither
		// stored nor sent.
		finished = true;
		sclFillTimoutTask.cancel();

		mainView.getPageCount().setText("");
		filterGreenConcerns();
		updateStorage();
		// send data to eventqueue
		sendInspection();

		showFinishInspectionPanel();

		boolean vehilceStillUsable = sclController.isVehicleStillUseable();
		sclController.fireNoLongerUsable(!vehilceStillUsable);

		if (vehilceStillUsable)
			sclController.showUsagePanel();
		else
			sclController.showParkInSafePlaceMessage();
	}

	/**
	 * removes all concerns for questions who the operator does not have any
	 * concerns eg concern level green
	 */
	protected void filterGreenConcerns() {
		// Level 0 is green, meaning no concern.
		for (Iterator it = inspection.getConcerns().iterator(); it.hasNext();) {
			final SCLConcern concern = (SCLConcern) it.next();
			if (0 == concern.getConcernLevel()) {
				it.remove();
			}
		}
	}

	protected SCLResponse findResponse(int responseId) {
		for (Iterator it = responseList.iterator(); it.hasNext();) {
			final SCLResponse response = (SCLResponse) it.next();
			if (response.getId() == responseId)
				return response;
		}

		return null;
	}

	/**
	 * generates a list of SCLQuestions. This list is not randomized if the
	 * checklist is not configured to be randomized
	 * 
	 * @param questions
	 *          list of question, might be a view of the original collection
	 *          (checklist)
	 * @return randomized list of questions, never null
	 */
	protected List generateRandomizedQuestionList(final List questions) {
		// Without random order the given list itself is returned, not a copy.
		if (!sclChecklist.isRandomOrder())
			return questions;

		final Object[] questionArray = questions.toArray();
		ArrayRandomUtils.sortRandom(questionArray);
		// A fixed-size list over the shuffled copy; the checklist's own list keeps its order.
		return Arrays.asList(questionArray);
	}

	/**
	 * @param question
	 *          question ask the follow up responses for/of
	 * @return a collection of responses who might be selected
	 */
	protected List getAvailableResponses(final SCLQuestion question) {
		// A concern stored by earlier inspections narrows the choice. Responses that
		// SCLConcernLevel.compareTo ranks below the stored response's level are removed.
		final SCLConcern concern = sclController.getSclConcernStorage().getConcern(question);
		if (null == concern) {
			log.trace("getAvailableResponses() no concerns, all responses are possible");
			// The question's own list is returned, so callers must not modify it.
			return question.getResponses();
		}

		log.trace("getAvailableResponses() filter concerns");
		final List availableResponses = new ArrayList(question.getResponses());
		final SCLResponse concernSCLRresponse = question.getResponseByResponseId(concern.getSclResponseId());

		for (Iterator it = availableResponses.iterator(); it.hasNext();) {
			SCLResponse response = (SCLResponse) it.next();

			log.trace(new StringBuffer().append("getAvailableResponses() storedConcern(Response): ").append(
					concernSCLRresponse).append("\n\n-------------\n\n available?: ").append(response).toString());

			if (0 < SCLConcernLevel.compareTo(concernSCLRresponse.getConcernLevel(), response.getConcernLevel())) {
				if (log.isTraceEnabled())
					log.trace(new StringBuffer().append("getAvailableResponses() not available: ").append(response).toString());
				it.remove();
			}
		}

		log.trace("getAvailableResponses() filter concerns - done");

		return availableResponses;
	}

	/**
	 * @return all keys who have a registered response and the enabled arrow keys
	 */
	protected int[] getEnabledKeys(final Map keyMapper, boolean backEnabled, boolean forwardEnabled) {
		// Response keys plus up to two arrow keys. For example, 3 response keys with both arrows
		// enabled give 5 entries ending in 37 and 39.
		final Object[] arr = keyMapper.keySet().toArray();
		int size = arr.length;
		int index;

		if (backEnabled)
			size++;
		if (forwardEnabled)
			size++;

		final int[] keys = new int[size];
		for (index = 0; index < arr.length; index++) {
			keys[index] = ((Integer) arr[index]).intValue();
		}

		// left / right arrow keys
		if (backEnabled)
			keys[index++] = 37;
		if (forwardEnabled)
			keys[index++] = 39;
		return keys;
	}

	/**
	 * @return a list of string messages from the response list
	 */
	protected List getMessageList() {
		final List messages = new ArrayList();

		for (Iterator it = responseList.iterator(); it.hasNext();) {
			final SCLResponse response = (SCLResponse) it.next();
			final String message = StringUtils.trimToNull(response.getDriverMessage());
			if (null != message)
				messages.add(message);
		}

		return messages;
	}

	/**
	 * @return true if all required checklist questions are answered
	 */
	protected boolean isAllQuestionAnswered() {
		// Counts concerns rather than questions; this relies on updateQuestionResponse keeping at
		// most one concern per question.
		return sclChecklist.getQuestions().size() == inspection.getConcerns().size();
	}

	/**
	 * @param waitForKeyResponse
	 * @return true if the key response value signals cancel
	 */
	protected boolean isCanceled(int waitForKeyResponse) {
		return waitForKeyResponse < 0;
	}

	/**
	 * @return true if the inspection is finished AND the inspection was
	 *         completed within the grace period
	 */
	protected boolean isCompletedWithinGracePeriod() {
		// The deadline is exclusive. For example, with start 10000 and grace 60000, finishing must
		// happen before 70000. A non-positive grace period always counts as on time.
		return finished
				&& (0 >= sclChecklist.getGracePeriod() || startTime + sclChecklist.getGracePeriod() > System.currentTimeMillis());
	}

	/**
	 * logs and throws the scl dialog canceled exception
	 * 
	 * @throws SCLDialogCanceledException
	 *           always
	 */
	protected void reportSCLCancel() throws SCLDialogCanceledException {
		log.trace("reportSCLCancel()");
		// this an implicitly logged expected error, the operator canceled the scl
		// inspection - this time
		throw new SCLDialogCanceledException();
	}

	/**
	 * puts the inspection properties into the binary payload and sends an scanman
	 * message
	 */
	protected void sendInspection() {
		try {
			// A transmit failure is only reported, because the concerns were already stored by
			// updateStorage.
			final Properties persistInspection = SCLPersistenceUtil.save(inspection);
			persistInspection.setProperty("scl.action", "scl_inspection");

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			persistInspection.store(out, "");

			final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(300, null);
			final BinaryEventPayload payload = new BinaryEventPayload();
			payload.setPayload(out.toByteArray());
			payload.attach(event);
			EventUtil.setEndpointName(event, "sclEvent");
			sclController.sendEvent(event);
		} catch (IOException ex) {
			sclController.reportError(log, "inspectionTransmitFailed", ex);
		}
	}

	/**
	 * puts infomessages on the screen
	 * 
	 * @throws SCLDialogCanceledException
	 *           the dialog was canceled (by user)
	 */
	protected void showFinishInspectionPanel() throws SCLDialogCanceledException {
		// Without driver messages no panel is shown and the method returns at once.
		final List messages = getMessageList();
		if (messages.isEmpty())
			return;

		final SCLDialogPanel dialogPanel = new SCLDialogPanel();
		mainView.setMainPanel(dialogPanel);
		final MutableBoolean stop = new MutableBoolean(Boolean.FALSE);
		final MutableInt firstMesssageIndex = new MutableInt(0);
		// once true, the last messages were shown
		final NotResetableBoolean allMessagesSeen = new NotResetableBoolean();
		// Messages are paged three at a time, so next and prev move the first index by 3.
		final ActionListeners actionListeners = new ActionListeners();
		actionListeners.next = new Runnable() {
			public void run() {
				firstMesssageIndex.setValue(firstMesssageIndex.intValue() + 3);
			}
		};
		actionListeners.prev = new Runnable() {
			public void run() {
				firstMesssageIndex.setValue(firstMesssageIndex.intValue() - 3);
			}
		};
		actionListeners.clear = new Runnable() {
			public void run() {
				stop.setValue(true);
			}
		};

		do {
			// Clearing drops the keys of the previous page's action bar before the new ones are
			// added.
			dialogPanel.clear();
			fillDriverMessages(dialogPanel, messages, firstMesssageIndex);
			actionListeners.prevEnabled = 0 < firstMesssageIndex.intValue();
			actionListeners.nextEnabled = firstMesssageIndex.intValue() + 3 < messages.size();
			// Clear is offered only on the last page. For example, with 7 messages the pages start
			// at 0, 3 and 6, and only at 6 is 6 + 3 >= 7.
			allMessagesSeen.setValue(firstMesssageIndex.intValue() + 3 >= messages.size());
			actionListeners.clearEnabled = allMessagesSeen.isValue();

			fillActionBar(dialogPanel, actionListeners);

			try {
				sclController.getM100().draw(mainView);
			} catch (IOException ex) {
				log.error("runs into", ex);
			}

			final int[] keys = AutoBoxingHelper.toIntArray(dialogPanel.getKeyResponseMapper().keySet());
			final int key = sclController.getM100().waitForKeyPressed(keys, cancelSync);

			if (isCanceled(key)) {
				throw new SCLDialogCanceledException();
			}

			final Runnable actionObj = (Runnable) dialogPanel.getKeyResponseMapper().get(new Integer(key));
			try {
				actionObj.run();
			} catch (RuntimeException ex) {
				final Throwable cause = ex.getCause();
				if (cause instanceof SCLDialogCanceledException)
					throw (SCLDialogCanceledException) cause;
				else
					throw ex;
			}

		} while (!stop.booleanValue());
	}

	/**
	 * starts the scl inspection, precondition: checklist, user and main view are
	 * set
	 * 
	 * @param blocking
	 *          if true, runs inside the calling thread
	 */
	protected void start(boolean blocking) {
		// All three must be set before the inspection record is built; this check throws before
		// any state changes.
		if (null == sclChecklist || null == user || null == mainView)
			throw new IllegalStateException("precondition error");

		inspection = new SCLInspection();
		// Uses startTime as set so far, so setStartTime belongs before start(); while it is 0,
		// isStarted() stays false.
		inspection.setCreateTime(startTime);
		inspection.setUnitId(sclController.getUnitId());
		inspection.setInspectionUserId(user.getId());
		inspection.setSclChecklistId(sclChecklist.getId());

		if (blocking) {
			run();
		} else {
			final Thread thread = new Thread(SCLThreadGroup.getSharedInstance(), this, "SCLInspection");
			// Daemon, so a pending inspection does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * stores the response
	 */
	protected void updateQuestionResponse(final SCLQuestion question, final SCLResponse response) {
		// Keeps one concern per question. Repeating the same response changes nothing; a different
		// one replaces both the concern and the earlier response in responseList.
		final SCLConcern alreadyGivenConcern = inspection.getConcern(question);
		final SCLConcern concern;
		if (null != alreadyGivenConcern) {
			if (alreadyGivenConcern.getSclResponseId() == response.getId())
				return;
			else {
				inspection.removeConcern(alreadyGivenConcern);
				SCLResponse alreadGivenResponse = findResponse(alreadyGivenConcern.getSclResponseId());
				responseList.remove(alreadGivenResponse);
			}
		}

		concern = SCLConcernUtil.createConcern(response);
		concern.setSclQuestionId(question.getId());
		inspection.addConcern(concern);
		responseList.add(response);
	}

	/**
	 * updates concern and operator storage
	 */
	protected void updateStorage() {
		inspection.setUnitId(sclController.getUnitId());
		sclController.getSclConcernStorage().update(inspection.getConcerns());
		sclController.getSclOperatorStorage().setLastSCLinspection(user, startTime);

		if (isCompletedWithinGracePeriod())
			sclController.getStateModelDriver().fireStateChange("completed");
		else
			sclController.getStateModelDriver().fireStateChange("notCompletedWithinGracePeriod");
	}

	/**
	 * Keys 112, 114 and 117 are registered with the names prev, next and clear at positions 0, 1
	 * and 2. Keys 37 and 39 are extra bindings for prev and next.
	 */
	void fillActionBar(final SCLDialogPanel dialogPanel, final ActionListeners listeners) {
		if (listeners.prevEnabled) {
			dialogPanel.addAnswer(112, listeners.prev, "prev", 0);
			dialogPanel.addAnswer(37, listeners.prev);
		}

		if (listeners.nextEnabled) {
			dialogPanel.addAnswer(114, listeners.next, "next", 1);
			dialogPanel.addAnswer(39, listeners.next);
		}

		if (listeners.clearEnabled)
			dialogPanel.addAnswer(117, listeners.clear, "clear", 2);
	}

	/**
	 * Fires "delinquent" once the grace period has elapsed, unless finishing or leaving run()
	 * cancelled it first.
	 */
	static class SCLFillTimoutTask extends TimerTask {

		private final Inspection owner;

		SCLFillTimoutTask(Inspection inspection) {
			this.owner = inspection;
		}

		public void run() {
			owner.sclController.getStateModelDriver().fireStateChange("delinquent");
		}
	}

	/**
	 * Mutable holder that tells fillActionBar which actions exist and which are enabled on the
	 * current page.
	 */
	class ActionListeners {
		Runnable clear;

		Runnable next;

		Runnable prev;

		boolean clearEnabled;

		boolean nextEnabled;

		boolean prevEnabled;
	}

}
