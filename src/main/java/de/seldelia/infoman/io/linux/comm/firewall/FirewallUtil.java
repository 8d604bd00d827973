package de.seldelia.infoman.io.linux.comm.firewall;

import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects firewall rules and a default policy per table, addressed by index into
 * FirewallTable.TABLES. It writes them as the minit iptables service script.
 */
public class FirewallUtil {
    private static final String IPTABLES_SERVICE_NAME = "services/iptables";

    /**
     * key to read/set default policy:
     */
    private static final String DEFAULT_POLICY_KEY = "defaultPolicy";

    /** default configuration file dir */
    private static final String DEFAULT_CONF_DIRECTORY = "/etc/minit/";
    /**
     * config file keys for:
     * <ul>
     *        <li>default policies</li>
     *        <li>additional firewall rules for one host</li>
     *        <li>common firewall rules</li>
     * </ul>
     */
    private static final String[] FIREWALL_CONFIGURATION_KEYS = {"firewall.default.", "firewall.local.", "firewall."};
    /**
     * our debug stream
     */
    private static final Log log = LogFactory.getLog(FirewallUtil.class);

    /**
     * key prefix in config file - used to read firewall rules in <br/>
     * iptables syntax<br/>
     * format: firewall.alias.NAME = rule<br/>
     */
    private static final String ALIAS_PREFIX = "firewall.alias.";

    /** storage for the firewall rules in table->rule order */
    private Map rules;

    /** default policy per table */
    private Map defaultPolicies;

    /** property collection (read during class construction) */
    private final Properties properties;

    /** firewall directory */
    private String configurationDirectory = DEFAULT_CONF_DIRECTORY;

    /** default iptables rule command part */
    private final String defaultCommand;
    /** command parameter for the default policy of a table */
    private final String defaultRuleParam;
    /** parameter for the whole rule command */
    private final String ruleParam;
    /** parameter for source ip */
    private final String sourceIpParam;
    /** parameter for destination ip */
    private final String destinationIpParam;
    /** parameter for source port */
    private final String sourcePortParam;
    /** parameter for destination port */
    private final String destinationPortParam;
    /** parameter for protocol */
    private final String protocolParam;
    /** parameter for interface */
    private final String interfaceParam;
    /** parameter for policy */
    private final String policyParam;

    /**
     * setup class and sets default policy
     *
     * @param properties properties used to create objects
     */
    private FirewallUtil( final Properties properties ) {
        // Every table index from 0 to TABLES.length-1 gets an empty list and policy id 0 up front.
        // The getters and addRule accept exactly these indices.
        rules = new HashMap();
        defaultPolicies = new HashMap();

        // create rule lists for all tables:
        {
            for ( int i = 0; i < FirewallTable.TABLES.length; i++ ) {
                rules.put( new Integer( i ), new ArrayList() );
            }

            // init default policy to 0 for all tables:
            for ( int i = 0; i < FirewallTable.TABLES.length; i++ ) {
                defaultPolicies.put( new Integer( i ), new Integer( 0 ) );
            }
        }
        this.properties = properties;
        // Every one of these keys is required. getProperty returns null for a missing key, and the
        // trim then throws NullPointerException, so no object is built.
        defaultRuleParam = properties.getProperty( "firewall.iptables.defaultRule" ).trim();
        defaultCommand = properties.getProperty( "firewall.iptables.defaultCommand" ).trim();
        ruleParam = properties.getProperty( "firewall.iptables.parameters.rule" ).trim();
        sourceIpParam = properties.getProperty( "firewall.iptables.parameters.sourceIp" ).trim();
        destinationIpParam = properties.getProperty( "firewall.iptables.parameters.destIp" ).trim();
        sourcePortParam = properties.getProperty( "firewall.iptables.parameters.sourcePort" ).trim();
        destinationPortParam = properties.getProperty( "firewall.iptables.parameters.destPort" ).trim();
        protocolParam = properties.getProperty( "firewall.iptables.parameters.protocol" ).trim();
        interfaceParam = properties.getProperty( "firewall.iptables.parameters.interface" ).trim();
        policyParam = properties.getProperty( "firewall.iptables.parameters.policy" ).trim();
    }

