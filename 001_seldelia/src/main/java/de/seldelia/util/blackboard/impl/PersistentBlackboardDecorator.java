/*
 * Wraps another blackboard and mirrors the values of chosen keys into a properties file, so they
 * can be restored later. Each value is stored as its class name, a space and a text form. For a
 * Date the text form is its millisecond time; for anything else it is its toString. load turns
 * each stored line back into an object by reflection and puts it into the wrapped blackboard.
 * setFilename must be called before load or save, or they throw IllegalStateException. Each change
 * to a persistent key rewrites the whole file.
 */
package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.util.blackboard.Blackboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistentBlackboardDecorator extends AbstractBlackboardDecorator {

  private static final Log log = LogFactory.getLog(PersistentBlackboardDecorator.class);

  /**
   * Holds the stored text for each key. put and putAll only write keys in persistentKeys here, but
   * load adds every entry found in the file.
   */
  private final Properties persistendItems = new Properties();
  /**
   * Chooses which keys put, putAll and remove mirror to the file. Changing this set rewrites
   * nothing, and entries already stored stay in the file.
   */
  private final Set persistentKeys = new HashSet();
  private String filename;
  
  public PersistentBlackboardDecorator(Blackboard blackboard) {
    super(blackboard);
  }
  
  public void addPersistentKey(String key) {
    persistentKeys.add(key);
  }
  
  public void addPersistentKeys(Set keys) {
    persistentKeys.addAll(keys);
  }
  
  public String getFilename() {
    return filename;
  }

  public Set getPersistentKeys() {
    return persistentKeys;
  }
  
  public synchronized void load() throws IOException {
    checkFilename();
    
    File file = new File(filename);
    // A missing file is not an error. The blackboard and the stored entries are left unchanged.
    if (!file.exists()) {
      log.trace("no persistent blackboard found");
      return;
    }
    
    InputStream is = new FileInputStream(file);
    try {
      persistendItems.load(is);
    } finally {
      is.close();
    }
    
    Object tmpObject;
    Map.Entry tmpEntry;
    for (Iterator ite = persistendItems.entrySet().iterator(); ite.hasNext();) {
      tmpEntry = (Map.Entry)ite.next();
      
      // An entry that cannot be rebuilt comes back as null and is skipped, so the other entries
      // still load.
      tmpObject = createObject((String)tmpEntry.getValue());
      if (tmpObject != null) {
        // super.put skips this class's put, so loading does not save once per entry. It also does
        // not check persistentKeys.
        super.put((String)tmpEntry.getKey(), tmpObject);
      }
    }
  }

  public void put(String key, Object item) {
    // The wrapped blackboard is updated first. A failure to persist is only logged, so the caller
    // never sees it.
    super.put(key, item);
    makePersistent(key, item);
  }
  
  public void putAll(Map items) {
    super.putAll(items);
    // Saves once for the whole map, even when none of its keys are persistent.
    makePersistent(items);
  }
  
  public Object remove(String key) {
    Object res = super.remove(key);
    
    // The key is only dropped from the file if it is still in persistentKeys at this moment.
    if (persistentKeys.contains(key)) {
      persistendItems.remove(key);
      try {
        save();
      } catch (Exception ex) {
        log.error("runs during remove " + key + " into", ex);
      }
    }
    
    return res;
  }
  
  public void removePersistentKey(String key) {
    persistentKeys.remove(key);
  }
  
  public void removePersistentKeys(Set keys) {
    persistentKeys.removeAll(keys);
  }
  
  public synchronized void save() throws IOException {
    checkFilename();
    
    // Replaces the whole file with the current stored entries.
    OutputStream out = new FileOutputStream(filename);
    try {
      persistendItems.store(out, "InfomanPersistentBlackboard");
    } finally {
      out.close();
    }
  }
  
  public void setFilename(String filename) {
    this.filename = filename;
  }

  protected void checkFilename() throws IllegalStateException {
    if ((filename == null) || (filename.equals(""))) {
      throw new IllegalStateException("set filename first");
    }
  }
  
  protected Object createObject(String stringRepresentaion) throws IllegalArgumentException {
    // Leading whitespace is stripped, then the text is split at its first space. For example,
    // "java.lang.Integer 42" gives new Integer("42"), and "java.util.Date 1000" gives new
    // Date(1000L). Text with no space is returned as a plain String. Any failure is reported and
    // gives null: an unknown class, a missing public constructor, or a number that does not parse.
    stringRepresentaion = stringRepresentaion.replaceFirst("^\\s+", "");
    
    String className = null;
    Object value = null;
    
    try {
      int index = stringRepresentaion.indexOf(' ');
      if (index < 0) {
        return stringRepresentaion;
      } else {
        className = stringRepresentaion.substring(0, index);
        value = stringRepresentaion.substring(index+1);
      }
      
      Class clazz = Class.forName(className);
      Class[] classArgument;
      
      // Dates are stored as milliseconds, so they need the long constructor. Every other class
      // needs a public String constructor.
      if (clazz.equals(Date.class)) {
        classArgument = new Class[]{ long.class };
        value = Long.valueOf((String)value);
      } else {
        classArgument = new Class[]{ String.class };
      }
      
      Constructor constructor = clazz.getConstructor(classArgument);
      
      return constructor.newInstance(value);
    } catch (Exception ex) {
      InfomanMain.reportError("persistentBlackboard "+className+" "+value, ex);
      return null;
    }
  }

  protected void makePersistent(Map map) {
    Iterator ite = map.entrySet().iterator();
    Map.Entry tmpEntry;
    
    try {
      while (ite.hasNext()) {
        tmpEntry = (Map.Entry)ite.next();
      
        if (persistentKeys.contains(tmpEntry.getKey())) {
          if (tmpEntry.getValue() != null) {
            // A null value removes the stored entry instead of writing it.
            persistendItems.setProperty((String)tmpEntry.getKey(), toString(tmpEntry.getValue()));
          } else {
            persistendItems.remove((String)tmpEntry.getKey());
          }
        }
      }
    
      save();
    } catch (Exception ex) {
      log.error("runs during persistent map into", ex);
    }
  }
  
  protected void makePersistent(String key, Object item) {
    if (persistentKeys.contains(key)) {
      try {
        if (item != null) {
          persistendItems.setProperty(key, toString(item));
        } else {
          persistendItems.remove(key);
        }
      
        save();
      } catch (Exception ex) {
        log.error("runs during persistent " + key + ":" + item + " into", ex);
      }
    }
  }
  
  protected String toString(Object obj) {
    StringBuffer buf = new StringBuffer();
    buf.append(obj.getClass().getName());
    buf.append(' ');
    // Writing the millisecond time lets createObject rebuild the Date through its long
    // constructor. Other values only round-trip if their class can rebuild itself from its
    // toString text.
    if (obj instanceof Date) {
      long time = ((Date)obj).getTime();
      buf.append(time);
    } else {
      buf.append(obj);
    }
    
    return buf.toString();
  }
}
