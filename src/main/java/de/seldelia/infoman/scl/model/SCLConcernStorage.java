/*
 * Keeps the active concerns in memory, keyed by question id, and mirrors them to a properties file
 * through SCLPersistenceUtil. load replaces the map from the file without writing it back. Each
 * later change, whether add, clear or update, rewrites the file through store, which logs instead
 * of throwing on failure. The map holds one concern per question id, so adding a concern for a
 * question already present replaces the old one. Changes run under the storage's lock, so map
 * edits and file writes do not interleave.
 */
package de.seldelia.infoman.scl.model;

import de.seldelia.util.io.LazyIOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SCLConcernStorage
{
	private static final Log log = LogFactory.getLog(SCLConcernStorage.class);

	private static final String STORAGE_COMMENT = "Active Concerns";

	private final File concernStorageFile;
	/**
	 * Predicated map: putting a non-Integer key or a non-SCLConcern value throws
	 * IllegalArgumentException, and this also holds for load and update, which put into it.
	 */
	private final Map activeConcerns = MapUtils.predicatedMap(new HashMap(), PredicateUtils.instanceofPredicate(Integer.class), PredicateUtils
			.instanceofPredicate(SCLConcern.class));


	public SCLConcernStorage()
	{
		// Default location is the file activeConcerns in the scl folder under the working
		// directory.
		this(new File(System.getProperty("user.dir"), "scl" + File.separator + "activeConcerns"));
	}


	protected SCLConcernStorage(File concernStorage)
	{
		concernStorageFile = concernStorage;
	}


	public void addConcerns(Collection concerns)
	{
		addConcerns(concerns, true);
	}


	public synchronized void clearAllConcerns()
	{
		activeConcerns.clear();
		store();
	}


	public synchronized void clearConcerns(Collection concerns)
	{
		for (Iterator it = concerns.iterator(); it.hasNext();)
		{
			SCLConcern concern = (SCLConcern) it.next();
			// Removal goes by question id alone, so whatever concern is stored for that question
			// is dropped, even if it is a different object.
			activeConcerns.remove(new Integer(concern.getSclQuestionId()));
		}
		store();
	}


	/**
	 * Clears all concerns that are not refered by checklist.
	 *
	 * @param checklist
	 * @param concernClearances to fill with the concerns that have been deleted.
	 * @return the result of storing the remaining concerns.
	 */
	public synchronized boolean clearOutdatedConcerns(SCLChecklist checklist, Collection concernClearances)
	{
		final boolean trace = log.isTraceEnabled();

		// Walks the live values view of activeConcerns; it.remove() therefore deletes the entry
		// from the map itself, which a plain loop over a copy would not.
		for (Iterator it = getAllConcerns().iterator(); it.hasNext();)
		{
			SCLConcern concern = (SCLConcern) it.next();

			if (!checklist.containsQuestion(concern.getSclQuestionId()))
			{
				if (trace)
				{
					log.trace("clearOutdatedConcerns() cleared by SCLUpdate. " + concern);
				}

				concernClearances.add(concern);
				it.remove();
			}
		}

		// Gives back the result of store, which is false whenever storing fails.
		return store();
	}


	public synchronized Collection getAllConcerns()
	{
		// Returns the map's live values view, not a copy; removing through it removes the concern
		// from the storage.
		return activeConcerns.values();
	}


	/**
	 * @param question
	 * @return the concern for the given question or <code>null</code> if no such instance exists.
	 */
	public SCLConcern getConcern(SCLQuestion question)
	{
		// Looks up by the question's id; a null question throws NullPointerException.
		return getConcern(question.getId());
	}


	public synchronized void load()
		throws IOException
	{
		// Cleared before the file check, so a missing file leaves the storage empty instead of
		// keeping old concerns.
		activeConcerns.clear();
		if (concernStorageFile.exists())
		{
			FileInputStream in = new FileInputStream(concernStorageFile);
			Properties properties = new Properties();
			try
			{
				properties.load(in);
			}
			finally
			{
				in.close();
			}
			Collection concerns = SCLPersistenceUtil.loadSCLConcerns(properties);
			// Passing false skips store, since the data was just read from that file.
			addConcerns(concerns, false);
		}
	}


	/**
	 * Adds unknown concerns to activeConcerns. For already stored concerns the stored id is copied to the given
	 * concern and the usable flag of the given concern to the stored one.
	 *
	 * @param concerns
	 */
	public synchronized void update(Collection concerns)
	{
		// Empty input returns before store, so the file is not touched.
		if (concerns.isEmpty())
		{
			return;
		}

		for (Iterator it = concerns.iterator(); it.hasNext();)
		{
			SCLConcern concern = (SCLConcern) it.next();

			SCLConcern storedConcern = getConcern(concern.getSclQuestionId());
			if (storedConcern == null)
			{
				addConcernToMap(activeConcerns, concern);
			}
			else
			{
				// For a known question, ids and flags move in opposite directions. Example: stored
				// id 7 and usable true, incoming id 0 and usable false; the incoming concern gets
				// id 7 and the stored one becomes unusable, and the stored one keeps its remark.
				concern.setId(storedConcern.getId());
				storedConcern.setUsable(concern.isUsable());
			}
		}

		store();
	}


	/**
	 * Sets the ids of the stored concerns from the given responses.
	 *
	 * @param inspectionResponse
	 * @throws IOException
	 */
	public synchronized void update(SCLInspectionResponse inspectionResponse)
		throws IOException
	{
		for (Iterator it = inspectionResponse.getConcernResponses().iterator(); it.hasNext();)
		{
			SCLConcernResponse concernResponse = (SCLConcernResponse) it.next();
			SCLConcern concern = getConcern(concernResponse.getSclQuestionId());
			if (concern != null)
			{
				concern.setId(concernResponse.getId());
			}
			else
			{
				log.warn("update() concern expected but not found. Maybe cleared during update. questionId: " + concernResponse.getSclQuestionId());
			}
		}

		store();
	}


	/**
	 * Keys by question id, so a second concern for the same question replaces the first in the
	 * given map.
	 */
	protected void addConcernToMap(Map map, SCLConcern concern)
	{
		map.put(new Integer(concern.getSclQuestionId()), concern);
	}


	protected synchronized void addConcerns(Collection concerns, boolean store)
	{
		// The input is first collected in a local map and then merged with putAll; within the
		// input, a later concern for the same question id overrides an earlier one.
		Map map = new HashMap(concerns.size());
		for (Iterator it = concerns.iterator(); it.hasNext();)
		{
			SCLConcern concern = (SCLConcern) it.next();
			addConcernToMap(map, concern);
		}

		activeConcerns.putAll(map);

		if (store)
		{
			store();
		}
	}


	protected SCLConcern getConcern(int questionId)
	{
		return (SCLConcern) activeConcerns.get(new Integer(questionId));
	}


	/**
	 * Touches the file if absent, serializes every active concern, and hands the bytes to
	 * writeIfNecessary. Any exception, IOException included, is logged and turned into false, so
	 * callers learn of failure only from the return value.
	 */
	protected boolean store()
	{
		try
		{
			if (!concernStorageFile.exists())
			{
				FileUtils.touch(concernStorageFile);
			}

			Properties properties = SCLPersistenceUtil.save(activeConcerns.values());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			properties.store(out, STORAGE_COMMENT);
			return LazyIOUtil.writeIfNecessary(concernStorageFile, out.toByteArray());
		}
		catch (Exception ex)
		{
			log.error("store() run into", ex);
			return false;
		}
	}
}
