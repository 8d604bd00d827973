package de.seldelia.infoman.plugin;

import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Find, load, initialize plugins. Plugin is identified by name, is loaded by name. A {@link PluginManager} searches plugin definitions in all available {@link InfomanPlugin#PLUGIN_RESOURCE_NAME} files, loads and initializes this plugins. Before initalization the plugin must be set to 'enabled'-state with a boolean property named like the plugin.
 */
public class PluginManager {

  private final static Log log = LogFactory.getLog(PluginManager.class);
  
  protected EventQueue eventQueue;

  protected Map /* <String, InfomanPlugin> */ plugins;

  protected ObservableBlackboard blackboard;
  
  private Map /* <String, Collection<PluginListener> */ pluginListeners;
  
  public synchronized void addPluginListener(String pluginName, PluginListener pListener) {
    
    if(plugins != null) {
      InfomanPlugin plugin = getPlugin(pluginName);
      if(plugin != null)
        pListener.pluginInitialized(plugin);
      else
        pListener.pluginNotFound(pluginName);
    }
    else {
      if(pluginListeners == null)
        pluginListeners = new HashMap();
      
      Collection listeners = (Collection)pluginListeners.get(pluginName);
      if(listeners == null) {
        listeners = new ArrayList();
        pluginListeners.put(pluginName, listeners);
      }
      
      listeners.add(pListener);
    }
  }
  
  public ObservableBlackboard getBlackboard() {
    return blackboard;
  }

  public EventQueue getEventQueue() {
    return eventQueue;
  }

  public InfomanPlugin getPlugin(String pluginName) {
    return (InfomanPlugin)plugins.get(pluginName);
  }
  
  /**
   * Search for all plugin definitions in all resources with name {@link InfomanPlugin#PLUGIN_RESOURCE_NAME}, initializes everyone, invoke all unresolved plugin listeners.
   * 
   * @param configuration the general configuration
   * @throws IOException if the plugin definition resources cannot be found
   */
  public synchronized void init(Properties configuration) throws IOException {

    
    Map /*<String, String>*/ pluginNames = searchAllPlugins();
    
    plugins = new HashMap(pluginNames.size());
    
    for(Iterator it = pluginNames.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry)it.next();
      
      String pluginName = (String)entry.getKey();
      if(isPluginEnabled(pluginName, configuration)) {
        
        String className = (String)entry.getValue();
        try {
          Class plugin = Class.forName(className);
          InfomanPlugin pluginObj = (InfomanPlugin)plugin.newInstance();
          pluginObj.setBlackboard(blackboard);
          pluginObj.setEventQueue(eventQueue);
          pluginObj.init(configuration);
          
          plugins.put(pluginName, pluginObj);
          
          if(log.isDebugEnabled())
            log.debug(new StringBuffer().append("plugin '").append(pluginName).
                append("' loaded").toString());
        }
        catch(Exception ex) {
          log.error(new StringBuffer().append("init() runs during init plugin '").append(pluginName).
              append("' into").toString(), ex);
        }
      }
      else {
        if(log.isTraceEnabled())
          log.trace(new StringBuffer().append("init() plugin is disabled '").append(pluginName).append("'").toString());
      }
      
    }
    
    if(pluginListeners != null) {
      for(Iterator it = pluginListeners.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry)it.next();
        
        String pluginName = (String)entry.getKey();
        Collection listeners = (Collection)entry.getValue();
        
        InfomanPlugin plugin = getPlugin(pluginName);
        
        for(Iterator lit = listeners.iterator(); lit.hasNext(); ) {
          PluginListener pListener = (PluginListener)lit.next();
          try {
            if(plugin != null)
              pListener.pluginInitialized(plugin);
            else
              pListener.pluginNotFound(pluginName);
          }
          catch(Throwable ex) {
            log.error("runs during execution of plugin listener into", ex);
          }
        }
      }
    }
  }

  public void setBlackboard(ObservableBlackboard blackboard) {
    this.blackboard = blackboard;
  }

  public void setEventQueue(EventQueue eventQueue) {
    this.eventQueue = eventQueue;
  }

  /**
   * Check whether a plugin is enabled, i.e. the configuration property named like the plugin is a true boolean value. Only enabled plugins will be loaded.
   * 
   * @param pluginName the name to check
   * @param config the general configuration
   * @return <code>true</code> by enabled state
   */
  protected boolean isPluginEnabled(String pluginName, Properties config) {
    return ConfigParserUtil.parseBoolean(config.getProperty(pluginName, Boolean.FALSE.toString()));
  }
  
  /**
   * Search for all plugin definitions in all resources with name <code>{@value InfomanPlugin#PLUGIN_RESOURCE_NAME}</code>.
   * 
   * @return a {@link Map} with all definitions
   */
  protected Map /*<String, String>*/ searchAllPlugins() throws IOException {
    
    Map /*<String, String>*/ pluginClasses = new HashMap();
    
    for(Enumeration resourcesEnum = getClass().getClassLoader().
                           getResources(InfomanPlugin.PLUGIN_RESOURCE_NAME); 
        resourcesEnum.hasMoreElements(); ) {
      
      URL res = (URL)resourcesEnum.nextElement();
      
      Properties pluginBundleDef = new Properties();
      try {
        pluginBundleDef.load(res.openStream());
        pluginClasses.putAll(pluginBundleDef);
      }
      catch(IOException ex) {
        if(log.isErrorEnabled())
          log.error(new StringBuffer().append("runs during load plugin definitions from ").
             append(res).toString(), ex);
      }
    }
    
    return pluginClasses;
  }
  
}
