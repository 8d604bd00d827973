/*
 * Handles a console command that reads, writes or deletes named entries in the shared
 * Main.blackboard store, echoing each item's name, runtime class and formatted value to the
 * writer. parameters[0] picks get, set or remove, ignoring case, and parameters[1] names the item.
 * For set, createObject builds the value by reflection, and format renders every value that is
 * echoed.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.Main;
import de.seldelia.util.control.CommandHandler;
import de.seldelia.util.text.TextUtil;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BlackboardCommand implements CommandHandler {

  /**
   * Logger.
   */
  private static final Log log = LogFactory.getLog(BlackboardCommand.class);

  /**
   * {@inheritDoc}
   * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], 
   * java.io.PrintWriter)
   */
  public void execute(String[] parameters, PrintWriter out) {
    if (parameters == null)
      throw new IllegalArgumentException("parameters cannot be null");
    
    if (parameters.length < 2) 
      throw new IllegalArgumentException(
          "parameters must have a length of two or more");

    if (parameters[0].equalsIgnoreCase("get")) {

      // A missing item is not an error: it prints type=null and value=[null].
      Object o = Main.blackboard.get(parameters[1]);

      out.print("Blackboard: ");
      out.print("get ");
      out.print("item=");
      out.print(parameters[1]);
      out.print(" type=");
      if (o != null) out.print(o.getClass().getName()); else out.print("null");
      out.print(" value=");
      out.println(format(o));

    } else if (parameters[0].equalsIgnoreCase("set")) {

      // Three parameters mean a Boolean built from parameters[2], e.g. "set debug true". Four mean
      // the type and then the value, e.g. "set count Integer 5". Boolean's String constructor
      // gives true only for "true" in any letter case, so "yes" stores false.
      if (parameters.length < 3) 
        throw new IllegalArgumentException("not enough parameters");

      Object o = null;
      if (parameters.length == 3)
        o = createObject("Boolean", parameters[2]);
      else
        o = createObject(parameters[2], parameters[3]);

      if (o != null) {
        Main.blackboard.put(parameters[1], o);

        out.print("Blackboard: ");
        out.print("set ");
        out.print("item=");
        out.print(parameters[1]);
        out.print(" type=");
        out.print(o.getClass().getName());
        out.print(" value=");
        out.println(format(o));
        
      }
    } else if (parameters[0].equalsIgnoreCase("remove")) {

      Object o = Main.blackboard.remove(parameters[1]);

      out.print("Blackboard: ");
      out.print("removed ");
      out.print("item=");
      out.print(parameters[1]);
      out.print(" type=");
      if (o != null) out.print(o.getClass().getName()); else out.print("null");
      out.print(" value=");
      out.println(format(o));

    } else
      throw new IllegalArgumentException("unkown parameter");
  }

  /**
   * Returns "[null]" for null, uses TextUtil.toString for Float and Double, and uses toString for
   * everything else, Integer included.
   */
  public String format(Object o) {
    
    if (o == null) return "[null]";
    
    String s = null;
    if (o instanceof Integer) {
      s = o.toString();
    } else if (o instanceof Float || o instanceof Double) {
      s = TextUtil.toString(o);
    } else
      s = o.toString();

    return s;
  }

  /**
   * Tries typeName as a full class name first, then under java.lang, so "Integer" resolves to
   * java.lang.Integer. It then calls the type's String constructor with value, or for Character
   * the char constructor with the first character of value.
   */
  protected Object createObject(String typeName, String value) {
    Object o;
    try {
      Class type = null;

      try {
        type = Class.forName(typeName);
      }
      catch (ClassNotFoundException ex) {
        type = Class.forName("java.lang." + typeName);
      }

      Constructor constructor = null;
      Object valueObj = null;
      if (type.equals(Character.class)) {
        constructor = type.getConstructor(new Class[]{char.class});
        valueObj = new Character(value.charAt(0));
      }
      else {
        constructor = type.getConstructor(
            new Class[]{String.class});
        valueObj = value;
      }
      o = constructor.newInstance(new Object[]{valueObj});
    }
    catch (Exception ex) {
      // Every failure is logged and rethrown as an IllegalArgumentException carrying only the
      // cause's message. Examples are an unknown class, a type without the needed constructor, an
      // empty value for Character, or Integer given "abc".
      log.error("createObject() runs into", ex);
      throw new IllegalArgumentException(ex.getMessage());
    }
    return o;
  }
}
