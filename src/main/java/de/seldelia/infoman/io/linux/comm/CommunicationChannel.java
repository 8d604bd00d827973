package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public interface CommunicationChannel {
  void addInfomanCommunicationListener(InfomanCommunicationListener listener);
  void configure(Properties configuration) throws IOException;
  void connect() throws IOException;
  void disconnect() throws IOException;
  void disconnectWorkaround() throws IOException;
  boolean executeWorkaround(int status) throws IOException;
  /** @return Error count after which this channel should be reconnected. */ 
  int getErrorCountBeforeReconnect();
  /** @return Error count after which this channel should be reset. */ 
  int getErrorCountBeforeReset();
  int getLinkQuality() throws IOException;
  /** 
   * Must return >-1 if <code>getLinkQuality()</code> is supported.
   * @return Minimal quality percent.
   */ 
  int getMinimalLinkQuality();
  String getName();
  Map getStatusInformation();
  void initStandby(Map options);
  boolean isConnected() throws IOException;
  boolean isOnDemand();
  void removeInfomanCommunicationListener(InfomanCommunicationListener listener);
  void resetWorkaround() throws IOException;
  boolean setDefaultRoute() throws IOException;
  void setEnableHardware(boolean enable) throws IOException;
  void setOnDemand(boolean enable);
  void wakeupAfterStandby(Map options);
}
