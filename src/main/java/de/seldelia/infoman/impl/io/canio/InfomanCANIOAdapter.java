package de.seldelia.infoman.impl.io.canio;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.plugin.InfomanPlugin;
import de.seldelia.infoman.plugin.PluginListener;
import de.seldelia.util.config.ConfigParserUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adapt <code>InfomanCANIO</code> to the Infoman.
 */
public class InfomanCANIOAdapter implements InfomanCANIOListener
{
   /* (non-Javadoc)
    * @see de.seldelia.infoman.impl.io.canio.InfomanCANIOListener#infomanCANIOConnectionProblem(java.lang.Throwable)
    */
   public void infomanCANIOConnectionProblem(Throwable ex)
   {
      if (log.isErrorEnabled())
      {
         log.error("infomanCANIOConnectionProblem", ex);
      }
      
      Properties evt = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
            5,
            new String[]{
               "infomanCANIOConnectionErr", ex.getMessage()});
      Main.eventQueue.add(evt);
   }

   /* (non-Javadoc)
    * @see de.seldelia.infoman.impl.io.canio.InfomanCANIOListener#infomanCANIOError(java.lang.Throwable)
    */
   public void infomanCANIOError(Throwable ex)
   {
      if (log.isErrorEnabled())
      {
         log.error("infomanCANIOError()", ex);
      }
      Properties evt = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
            5,
            new String[]{"infomanCANIOErr", ex.getMessage()});
      Main.eventQueue.add(evt);
   }

   /**
    * Registers just a listener for the plugin "can" in the
    * <code>PluginManager</code>. Initializing the <code>InfomanCANIO</code>
    * is the responsibility of the listener. See the listener of
    * <code>PluginListener</code>.
    */
   public void init(Properties ioProperties)
   {
      InfomanMain.getPluginManager().addPluginListener(
            "can",
            new Initializer(ioProperties, this));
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

   /**
    * Initialize <code>InfomanCANIO</code> if the plugin "can" was found.
    */
   class Initializer implements PluginListener
   {
      Initializer(Properties iopropertie, InfomanCANIOListener l)
      {
         properties = iopropertie;
         listener = l;
      }

      /* (non-Javadoc)
       * @see de.seldelia.infoman.plugin.PluginListener#pluginInitialized(de.seldelia.infoman.plugin.InfomanPlugin)
       */
      public void pluginInitialized(InfomanPlugin plugin)
      {
         log.trace("pluginInitialized() begin CANIO");
         CAN4LinuxInfomanPlugin canIO = (CAN4LinuxInfomanPlugin) plugin;
         CANBus can = canIO.getCanBus();
         infomanCANIO =
            InfomanCANIOUtil.getCANAdapter(
               can,
               Integer.decode
               (properties.getProperty(CANIO_BASE_CAN_ID_KEY, "0x200")).intValue(),
               properties);

         infomanCANIO.addListener(listener);
         try
         {
            infomanCANIO.start();
         }
         catch (java.io.IOException ex)
         {
            log.error("runs during start into", ex);
         }
      }
      /* (non-Javadoc)
       * @see de.seldelia.infoman.plugin.PluginListener#pluginNotFound(java.lang.String)
       */
      public void pluginNotFound(String pluginName)
      {
         if (log.isErrorEnabled())
         {
            log.error("neccessary plugin '" + pluginName + "' not found");
         }
         Properties evt = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
               5,
               new String[]{"pluginNotFound", pluginName});
         Main.eventQueue.add(evt);
      }

      /** <code>InfomanCANIOListener</code> to receive error messages. */
      final InfomanCANIOListener listener;

      /** <code>Properties</code> for the CANIO. */
      final Properties properties;
   }

   /**
    * Checks whether the CAN I/O is enabled by the property <code>io.can</code>.
    */
   public static boolean isEnabled(Properties cfg)
   {
      return cfg != null
         && ConfigParserUtil.parseBoolean(cfg.getProperty("io.can", Boolean.FALSE.toString()));
   }

   /** Cached <code>Class</code> object to avoid recreation. */
   static Class infomanCANIOAdapterClass;

   /** Logging. */
   private final static Log log =
      LogFactory.getLog(
         infomanCANIOAdapterClass == null
            ? infomanCANIOAdapterClass =
               loadClass("de.seldelia.infoman.impl.io.canio.InfomanCANIOAdapter")
            : infomanCANIOAdapterClass);

   /**
    * CAN message IDs have to be defined by the base ID
    * <code>io.can.baseId</code>. Defaults to <code>0x200</code>.
    */
   private final static String CANIO_BASE_CAN_ID_KEY = "io.can.baseId";

   /** <code>InfomanCANIO</code> to adapt the Infoman. */
   private InfomanCANIO infomanCANIO;
}
