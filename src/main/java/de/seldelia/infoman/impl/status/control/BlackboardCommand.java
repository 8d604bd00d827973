package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.Main;
import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a command to read, write and remove a value from a blackboard.
 * <p>
 * syntax: blackboard get $param1
 * </p><p>
 * syntax: blackboard set $param1 $param2 $param3
 * </p><p>
 * syntax: blackboard remove $param1
 * </p>
 */
public class BlackboardCommand
    implements CommandHandler {

    /**
     * Logging instance.
     */
	private static final Log log = LogFactory.getLog(BlackboardCommand.class);

    /**
     * Number format to output the value.
     */
    private final static MessageFormat floatDigitFormat = new MessageFormat("{0,number,#0.000}");

    /**
     * Execute the command.
     * @param parameters The command parameters.
     * @param out The output stream.
     */
    public void execute(String[] parameters, PrintWriter out) {
        // check arguments
        if(parameters == null) {
            throw new IllegalArgumentException("parameters cannot be null");
        }
        if(parameters.length<2) {
            throw new IllegalArgumentException("parameters must have a length of two or more");
        }

        // read a blackboard value
        if(parameters[0].equalsIgnoreCase("get")) {
            Object obj = Main.blackboard.get(parameters[1]);

            out.print("Blackboard: get ");
            out.print("item="); out.print(parameters[1]);
            out.print(" type=");

            if(obj!=null) {
                out.print(obj.getClass().getName());
            } else {
                out.print("null");
            }
            out.print(" value=");
            out.println(format(obj));

        // create object or write a blackboard value
        } else if(parameters[0].equalsIgnoreCase("set")) {
            if(parameters.length<3) {
                throw new IllegalArgumentException("not enough parameters");
            }
            // if no class parameter, use Boolean.class
            Object obj = null;
            if(parameters.length == 3) {
                obj = createObject("Boolean", parameters[2]);
            } else {
                obj = createObject(parameters[2], parameters[3]);
            }
            if(obj!=null) {
                Main.blackboard.put(parameters[1], obj);

                out.print("Blackboard: set ");
                out.print("item="); out.print(parameters[1]);
                out.print(" type=");
                out.print(obj.getClass().getName());
                out.print(" value=");
                out.println(format(obj));
            }
        // remove object from Blackboard
        } else if(parameters[0].equalsIgnoreCase("remove")) {
            Object obj = Main.blackboard.remove(parameters[1]);

            out.print("Blackboard: removed ");
            out.print("item="); out.print(parameters[1]);
            out.print(" type=");

            if(obj!=null) {
                out.print(obj.getClass().getName());
            } else {
                out.print("null");
            }
            out.print(" value=");
            out.println(format(obj));

        // no known type
        } else {
            throw new IllegalArgumentException("unkown parameter");
        }
    }

    /**
     * Formats the output.
     * @param item The item to format.
     * @return The formated output.
     */
    public String format(Object item) {
        String result = null;
        if(item==null) {
            result = "[null]";
        } else if(item instanceof Integer) {
            result = item.toString();
        } else if(item instanceof Float || item instanceof Double) {
            result = floatDigitFormat.format(new Object[] { item });
        } else {
            result = item.toString();
        }
        return result;
    }

    /**
     * Create and initialise a object instance.
     * @param className The full qualified classname. If the class cannot be found, the "java.lang." string will be add.
     * @param value The value to set.
     * @return A new instance of a Class. Supported types are only those having a constructor with only one argument
     * of the type java.lang.String or java.lang.Character.
     */
    protected Object createObject(String className, String value) {
        Object obj = null;

        try {
            Class clazz = null;
            try {
                clazz = Class.forName(className);
            } catch(ClassNotFoundException ex) {
                clazz = Class.forName("java.lang."+className);
            }

            Constructor construct = null;
            Object initValue = null;
            
            if(clazz.equals(Character.class)) {
                construct = clazz.getConstructor( new Class[] { Character.TYPE });

                // use the first char of the string
                initValue = new Character(value.charAt(0));
            } else {
                construct = clazz.getConstructor( new Class[] { String.class });

                initValue = value;
            }

            obj = construct.newInstance(new Object[] { initValue });

        } catch(Exception ex) {
            log.error("createObject() runs into", ex);
            throw new IllegalArgumentException(ex.getMessage());
        }

        return obj;
    }
}
