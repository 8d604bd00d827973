/*
 * Reads and writes a checklist kept as a properties file, converting between the file and
 * SCLChecklist through SCLPersistenceUtil. getChecklist parses the file. update serializes a
 * checklist and writes it only when LazyIOUtil reports a change. On a change it has the given
 * SCLConcernStorage drop concerns whose question is no longer in the checklist, and returns those
 * concerns. Both methods synchronize on the adapter, so one instance never reads while it writes.
 */
package de.seldelia.infoman.scl.model;

import de.seldelia.util.io.LazyIOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SCLCecklistAdapter
{
	private static final Log log = LogFactory.getLog(SCLCecklistAdapter.class);

	private final File sclChecklistFile;


	public SCLCecklistAdapter()
	{
		// Default location is the file safetyChecklist in the scl folder under the working
		// directory.
		this(new File(System.getProperty("user.dir") + File.separator + "scl", "safetyChecklist"));
	}


	protected SCLCecklistAdapter(File sclChecklistFile)
	{
		if (sclChecklistFile == null)
		{
			throw new IllegalArgumentException("parameter sclChecklistFile cannot be null");
		}

		this.sclChecklistFile = sclChecklistFile;
	}


	/**
	 * A missing file ends in an IOException from FileInputStream; no default checklist is built.
	 */
	public synchronized SCLChecklist getChecklist()
		throws IOException
	{
		InputStream in = new FileInputStream(sclChecklistFile);
		Properties properties = new Properties();
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}

		SCLChecklist sclChecklist = SCLPersistenceUtil.loadSCLChecklist(properties);
		return sclChecklist;
	}


	public synchronized Collection update(SCLChecklist checklist, SCLConcernStorage concernStorage)
		throws IOException
	{
		Properties scl = SCLPersistenceUtil.save(checklist);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scl.store(out, "");

		if (!sclChecklistFile.exists())
		{
			FileUtils.touch(sclChecklistFile);
		}

		boolean changed = LazyIOUtil.writeIfNecessary(sclChecklistFile, out.toByteArray());
		if (changed)
		{
			// The predicated collection accepts only SCLConcern instances; adding anything else
			// throws IllegalArgumentException.
			Collection concernClearances = CollectionUtils.predicatedCollection(new ArrayList(), PredicateUtils
					.instanceofPredicate(SCLConcern.class));
			concernStorage.clearOutdatedConcerns(checklist, concernClearances);
			return concernClearances;
		}
		else
		{
			// An unchanged file clears no concerns, so the immutable shared empty list is
			// returned.
			return Collections.EMPTY_LIST;
		}
	}
}
