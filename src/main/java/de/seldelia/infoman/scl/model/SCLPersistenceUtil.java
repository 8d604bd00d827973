/*
 * Converts the checklist model objects to and from flat java.util.Properties maps, with nested
 * questions, responses and concerns stored under numbered key prefixes. Each save overload writes
 * one object type and, except the bare concern collection, tags the map with an action value under
 * scl.action, which no load method reads back. The matching loader reads the same keys, fetching
 * repeated entries through ConfigParserUtil.getPropertiesArray on the prefix that save numbers
 * from zero. The key constants at the bottom are the contract between both directions, so renaming
 * one leaves that field unreadable in maps saved earlier.
 */
package de.seldelia.infoman.scl.model;

import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.config.PropertiesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SCLPersistenceUtil {

	/**
	 * Used only for per-response trace output while loading a checklist.
	 */
	private static final Log log = LogFactory.getLog(SCLPersistenceUtil.class);

	/**
	 * Instances carry no state; every method is static.
	 */
	protected SCLPersistenceUtil() {
	}

	/**
	 * Builds a checklist from a map in the layout save(SCLChecklist) writes. When the empty flag
	 * is true it returns right after setting it, so id, name, times and questions keep their
	 * defaults. Questions and responses are added in the array order getPropertiesArray returns.
	 */
	public static SCLChecklist loadSCLChecklist(Properties p) {
		SCLChecklist checklist = new SCLChecklist();

		checklist.setEmpty(ConfigParserUtil.parseBoolean(p.getProperty(KEY_EMPTY_FLAG)));
		// An empty checklist is saved with only its flag, so nothing else is read here.
		if (checklist.isEmpty()) {
			return checklist;
		}
		checklist.setId(ConfigParserUtil.getInteger(p, KEY_ID));
		checklist.setName(p.getProperty(KEY_NAME));
		checklist.setBeginTime(ConfigParserUtil.parseLong(p.getProperty(KEY_BEGIN_TIME)));
		checklist.setCompletionTime(ConfigParserUtil.getInteger(p, KEY_COMPLETION_TIME));
		checklist.setForceDriverInspection(ConfigParserUtil.parseBoolean(p.getProperty(KEY_INSPECTION_FLAG)));
		checklist.setOperatingPeriodDuration(ConfigParserUtil.getInteger(p, KEY_OPERATING_PERIOD_DURATION));
		checklist.setGracePeriod(ConfigParserUtil.getInteger(p, KEY_GRACE_PERIOD));
		checklist.setRandomOrder(ConfigParserUtil.parseBoolean(p.getProperty(KEY_RANDOM_ORDER)));
		checklist.setOperatorUsableText(p.getProperty(KEY_OPERATOR_USABLE_TEXT));
		checklist.setOperatorUnUsableText(p.getProperty(KEY_OPERATOR_UNUSABLE_TEXT));
		checklist.setMechanicUsableText(p.getProperty(KEY_MECHANIC_USABLE_TEXT));
		checklist.setMechanicUnUsableText(p.getProperty(KEY_MECHANIC_UNUSABLE_TEXT));
		
		// Save numbers these as scl.question.0, scl.question.1 and so on, and each element is then
		// read with the short entry keys id, name, text and random.
		Properties[] questions = ConfigParserUtil.getPropertiesArray(p, KEY_QUESTION);
		for (int i = 0; i < questions.length; i++) {
			SCLQuestion question = new SCLQuestion();
			question.setId(ConfigParserUtil.getInteger(questions[i], KEY_ITEM_ID));
			question.setName(questions[i].getProperty(KEY_ITEM_NAME));
			question.setQuestionText(questions[i].getProperty(KEY_TEXT));
			question.setRandomResponseOrder(ConfigParserUtil.parseBoolean(questions[i].getProperty(KEY_RANDOM)));
			
			// Responses sit one level deeper, e.g. the second response of the first question is
			// saved under scl.question.0.response.1.text.
			Properties[] responses = ConfigParserUtil.getPropertiesArray(questions[i], KEY_RESPONSE);
			for (int j = 0; j < responses.length; j++) {
				// The guard keeps the string building and the PropertiesUtil.toString call from
				// running when trace output is off.
				if (log.isTraceEnabled()) {
					log.trace(new StringBuffer().append(i).append("/").append(j).append(":").append(PropertiesUtil.toString(responses[j])).toString());
				}
				SCLResponse response = new SCLResponse();
				response.setId(ConfigParserUtil.getInteger(responses[j], KEY_ITEM_ID));
				response.setText(responses[j].getProperty(KEY_TEXT));
				response.setConcernLevel(ConfigParserUtil.getInteger(responses[j], KEY_LEVEL));
				response.setUsable(ConfigParserUtil.parseBoolean(responses[j].getProperty(KEY_USABLE)));
				response.setDriverMessage(responses[j].getProperty(KEY_MESSAGE));
				
				question.addResponse(response);
			}
			checklist.addQuestion(question);
		}
		return checklist;
	}

	/**
	 * Reads the map save(SCLConcernClearList) writes. That save also writes level and usable for
	 * each concern through save(Collection), but this loader reads only id, qid, rid, cleared and
	 * remark, so those two fields keep their defaults.
	 */
	public static SCLConcernClearList loadSCLConcernClearList(Properties p) {
		SCLConcernClearList clearList = new SCLConcernClearList();
		
		clearList.setInspectionUser(p.getProperty(KEY_INSPECTION_USER));
		clearList.setUnitId(ConfigParserUtil.parseLong(p.getProperty(KEY_UNIT_ID)));
		clearList.setCreateTime(ConfigParserUtil.parseLong(p.getProperty(KEY_CREATE_TIME)));
		
		Properties[] concerns = ConfigParserUtil.getPropertiesArray(p, KEY_CONCERN);
		for (int i = 0; i < concerns.length; i++) {
			SCLConcern concern = new SCLConcern();
			concern.setId(ConfigParserUtil.parseLong(concerns[i].getProperty(KEY_ITEM_ID)));
			concern.setSclQuestionId(ConfigParserUtil.getInteger(concerns[i], KEY_QID));
			concern.setSclResponseId(ConfigParserUtil.getInteger(concerns[i], KEY_RID));
			concern.setCleared(ConfigParserUtil.parseBoolean(concerns[i].getProperty(KEY_CLEARED)));
			concern.setRemark(concerns[i].getProperty(KEY_REMARK));
			
			clearList.addClearedConcern(concern);
		}
		return clearList;
	}

	/**
	 * Unlike the other loaders, returns a raw Collection of SCLConcern in input order and treats
	 * level and usable as optional.
	 */
	public static Collection loadSCLConcerns(Properties p) {
		Collection list = new ArrayList();
		
		Properties[] concerns = ConfigParserUtil.getPropertiesArray(p, KEY_CONCERN);
		for (int i = 0; i < concerns.length; i++) {
			SCLConcern concern = new SCLConcern();
			concern.setId(ConfigParserUtil.parseLong(concerns[i].getProperty(KEY_ITEM_ID)));
			concern.setSclQuestionId(ConfigParserUtil.getInteger(concerns[i], KEY_QID));
			concern.setSclResponseId(ConfigParserUtil.getInteger(concerns[i], KEY_RID));
			concern.setCleared(ConfigParserUtil.parseBoolean(concerns[i].getProperty(KEY_CLEARED)));
			// Level is set only when its key exists; otherwise the concern keeps whatever level it
			// was created with.
			if (concerns[i].getProperty(KEY_LEVEL) != null) {
				concern.setConcernLevel(ConfigParserUtil.getInteger(concerns[i], KEY_LEVEL));
			}
			// A missing usable key counts as usable, so concern blocks saved without it load as
			// usable rather than being passed to parseBoolean.
			if (concerns[i].getProperty(KEY_USABLE) == null) {
				concern.setUsable(true);
			} else {
				concern.setUsable(ConfigParserUtil.parseBoolean(concerns[i].getProperty(KEY_USABLE)));
			}
			concern.setRemark(concerns[i].getProperty(KEY_REMARK));
			
			list.add(concern);
		}
		return list;
	}

	/**
	 * Counterpart of save(SCLInspection): checklist id under scl.id, user, unit and create time,
	 * then each concern's id, qid, rid and remark. Cleared, level and usable are not part of this
	 * format.
	 */
	public static SCLInspection loadSCLInspection(Properties p) {
		SCLInspection sclInspection = new SCLInspection();
		
		sclInspection.setSclChecklistId(ConfigParserUtil.getInteger(p, KEY_ID));
		sclInspection.setInspectionUserId(p.getProperty(KEY_INSPECTION_USER));
		sclInspection.setUnitId(ConfigParserUtil.parseLong(p.getProperty(KEY_UNIT_ID)));
		sclInspection.setCreateTime(ConfigParserUtil.parseLong(p.getProperty(KEY_CREATE_TIME)));
		Properties[] concerns = ConfigParserUtil.getPropertiesArray(p, KEY_CONCERN);
		for (int i = 0; i < concerns.length; i++) {
			SCLConcern concern = new SCLConcern();
			// Save leaves this key out when the concern id is 0, so it can be absent here.
			concern.setId(ConfigParserUtil.parseLong(concerns[i].getProperty(KEY_ITEM_ID)));
			concern.setSclQuestionId(ConfigParserUtil.getInteger(concerns[i], KEY_QID));
			concern.setSclResponseId(ConfigParserUtil.getInteger(concerns[i], KEY_RID));
			concern.setRemark(concerns[i].getProperty(KEY_REMARK));
			
			sclInspection.addConcern(concern);
		}
		return sclInspection;
	}

	/**
	 * Counterpart of save(SCLInspectionResponse): only the checklist id and each concern's id, qid
	 * and rid are carried.
	 */
	public static SCLInspectionResponse loadSCLInspectionResponse(Properties p) {
		SCLInspectionResponse sclInspectionResponse = new SCLInspectionResponse();
		
		sclInspectionResponse.setSclChecklistId(ConfigParserUtil.getInteger(p, KEY_ID));
		Properties[] concerns = ConfigParserUtil.getPropertiesArray(p, KEY_CONCERN);
		for (int i = 0; i < concerns.length; i++) {
			SCLConcernResponse concern = new SCLConcernResponse();
			concern.setId(ConfigParserUtil.parseLong(concerns[i].getProperty(KEY_ITEM_ID)));
			concern.setSclQuestionId(ConfigParserUtil.getInteger(concerns[i], KEY_QID));
			concern.setSclResponseId(ConfigParserUtil.getInteger(concerns[i], KEY_RID));
			
			sclInspectionResponse.addConcernResponse(concern);
		}
		return sclInspectionResponse;
	}

	/**
	 * Writes the layout loadSCLChecklist reads. An empty checklist yields the single entry
	 * scl.empty=true with no action. Otherwise Properties.setProperty throws NullPointerException
	 * on a null value, so the name, each question text, and each response's text and driver
	 * message must be non-null. The four role texts and question names go through
	 * PropertiesUtil.setPropertyLazy instead.
	 */
	public static Properties save(SCLChecklist checklist) {
		Properties p = new Properties();
		
		p.setProperty(KEY_EMPTY_FLAG, Boolean.toString(checklist.isEmpty()));
		if (checklist.isEmpty()) {
			return p;
		}
		p.setProperty(ACTION, "scl_update");
		p.setProperty(KEY_ID, Integer.toString(checklist.getId()));
		p.setProperty(KEY_NAME, checklist.getName());
		p.setProperty(KEY_BEGIN_TIME, Long.toString(checklist.getBeginTime()));
		p.setProperty(KEY_COMPLETION_TIME, Integer.toString(checklist.getCompletionTime()));
		p.setProperty(KEY_INSPECTION_FLAG, Boolean.toString(checklist.isForceDriverInspection()));
		p.setProperty(KEY_OPERATING_PERIOD_DURATION, Integer.toString(checklist.getOperatingPeriodDuration()));
		p.setProperty(KEY_GRACE_PERIOD, Integer.toString(checklist.getGracePeriod()));
		p.setProperty(KEY_RANDOM_ORDER, Boolean.toString(checklist.isRandomOrder()));
		PropertiesUtil.setPropertyLazy(p, KEY_OPERATOR_USABLE_TEXT, checklist.getOperatorUsableText());
		PropertiesUtil.setPropertyLazy(p, KEY_OPERATOR_UNUSABLE_TEXT, checklist.getOperatorUnUsableText());
		PropertiesUtil.setPropertyLazy(p, KEY_MECHANIC_USABLE_TEXT, checklist.getMechanicUsableText());
		PropertiesUtil.setPropertyLazy(p, KEY_MECHANIC_UNUSABLE_TEXT, checklist.getMechanicUnUsableText());
			
		// Questions are fetched by index from 0 to count minus 1, so key numbers follow the
		// checklist's own order; three questions give the prefixes scl.question.0 to
		// scl.question.2.
		int questionCount = checklist.getQuestions().size();
		for (int i = 0; i < questionCount; i++) {
			SCLQuestion question = checklist.getQuestionByIndex(i);
			p.setProperty(KEY_QUESTION + "." + i + "." + KEY_ITEM_ID, Integer.toString(question.getId()));
			PropertiesUtil.setPropertyLazy(p, KEY_QUESTION + "." + i + "." + KEY_ITEM_NAME, question.getName());
			p.setProperty(KEY_QUESTION + "." + i + "." + KEY_TEXT, question.getQuestionText());
			p.setProperty(KEY_QUESTION + "." + i + "." + KEY_RANDOM, Boolean.toString(question.isRandomResponseOrder()));
			
			int responseCount = question.getResponses().size();
			for (int j = 0; j < responseCount; j++) {
				SCLResponse response = question.getResponse(j);
				p.setProperty(KEY_QUESTION + "." + i + "." + KEY_RESPONSE + "." + j + "." + KEY_ITEM_ID, Integer.toString(response.getId()));
				p.setProperty(KEY_QUESTION + "." + i + "." + KEY_RESPONSE + "." + j + "." + KEY_TEXT, response.getText());
				p.setProperty(KEY_QUESTION + "." + i + "." + KEY_RESPONSE + "." + j + "." + KEY_LEVEL, Integer.toString(response.getConcernLevel()));
				p.setProperty(KEY_QUESTION + "." + i + "." + KEY_RESPONSE + "." + j + "." + KEY_USABLE, Boolean.toString(response.isUsable()));
				p.setProperty(KEY_QUESTION + "." + i + "." + KEY_RESPONSE + "." + j + "." + KEY_MESSAGE, response.getDriverMessage());
			}
		}
		return p;
	}

	/**
	 * Inspection layout: action scl_inspection, checklist id, user, unit and create time, then one
	 * numbered block per concern in iteration order. The inspection user is written without a null
	 * check, so it must be set before saving.
	 */
	public static Properties save(SCLInspection sclInspection) {
		Properties p = new Properties();
		
		p.setProperty(ACTION, "scl_inspection");
		p.setProperty(KEY_ID, Integer.toString(sclInspection.getSclChecklistId()));
		p.setProperty(KEY_INSPECTION_USER, sclInspection.getInspectionUserId());
		p.setProperty(KEY_UNIT_ID, Long.toString(sclInspection.getUnitId()));
		p.setProperty(KEY_CREATE_TIME, Long.toString(sclInspection.getCreateTime()));
		int i = 0;
		// i advances in the loop update together with the iterator, so blocks are numbered 0, 1, 2
		// without gaps even when a concern's id is left out.
		for (Iterator iterator = sclInspection.getConcerns().iterator(); iterator.hasNext(); i++) {
			SCLConcern concern = (SCLConcern) iterator.next();
			// An id of 0 is not written, so that block carries only qid, rid and perhaps a remark.
			if (concern.getId() != 0) {
				p.setProperty(KEY_CONCERN + "." + i + "." + KEY_ITEM_ID, Long.toString(concern.getId()));
			}
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_QID, Integer.toString(concern.getSclQuestionId()));
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_RID, Integer.toString(concern.getSclResponseId()));
			if (concern.getRemark() != null) {
				p.setProperty(KEY_CONCERN + "." + i + "." + KEY_REMARK, concern.getRemark());
			}
		}
		return p;
	}

	/**
	 * Writes action scl_inspection_response, the checklist id, and each concern's id, qid and rid,
	 * numbered from 0 in iteration order.
	 */
	public static Properties save(SCLInspectionResponse sclInspectionResponse) {
		Properties p = new Properties();
		
		p.setProperty(ACTION, "scl_inspection_response");
		p.setProperty(KEY_ID, Integer.toString(sclInspectionResponse.getSclChecklistId()));
		int i = 0;
		for (Iterator iterator = sclInspectionResponse.getConcernResponses().iterator(); iterator.hasNext(); i++) {
			SCLConcernResponse concern = (SCLConcernResponse) iterator.next();
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_ITEM_ID, Long.toString(concern.getId()));
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_QID, Integer.toString(concern.getSclQuestionId()));
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_RID, Integer.toString(concern.getSclResponseId()));
		}
		return p;
	}

	/**
	 * Writes the header fields itself and hands the concerns to save(Collection). putAll merges
	 * the two maps, and because every concern key starts with scl.concern. it never overwrites a
	 * header key. The inspection user is written only when non-null.
	 */
	public static Properties save(SCLConcernClearList sclConcernClearList) {
		Properties p = new Properties();
		
		p.setProperty(ACTION, "scl_clear");
		if (sclConcernClearList.getInspectionUser() != null) {
			p.setProperty(KEY_INSPECTION_USER, sclConcernClearList.getInspectionUser());
		}
		p.setProperty(KEY_UNIT_ID, Long.toString(sclConcernClearList.getUnitId()));
		p.setProperty(KEY_CREATE_TIME, Long.toString(sclConcernClearList.getCreateTime()));
		Properties concerns = SCLPersistenceUtil.save(sclConcernClearList.getClearedConcerns());
		p.putAll(concerns);
		return p;
	}
	
	/**
	 * Shared concern block writer, also called on its own, in which case no action key is written.
	 * Every element must be an SCLConcern or the cast throws ClassCastException. Cleared, usable
	 * and level are always written and the remark only when non-null; a second concern without a
	 * remark yields just scl.concern.1.id, .qid, .rid, .cleared, .usable and .level.
	 */
	public static Properties save(Collection concerns) {
		Properties p = new Properties();
		
		int i = 0;
		for (Iterator iterator = concerns.iterator(); iterator.hasNext(); i++) {
			SCLConcern concern = (SCLConcern) iterator.next();
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_ITEM_ID, Long.toString(concern.getId()));
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_QID, Integer.toString(concern.getSclQuestionId()));
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_RID, Integer.toString(concern.getSclResponseId()));
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_CLEARED, Boolean.toString(concern.isCleared()));
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_USABLE, Boolean.toString(concern.isUsable()));
			p.setProperty(KEY_CONCERN + "." + i + "." + KEY_LEVEL, Integer.toString(concern.getConcernLevel()));
			if (concern.getRemark() != null) {
				p.setProperty(KEY_CONCERN + "." + i + "." + KEY_REMARK, concern.getRemark());
			}
		}
		return p;
	}
	
	// Top-level keys
	
	private static final String ACTION = "scl.action";
	/**
	 * When true, this is the only key in a saved checklist.
	 */
	private static final String KEY_EMPTY_FLAG = "scl.empty";
	
	private static final String KEY_BEGIN_TIME = "scl.beginTime";
	private static final String KEY_COMPLETION_TIME = "scl.completionTime";
	private static final String KEY_CREATE_TIME = "scl.createTime";
	private static final String KEY_GRACE_PERIOD = "scl.gracePeriod";
	private static final String KEY_ID = "scl.id";
	/**
	 * Carries the checklist's forceDriverInspection value, although the key text reads
	 * differently.
	 */
	private static final String KEY_INSPECTION_FLAG = "scl.altDriverInspection";
	private static final String KEY_INSPECTION_USER = "scl.inspectionUser";
	private static final String KEY_NAME = "scl.name";
	private static final String KEY_OPERATING_PERIOD_DURATION = "scl.operationPeriodDuration";
	private static final String KEY_OPERATOR_UNUSABLE_TEXT = "scl.operator.unusable.text";
	private static final String KEY_OPERATOR_USABLE_TEXT = "scl.operator.usable.text";
	private static final String KEY_MECHANIC_UNUSABLE_TEXT = "scl.mechanic.unusable.text";
	private static final String KEY_MECHANIC_USABLE_TEXT = "scl.mechanic.usable.text";
	/**
	 * Prefix for numbered question blocks, each of which nests its own response.N blocks.
	 */
	private static final String KEY_QUESTION = "scl.question";
	private static final String KEY_RANDOM_ORDER = "scl.randomOrder";
	private static final String KEY_UNIT_ID = "scl.unitId";
	/**
	 * Prefix for numbered concern blocks, shared by the inspection, inspection response, clear
	 * list and bare collection formats.
	 */
	private static final String KEY_CONCERN = "scl.concern";

	// Keys inside an indexed question, response or concern entry

	private static final String KEY_CLEARED = "cleared";
	/**
	 * Entry keys are appended after prefix.index., e.g. scl.concern.3.id.
	 */
	private static final String KEY_ITEM_ID = "id";
	private static final String KEY_LEVEL = "level";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_ITEM_NAME = "name";
	private static final String KEY_QID = "qid";
	private static final String KEY_RANDOM = "random";
	private static final String KEY_REMARK = "remark";
	private static final String KEY_RESPONSE = "response";
	private static final String KEY_RID = "rid";
	private static final String KEY_TEXT = "text";
	private static final String KEY_USABLE = "usable";
	
}
