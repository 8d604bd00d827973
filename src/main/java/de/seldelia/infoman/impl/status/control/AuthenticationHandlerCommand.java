/*
 * Runs console commands against the access list of the AuthenticationHandler stored under
 * "authenticationHandler" in Main.blackboard, printing results to the writer. aclRequest queues an
 * ACL request event, and testACLbyUnitFile replays an ACL download per unit listed in a file; both
 * return early. The remaining commands (list, add, remove, loadFromFile and test) read or change
 * the handler's ACL directly.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.handler.AuthenticationHandler;
import de.seldelia.infoman.handler.wwt.ACLUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.user.InfomanUserImpl;
import de.seldelia.util.control.CommandHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationHandlerCommand implements CommandHandler {

  /**
   * logger
   */
  private static final Log log 
    = LogFactory.getLog(AuthenticationHandlerCommand.class);

  /**
   * {@inheritDoc}
   */
  public void execute(String[] parameters, PrintWriter printWriter)
      throws Exception {
    AuthenticationHandler authenticationHandler 
      = (AuthenticationHandler) Main.blackboard.get("authenticationHandler");

    // Without a configured handler, every command, even an unknown one, only prints a notice and
    // returns.
    if (authenticationHandler==null) {
      printWriter.println("Authenticator not confiugred");
      return;  
    }

    // parameters must hold at least one element. This command and testACLbyUnitFile need no second
    // parameter.
    if (parameters[0].equalsIgnoreCase("aclRequest")) {
      Main.eventQueue.add(WwtEventBuilder.getSharedInstance().createACLRequestEvent());
      return;
    }
    // each line of the unit file: <unitName> <unitId>
    else if (parameters[0].equalsIgnoreCase("testACLbyUnitFile")) {
    	log.trace("ACLLOG testACLbyUnitFile START");
    	// An exception from reading the file or from parsing a line, such as too few tokens or a
    	// non-numeric id, is logged and ends the loop. Lines already processed are not rolled
    	// back.
    	try{	
    	String unitName = null;
    	int unitID = 0;
    		
    		File unitFile = new File("/home/infoman/testACLUnits");
    		StringTokenizer st = null;
    		List<String> unitFileList = FileUtils.readLines(unitFile);	
    		for (Iterator iterator = unitFileList.iterator(); iterator.hasNext();) {
				String un = (String) iterator.next();
				st = new StringTokenizer(un);
				
				unitName = st.nextToken();
				unitID = Integer.parseInt (st.nextToken());
					// Each line gets its own task, initialised from the global configuration and
					// run synchronously on this thread, so units are handled strictly one after
					// another.
					AuthenticationHandlerCommandACLUpdateTestImpl t = new AuthenticationHandlerCommandACLUpdateTestImpl();
					t.init(InfomanMain.getConfiguration());
					t.setUnitId(unitID);
					t.setUnitName(unitName);
					t.setAuthenticationHandler(authenticationHandler);
					t.setToken("1234");
					t.run();
					
    		}			
    		
    	}catch(Exception e){
    		log.error("ACLLOG testACLbyUnitFile runs into:", e);
    	}
    	log.trace("ACLLOG testACLbyUnitFile FINISHED");
    	return;
    }
    
    // parameters[1] allowed|denied
    boolean allowed = parameters[1].equalsIgnoreCase("allowed");

    if (parameters[0].equalsIgnoreCase("list")) {

      // Prints the map's values one per line, followed by the entry count.
      Map m = authenticationHandler.getAcl().getUsers(allowed);

      Iterator it = m.keySet().iterator();

      while (it.hasNext()) {
        printWriter.println(m.get(it.next()));
      }

      printWriter.print("Entries: ");
      printWriter.println(m.size());

    } else if (parameters[0].equalsIgnoreCase("add")) {

      // add and remove wrap the id from parameters[2] in a new InfomanUserImpl, so they need three
      // parameters, e.g. "add allowed 4711".
      String id = parameters[2];
      InfomanUser user = new InfomanUserImpl(id);

      authenticationHandler.getAcl().addUser(user, allowed);

    } else if (parameters[0].equalsIgnoreCase("remove")) {

      String id = parameters[2];
      InfomanUser user = new InfomanUserImpl(id);

      authenticationHandler.getAcl().removeUser(user, allowed);

    } else if (parameters[0].equalsIgnoreCase("loadFromFile")) {

      // parameters[2] is a file path. Its parsed set goes to updateACL with true, the same call
      // the download task makes in run.
      Set acl = ACLUtil.getACLSet(new FileInputStream(parameters[2]));
      authenticationHandler.getAcl().updateACL(acl, true);

    } else if (parameters[0].equalsIgnoreCase("test")) {

      InfomanUser user = new InfomanUserImpl(parameters[1]);

      if (authenticationHandler.getAcl().hasAccess(user)) {
        printWriter.println("access allowed");
      } else {
        printWriter.println("access denied");
      }

    } else throw new IllegalArgumentException("unkown command");
  }

}
