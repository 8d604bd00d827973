package de.seldelia.infoman.net.httpclient;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Prevents header "User-Agent" included by default in {@link org.apache.commons.httpclient.methods.PostMethod PostMethod}.
 */
public class PostMethodHeaderless extends PostMethod {
    private boolean userAgentEnabled;

    public PostMethodHeaderless(String uri) { super(uri); }
    public PostMethodHeaderless() { }

  /***************************************************************************
   *                                                     A C C E S S O R S   *
   ***************************************************************************/


   /**
    *  Getter for property userAgentEnabled.
    *
    *  @return Value of property userAgentEnabled.
    */
   public boolean isUserAgentEnabled() {
      return userAgentEnabled;
   }


   /**
    *  Setter for property userAgentEnabled.
    *
    *  @param userAgentEnabled New value of property userAgentEnabled.
    */
   public void setUserAgentEnabled(boolean userAgentEnabled) {
      this.userAgentEnabled = userAgentEnabled;
   }

  /***************************************************************************
   *                                                  R E Q U E S T   H E A D E R   *
   ***************************************************************************/


   /**
    * Override method to indicate that no default `User-Agent' is set
    */
    protected void addUserAgentRequestHeader(HttpState state,
            HttpConnection conn) throws IOException, HttpException {
               if (getRequestHeader("User-Agent") == null) {
                  if (isUserAgentEnabled()) {
                     super.addUserAgentRequestHeader(state, conn);
                  }
               }
            }

}