    /**
     * add a rule to the end of the internal rule set
     *
     * @param table specifies the table
     * @param rule  the rule to add
     */
    public void addRule( final int table, final FirewallRule rule ) {
        // A rule equal to one already in the table is dropped, so adding the same rule twice keeps
        // one entry.
        if ( rules.containsKey( new Integer( table ) ) ) {
            final List tableRules = (List) rules.get( new Integer( table ) );
            // check and add rule if necessary
            if ( !tableRules.contains( rule ) ) {
                tableRules.add( rule );
            }
        }
        else {
            throw new IllegalArgumentException( "unkown table" );
        }
    }

    /**
     * write the firewall rules as minit iptables service
     *
     * @return false on error
     * @throws java.io.IOException if create methode throws an exception
     */
    public boolean flush()
            throws IOException {
        // Output order is fixed. Prefix commands come first, then for each table in index order
        // its default policy line and its rules, then the suffix commands.
        final MinitUtil minitUtil = new MinitUtil();
        minitUtil.setConfigurationDirectory( configurationDirectory );
        final List firewallRules = new ArrayList();
        // iterate the rules and add defaultPolicy and defaultRule

        // read first commands from property file
        // the commands are prepended before the other commands
        {
            final String[] additionalCommands =
                    ConfigParserUtil.getStringArray( properties, "firewall.iptables.prefix-commands" );
            firewallRules.addAll( Arrays.asList( additionalCommands ) );
        }

        for ( int i = 0; i < FirewallTable.TABLES.length; i++ ) {
            // create default policy:
            Object[] arguments = {
                FirewallTable.getTableName( i ).toUpperCase(),
                FirewallPolicy.POLICIES[ getDefaultPolicy( i )]};
            // Table Chain Policy
            final String defaultRule = MessageFormat.format( defaultRuleParam, arguments );

            // add defaultRule to the firewallRules list
            firewallRules.add( defaultRule );

            // add iptables firewall rules hierachical
            {
                final List tabelRules = getRules( i );
                // Sorts the stored list itself, so after flush the internal order is the sorted
                // one. Rules from all sections of the table are compared together here, so the
                // per-section sort during loading does not decide the final order.
                // Collections.sort is stable, so rules that compare equal keep their insertion
                // order.
                Collections.sort( tabelRules );
                // create iptables rules:
                for ( Iterator it = tabelRules.iterator(); it.hasNext(); ) {
                    final FirewallRule rule = (FirewallRule) it.next();
                    firewallRules.add( getFireWallCommand( rule, FirewallTable.getTableName( i ) ) );
                }
            }
        }

        // read last commands from property file
        // the commands are appended after the other commands
        {
            final String[] additionalCommands =
                    ConfigParserUtil.getStringArray( properties, "firewall.iptables.suffix-commands" );
            firewallRules.addAll( Arrays.asList( additionalCommands ) );
        }

        // now we can create iptables service for minit:
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each element is written as its toString followed by "\n", in the platform default
        // encoding. The bytes become the run executable of the service.
        IOUtils.writeLines( firewallRules, "\n", bos );

        final MinitService minitService = new MinitService();
        minitService.setName( IPTABLES_SERVICE_NAME );
        minitService.setRunExecutable( bos.toByteArray() );
        return minitUtil.create( minitService );
    }

    /**
     * gets default policy for table
     *
     * @param table table to get the default policy from (valid = 0..n-1)
     * @return int one of FirewallPolicy.* consts
     */
    public int getDefaultPolicy( final int table ) {
        if ( defaultPolicies.containsKey( new Integer( table ) ) ) {
            return ( (Integer) defaultPolicies.get( new Integer( table ) ) ).intValue();
        }
        else {
            throw new IllegalArgumentException( "unkown table" );
        }
    }

    /**
     * gets all rules for the table
     *
     * @param table child nodes to the table (valid = 0..n-1)
     * @return list of FirewallRule objects, list can be empty
     */
    public List getRules( final int table ) {
        if ( rules.containsKey( new Integer( table ) ) ) {
            return (List) rules.get( new Integer( table ) );
        }
        else {
            throw new IllegalArgumentException( "unkown table" );
        }
    }

    public String getServiceName() {
        return IPTABLES_SERVICE_NAME;
    }

