package de.seldelia.infoman.plugin;

import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Properties;

/**
 * A plugin loaded and initialized by the {@link PluginManager}.
 */
public interface InfomanPlugin {

  /** name of plugin definition resource */
  public final static String PLUGIN_RESOURCE_NAME = "infoman-plugins.properties";

  /**
   * Initialize the plugin.
   * @param config a {@link Properties} object with general configuration information
   */
  void init(Properties config) throws Exception;

  /**
   * Inject the {@link ObservableBlackboard} to the plugin.
   * @param blackboard the blackboard shared between plugins
   */
  void setBlackboard(ObservableBlackboard blackboard);

  /**
   * Inject the {@link EventQueue} to the plugin.
   * @param eventQueue a queue to store events
   */
  void setEventQueue(EventQueue eventQueue);

}
