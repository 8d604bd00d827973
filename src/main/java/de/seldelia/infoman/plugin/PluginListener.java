package de.seldelia.infoman.plugin;

/**
 * Generic interface for {@link PluginListener} object. A {@link PluginListener} object can signup with 
 * {@link PluginManager#addPluginListener(String, PluginListener)}. After initialized of plugin the one of the following methods will be called: {@link #pluginInitialized(InfomanPlugin)} or {@link #pluginNotFound(String)}.
 */
public interface PluginListener {

  /**
   * Method to call after plugin initialized. 
   * @param plugin the initialized {@link InfomanPlugin} object
   */
  void pluginInitialized(InfomanPlugin plugin);

  /**
   * Method to call after plugin cannot found.
   * @param pluginName plugin name
   */
  void pluginNotFound(String pluginName);
  
}
