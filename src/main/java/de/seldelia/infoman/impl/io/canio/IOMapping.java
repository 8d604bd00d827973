package de.seldelia.infoman.impl.io.canio;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class IOMapping
{
    /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj)
   {
      if (obj == null)
      {
         return false;
      }

      // test, if then instances of the same class
      if (!obj.getClass().getName().equals((ioMappingClass == null
            ? ioMappingClass =
                  loadClass("de.seldelia.infoman.impl.io.canio.IOMapping")
            : ioMappingClass).getName()))
      {
         return false;
      }
      
      // if are same objects, return
      if (this == obj)
      {
         return true;
      }
      
      // else cast to the desired type, that is IOMapping
      IOMapping that = (IOMapping)obj;
      
      EqualsBuilder eb = new EqualsBuilder();
      eb.append(blackboardName, that.blackboardName);
      eb.append(options, that.options);
      eb.append(signalName, that.signalName);
    
      return eb.isEquals();
   }

   /**
    * @return Returns the blackboard name.
    */
   public String getBlackboardName()
   {
      return blackboardName;
   }

   /**
    * @return Returns the options.
    */
   public String getOptions()
   {
      return options;
   }

   /**
    * @return Returns the signal name.
    */
   public String getSignalName()
   {
      return signalName;
   }

   /**
    * @return Returns the value.
    */
   public int getValue()
   {
      return value;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
   {
      HashCodeBuilder hq = new HashCodeBuilder();
      hq.append(blackboardName);
      hq.append(options);
      hq.append(signalName);
      
      return hq.toHashCode();
   }

   /**
    * @param name The blackboard name to set.
    */
   public void setBlackboardName(String name)
   {
      this.blackboardName = name;
   }
   
   /**
    * @param options The options to set.
    */
   public void setOptions(String options)
   {
      this.options = options;
   }
   
   /**
    * @param name The signal name to set.
    */
   public void setSignalName(String name)
   {
      this.signalName = name;
   }

   /**
    * @param value The value to set.
    */
   public void setValue(int value)
   {
      this.value = value;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      ToStringBuilder sb = new ToStringBuilder(this);
      sb.append("blackboardName", blackboardName);
      sb.append("options", options);
      sb.append("signalName", signalName);
    
      return sb.toString();
   }

   /**
    * Loads a class by name.
    */
   static Class loadClass(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
   private String blackboardName;
   private String options;
   private String signalName;
   
   private int value;

   /** Cached <code>Class</code> object to avoid recreation. */
   static Class ioMappingClass;
}
