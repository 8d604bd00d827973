/*
 * Configures the Ethernet link under minit from a Properties set. initService looks up the network
 * and eth service definitions and rewrites their dependency lists, so that network depends on eth
 * and eth depends on a link-up service and an address service. The address service is parsed from
 * either a static-address template or a DHCP template, whose parameter string is filled in by
 * MessageFormat. After the definitions are created, the link-up and address services are restarted
 * through MSVC depending on the create results. connect, disconnect and isConnected do no I/O.
 */
package de.seldelia.infoman.io.linux.comm.eth;

import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.comm.AbstractCommunicationService;
import de.seldelia.infoman.io.linux.msvc.DependsBuilder;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.util.lang.NotResetableBoolean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//**********************************************************************************************************************
public class EthernetService extends AbstractCommunicationService implements Singleton {
    /**
     * The logger's class is resolved by name through loadClass, so a missing class shows up as
     * NoClassDefFoundError during static initialisation.
     */
    private static final Log log = LogFactory.getLog(loadClass("de.seldelia.infoman.io.linux.comm.eth.EthernetService"));
    
    
    
//**********************************************************************************************************************
//**********************************************************************************************************************
    public EthernetService() {
        super(log);
    }
    
    
//**********************************************************************************************************************
//**********************************************************************************************************************
    public void connect() throws IOException {
    }

    
//**********************************************************************************************************************
//**********************************************************************************************************************
    public void disconnect() throws IOException {
    }

    
//**********************************************************************************************************************
//**********************************************************************************************************************
    public String getType() {
        return "eth";
    }

    
//**********************************************************************************************************************
//**********************************************************************************************************************
    public void initService(final Properties p) throws Exception {
        // The superclass is initialised with the same properties before any minit service is
        // touched.
        super.initService(p);
    	MinitService mNetwork;
    	MinitService mEth;
    	MinitService mEthAddress = null;
    	MinitService mEthUp;
    	
        final MinitUtil minit = new MinitUtil();
        
        // Both service names come from the properties, and the getDepends calls below are made on
        // the objects these lookups return.
        mNetwork = minit.get(p.getProperty("network.service.name"));
        mEth = minit.get(p.getProperty("network.eth.service.name"));
        mEthUp = MinitParser.parse(p, "network.eth.service.link");
        
        // network gains a dependency on the eth service; the number and the loopback service name
        // are passed to DependsBuilder as given.
        DependsBuilder depends = new DependsBuilder(mNetwork.getDepends());
        depends.add(mEth, 3, p.getProperty("network.lo.service.name"));
        mNetwork.setDepends(depends.getDepends());
        
        
        final String type = p.getProperty("network.eth.addr");
        
        depends = new DependsBuilder(mEth.getDepends());
        depends.add(mEthUp, 1);
        // Any gateway dependency and its "/gw" service definition are dropped; in the static case
        // the gateway is passed as parameter {3} of the address service instead.
        depends.remove(mEth.getName() + "/gw");
        minit.remove(mEth.getName() + "/gw");
        
        // network.eth.addr must be set, since equals is called on it; any value other than
        // "static" selects DHCP.
        if (type.equals("static")) {
        	final String[] params = new String[4];
        	params[0] = p.getProperty("network.eth.deviceName");
            params[1] = p.getProperty("network.eth.addr.ip");
            params[2] = p.getProperty("network.eth.addr.netmask");
            if (p.containsKey("network.eth.addr.gw")) {
            	params[3] = p.getProperty("network.eth.addr.gw");
            }
            else {
            	// The empty string matters because MessageFormat would print a null argument as
            	// the text "null".
            	params[3] = "";
            }
        	final Properties p1 = new Properties();
        	p1.putAll(p);
        	p1.setProperty("network.eth.service.addr.params", MessageFormat.format(p.getProperty("network.eth.service.addr.params"), params));
        	mEthAddress = MinitParser.parse(p1, "network.eth.service.addr");
        }
        else {
        	final String[] params = new String[1];
        	params[0] = p.getProperty("network.eth.deviceName");
        	final Properties p1 = new Properties();
        	p1.putAll(p);
        	// Only {0}, the device name, is filled in for the DHCP template.
        	p1.setProperty("network.eth.service.dhcp.params", MessageFormat.format(p.getProperty("network.eth.service.dhcp.params"), params));
        	mEthAddress = MinitParser.parse(p1, "network.eth.service.dhcp");
        }
        // eth depends on the address service by name, alongside the link-up service added above.
        depends.add(mEthAddress.getName());
        
        mEth.setDepends(depends.getDepends());
        
        final NotResetableBoolean nrBool = new NotResetableBoolean();
        // Each create result is passed to nrBool, and mEthUp is restarted only if nrBool reports
        // true after all three.
        nrBool.setValue(minit.create(mNetwork));
        nrBool.setValue(minit.create(mEth));
        nrBool.setValue(minit.create(mEthUp));
        if (nrBool.isValue()) {
        	MSVC.restart(mEthUp);
        }
        if (mEthAddress != null) {
        	// The single | makes the address service's create run even when nrBool is already
        	// true, so its definition is always written before the restart decision.
        	if (minit.create(mEthAddress) | nrBool.isValue()) {
        		MSVC.restart(mEthAddress);
        	}
        }
    }

    
//**********************************************************************************************************************
//**********************************************************************************************************************
    public boolean isConnected() throws IOException {
        // Always reports connected; no link state is queried.
        return true;
    }

    
    //**********************************************************************************************************************
    //**********************************************************************************************************************
    static Class loadClass( String className ){
        try{
            return Class.forName( className );
        }catch ( ClassNotFoundException e ){
            // The checked ClassNotFoundException becomes an Error so that loadClass can be used in
            // a static field initialiser.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