    /**
     * load firewall rules from configuartion
     *
     * @param configuration loads the rules from this configuration object
     * @return firewall helper class
     * @throws java.io.IOException on error
     */
    public static FirewallUtil loadFromConfiguration( final Properties configuration )
            throws IOException {
        log.trace( "loadFromConfiguration()" );
        // Sections are read per table in the order default, local, common. A defaultPolicy from a
        // later section overwrites an earlier one. For rules the first occurrence wins, because
        // addRule drops rules already present. The local key for a table named T is
        // "firewall.local.T.defaultPolicy".
        final FirewallUtil rules = new FirewallUtil( configuration );

        // parse every Table of every Section
        for ( int i = 0; i < FirewallTable.TABLES.length; i++ ) {
            for ( int x = 0; x < FIREWALL_CONFIGURATION_KEYS.length; x++ ) {
                // read default policies:
                final String defaultPolicyKey =
                        FIREWALL_CONFIGURATION_KEYS[ x] + FirewallTable.getTableName( i ) + '.' + DEFAULT_POLICY_KEY;
                if ( configuration.containsKey( defaultPolicyKey ) ) {
                    final String policy = configuration.getProperty( defaultPolicyKey ).trim();
                    rules.setDefaultPolicy( i, FirewallPolicy.getPolicyId( policy ) );
                }

                // read firewall rules from config:
                {
                    // read all rules from one section:
                    final List tableRules = new ArrayList();
                    tableRules.addAll( buildFireWallRules( FIREWALL_CONFIGURATION_KEYS[ x], FirewallTable.getTableName( i ),
                            configuration ) );
                    Collections.sort( tableRules );

                    // and add rules to firewall rule helper:
                    for ( Iterator it = tableRules.iterator(); it.hasNext(); ) {
                        final FirewallRule firewallRule = (FirewallRule) it.next();
                        rules.addRule( i, firewallRule );
                    }
                }
            }
        }
        return rules;
    }

    public String getConfigurationDirectory() {
        return configurationDirectory;
    }

    /**
     * removes a rule from the internal rule set
     *
     * @param table specifies the table
     * @param rule  the rule to remove
     */
    public void removeRule( final int table, final FirewallRule rule ) {
        // Unlike addRule, an unknown table is ignored here rather than rejected. Only the first
        // equal rule is removed.
        final List tableRules = (List) rules.get( new Integer( table ) );
        if ( tableRules != null ) {
            // remove the rule
            if ( tableRules.contains( rule ) ) {
                tableRules.remove( rule );
            }
        }
    }

    /**
     * set new configuration file dir
     *
     * @param configurationDirectory use this dir
     * @throws IllegalArgumentException if configurationDirectory is null
     */
    public void setConfigurationDirectory( final String configurationDirectory ) {
        if ( configurationDirectory == null ) {
            throw new IllegalArgumentException( "parameter configurationDirectory can't be null" );
        }
        this.configurationDirectory = configurationDirectory;
    }

    /**
     * sets default policy for table
     *
     * @param table  table to set default policies (valid = 0..n-1)
     * @param policy new default policy one of FirewallPolicy.* consts
     */
    public void setDefaultPolicy( final int table, final int policy ) {
        // No range check is done here. The policy id is only checked when flush indexes
        // FirewallPolicy.POLICIES with it.
        defaultPolicies.put( new Integer( table ), new Integer( policy ) );
    }

