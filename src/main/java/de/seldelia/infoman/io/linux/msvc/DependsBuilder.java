/*
 * Edits an ordered list of service names without duplicates, inserting at the top, at the bottom,
 * or next to a reference name, and reports whether the list differs from the snapshot taken at
 * construction.
 */
package de.seldelia.infoman.io.linux.msvc;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DependsBuilder {
	public static final int BOTTOM = 0;
	public static final int TOP = 1;
	public static final int BEFORE = 2;
	public static final int AFTER = 3;
	
	private static final Log log = LogFactory.getLog(DependsBuilder.class); 
	
	private final List depends;
	/**
	 * Snapshot of the list's contents at construction; isModified compares against it, so removing
	 * a name and re-adding it in its old position counts as unmodified.
	 */
	private final List dependsCopy;
	
	
	public DependsBuilder() {
		this(new ArrayList());
	}
	
	public DependsBuilder(List depends) {
		this.depends = depends;
		this.dependsCopy = new ArrayList(depends);
	}
	
	public void add(MinitService service) {
		this.add(service.getName());
	}
	
	public void add(String service) {
		this.add(service, BOTTOM);
	}
	
	public boolean add(MinitService service, int position) {
		return this.add(service.getName(), position);
	}
	
	/**
	 * Returns false and leaves the list unchanged when the name is already present; BEFORE and
	 * AFTER throw here.
	 */
	public boolean add(String service, int position) {
		if (depends.contains(service)) return false;
		switch (position) {
			case BOTTOM: {
				depends.add(service);
				break;
			}
			case TOP: {
				depends.add(0, service);
				break;
			}
			default: {
				throw new IllegalArgumentException("only TOP and BOTTOM are allowed");
			}
		}
		return true;
	}
	
	public boolean add(MinitService service, int position, String reference) {
		return this.add(service.getName(), position, reference);
	}
	
	public boolean add(String service, int position, String reference) {
		if (depends.contains(service)) return false;
		// A missing reference falls back to TOP for BEFORE and to BOTTOM for AFTER; for example,
		// [a, b] with c AFTER a gives [a, c, b].
		int referenceIndex = depends.indexOf(reference);
		switch (position) {
			case BEFORE: {
				if (referenceIndex > -1) depends.add(referenceIndex, service);
				else add(service, TOP);
				break;
			}
			case AFTER: {
				if (referenceIndex > -1) depends.add(referenceIndex + 1, service);
				else add(service, BOTTOM);
				break;
			}
			default: {
				throw new IllegalArgumentException("only BEFORE and AFTER are allowed");	
			}
		}
		return true;
	}
	
	
	/**
	 * @return the depends
	 */
	public List getDepends() {
		// Returns the live list, so caller edits bypass the duplicate check.
		return depends;
	}
	
	public boolean isModified() {
		return (! depends.equals(dependsCopy));
	}
	
	public boolean remove(String service) {
		return depends.remove(service);
	}
	
	public boolean remove(MinitService service) {
		return this.remove(service.getName());
	}
	
	
}