    /**
     * build rules from config object
     * @param configType type of the configuration:<br/>
     *                   <ul><li><b>firewall.default.</b> - default firewall rules</li>
     *                   <li><b>firewall.local.</b> - this are the firewall rules for this host</li>
     *                   <li><b>firewall.</b> - common firewall rules</li>
     *                   </ul>
     * @param table table for the configuration (INPUT, OUTPUT,...)
     * @param config the general configuation object for reading the rules from
     * @return list of the cretaed firewall rules
     * @throws IOException if any error occour
     */
    private static List buildFireWallRules( final String configType, final String table, final Properties config )
            throws IOException {
        log.trace( "buildFireWallRules()" );
        // The index set on each rule is its position in the configured array, counting blank
        // entries, so it follows the order in the configuration.
        final String[] rules = ConfigParserUtil.getStringArray( config, configType + table );
        final List firewallrules = new ArrayList( rules.length );

        for ( int index = 0; index < rules.length; index++ ) {
            final String firewallRule = StringUtils.trimToNull( rules[index] );
            if ( firewallRule == null ) {
                if ( log.isWarnEnabled() ) {
                    log.warn( "buildFireWallRules() empty rule for key: " + index );
                }
            }
            else {
                // create the firewall rule object:
                final FirewallRule rule = new FirewallRule();
                rule.setIndex( index );

                // first we look if we have an alias:
                final String aliasKey = ALIAS_PREFIX + firewallRule;
                // An entry naming an alias wins over parsing, and the alias value is used
                // untrimmed as raw iptables text. The entry "ssh" uses the value of
                // "firewall.alias.ssh".
                if ( config.containsKey( aliasKey ) ) {
                    rule.setIptablesRule( config.getProperty( aliasKey ) );
                    firewallrules.add( rule );
                }
                else {
                    try {
                        // parse the rule options (key=value format)
                        final Properties options = ConfigParserUtil.parseConfig( firewallRule );
                        // Text that parses to no options is only warned about and skipped. Any
                        // exception from parsing aborts the whole load as an IOException.
                        if ( !options.isEmpty() ) {
                            // now we parse the rule...
                            rule.setOptions( options );
                            firewallrules.add( rule );
                        }
                        else {
                            if ( log.isWarnEnabled() ) {
                                log.warn( "buildFireWallRules() no firewall options read for key:" + index + " rule: '" + firewallRule + "'" );
                            }
                        }
                    }
                    catch ( Exception ex ) {
                        if ( log.isErrorEnabled() ) {
                            log.error( "buildFireWallRules() runs for '" + firewallRule + "' into", ex );
                        }
                        throw new IOException( ex );
                    }
                }
            }
        }
        if ( log.isTraceEnabled() ) {
            log.trace( "buildFireWallRules() for config: " + configType + table + " " + firewallrules.size() + " rules read" );
        }
        return firewallrules;
    }

    /**
     * builds the iptables command line for one rule
     *
     * @param rule  the rule to convert
     * @param table name of the table the rule belongs to
     * @return iptables command
     */
    private String getFireWallCommand( final FirewallRule rule, final String table ) {
        final StringBuffer options = new StringBuffer();
        String command;

        // check if we have an extra rule defined
        // if so use it - return the result:
        if ( rule.getIptablesRule() != null ) {
            // A raw iptables rule is emitted as defaultCommand plus its text. It bypasses the
            // pattern below: no table name, no policy and none of the other fields.
            options.append( defaultCommand );
            options.append( ' ' );
            options.append( rule.getIptablesRule() );
            return options.toString();
        }

        // interface first
        if ( rule.getInterFace() != null ) {
            // Options are appended in a fixed order: interface, protocol, ports, addresses,
            // policy. Each is followed by a space except the policy.
            final Object[] arguments = {rule.getInterFace().toLowerCase()};
            options.append( MessageFormat.format( interfaceParam, arguments ) ).append( ' ' );
        }

        // protocol second
        if ( rule.isProtocolSet() ) {
            final Object[] arguments = {FirewallProtocol.getProtocolName( rule.getProtocol() )};
            options.append( MessageFormat.format( protocolParam, arguments ) ).append( ' ' );
        }

        if ( rule.isSourcePortSet() ) {
            final Object[] arguments = {new Integer( rule.getSourcePort() )};
            options.append( MessageFormat.format( sourcePortParam, arguments ) ).append( ' ' );
        }

        if ( rule.isDestinationPortSet() ) {
            final Object[] arguments = {new Integer( rule.getDestinationPort() )};
            options.append( MessageFormat.format( destinationPortParam, arguments ) ).append( ' ' );
        }

        if ( rule.getSourceIP() != null ) {
            final Object[] arguments = {rule.getSourceIP().getHostAddress()};
            options.append( MessageFormat.format( sourceIpParam, arguments ) ).append( ' ' );
        }

        if ( rule.getDestinationIP() != null ) {
            final Object[] arguments = {rule.getDestinationIP().getHostAddress()};
            options.append( MessageFormat.format( destinationIpParam, arguments ) ).append( ' ' );
        }

        // last one is the policy to set:
        if ( rule.isPolicySet() ) {
            options.append( MessageFormat.format( policyParam, FirewallPolicy.getPolicyName( rule.getPolicy() ) ) );
        }
        else {
            // Without an explicit policy the rule gets policy id 0, the same id a table's default
            // policy starts with.
            options.append( MessageFormat.format( policyParam, FirewallPolicy.getPolicyName( 0 ) ) );
        }
        // ruleParam gets the upper-cased table name as {0} and the joined options string as {1}.
        command = MessageFormat.format( ruleParam, table.toUpperCase(), options.toString() );

        // ok now we have a valid iptables command
        log.trace( "getFireWallCommand() iptables command created: " + command );
        return command;
    }
}
