package de.seldelia.infoman.handler;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is designed to represent an process which should be executed when an rule has
 * fired.
 */
public class ScriptProcess implements RuleListener {

    private static final Log log = LogFactory.getLog(ScriptProcess.class);

    /** Represent the rule object which will fire the execution of the process. */
    private Rule rule;

    /** The exit code of the process will be written into the blackboard with this key. */
    private String blackboardExitCode;

    /** The result (boolean) of the process executions will be written into the blackboard with this key. */
    private String blackboardResult;

    /** The stderr message will be written into the blackboard with this key. */
    private String blackboardStderr;

    /** The stdout message will be written into the blackboard with this key. */
    private String blackboardStdout;

    /** The process _string_ which should be executed. */
    private String executionProcess;

    /** The process arguments which should be executed. */
    private String processArguments;

    /**
     * Overrides the Object.equals() method to have a kind of testing.
     * 
     * @param obj The object to compare.
     * @return True if the fields are equals (or the same object).
     */
    public boolean equals(Object obj) {
        // This check also makes a null argument return false, so it must stay ahead of the cast
        // below.
        if (!(obj instanceof ScriptProcess)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        ScriptProcess that = (ScriptProcess) obj;

        // All seven fields take part, including the rule. The fields compared here must stay the
        // same as those used in hashCode, or equal objects could hash differently.
        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(this.blackboardExitCode, that.blackboardExitCode);
        eqBuilder.append(this.blackboardResult, that.blackboardResult);
        eqBuilder.append(this.blackboardStderr, that.blackboardStderr);
        eqBuilder.append(this.blackboardStdout, that.blackboardStdout);
        eqBuilder.append(this.executionProcess, that.executionProcess);
        eqBuilder.append(this.processArguments, that.processArguments);
        eqBuilder.append(this.rule, that.rule);

        return eqBuilder.isEquals();
    }

    /**
     * Returns the exit code of the process will be written into the blackboard with this key.
     * 
     * @return The exit code of the process will be written into the blackboard with this key.
     */
    public String getBlackboardExitCode() {
        return blackboardExitCode;
    }

    /**
     * Returns the result (boolean) of the process executions will be written into the blackboard
     * with this key.
     * 
     * @return The result (boolean) of the process executions will be written into the blackboard
     *         with this key.
     */
    public String getBlackboardResult() {
        return blackboardResult;
    }

    /**
     * Returns the stderr message will be written into the blackboard with this key.
     * 
     * @return The stderr message will be written into the blackboard with this key.
     */
    public String getBlackboardStderr() {
        return blackboardStderr;
    }

    /**
     * Returns the stdout message will be written into the blackboard with this key.
     * 
     * @return The stdout message will be written into the blackboard with this key.
     */
    public String getBlackboardStdout() {
        return blackboardStdout;
    }

    /**
     * Returns the process _string_ which should be executed.
     * 
     * @return The process _string_ which should be executed.
     */
    public String getExecutionProcess() {
        return executionProcess;
    }

    /**
     * Returns the process arguments which should be executed.
     * 
     * @return The process arguments which should be executed.
     */
    public String getProcessArguments() {
        return processArguments;
    }

    /**
     * Returns the rule object which will fire the execution of the process.
     * 
     * @return The rule object which will fire the execution of the process.
     */
    public Rule getRule() {
        return rule;
    }

    /**
     * Overrides the Object.hashCode() method to avoid malfunction using a HashMap.
     * 
     * @return The HashCode/unique identifier of this instance.
     */
    public int hashCode() {
        // Uses the same seven fields as equals. Every field has a setter, so changing one after
        // the object is stored in a hash-based collection changes its hash and the collection can
        // no longer find it.
        HashCodeBuilder hc = new HashCodeBuilder();
        hc.append(this.blackboardExitCode);
        hc.append(this.blackboardResult);
        hc.append(this.blackboardStderr);
        hc.append(this.blackboardStdout);
        hc.append(this.executionProcess);
        hc.append(this.processArguments);
        hc.append(this.rule);

        return hc.toHashCode();
    }

    /**
     * This method will be called if the referenced rule (in this class) has fired, executes the
     * configured process and write the results into he blackboard.
     * 
     * @param rule The rule (reference).
     * @param result The result of the execution of the rule validation.
     * @param metainfo Some metadata shared over an special map and the rule system.
     */
    public void ruleFired(Rule rule, boolean result, Map metainfo) {
        try {
            // The result key is set to FALSE before the process starts, and only the final step
            // sets it to TRUE. If the lookup, the execution or any earlier write throws, the key
            // keeps FALSE. Readers can therefore treat TRUE as a complete run with all configured
            // keys written.
            if (getBlackboardResult() != null && !getBlackboardResult().equals("")) {
                Main.blackboard.put(getBlackboardResult(), Boolean.FALSE);
            }

            // The service is looked up by name on every firing rather than cached. A failed lookup
            // or a failed cast ends in the catch block below, with the result key still FALSE.
            ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
                    "infoman.service.exec");
            // The process and its whole argument string are passed as exactly two array elements.
            // The argument string is never split here, and a null argument is passed as it is.
            ExecService.Response response = exec.executeResponse(new String[] {
                    getExecutionProcess(), getProcessArguments() });

            // A null or empty key means that output is not wanted and no blackboard entry is
            // written. The same check guards every write in this method.
            if (getBlackboardExitCode() != null && !getBlackboardExitCode().equals("")) {
                // The int exit code is boxed so it can be stored in the blackboard. For example,
                // an exit code of 2 is stored as Integer 2.
                Main.blackboard.put(getBlackboardExitCode(), new Integer(response
                        .getExitCode()));
            }

            if (getBlackboardStderr() != null && !getBlackboardStderr().equals("")) {
                Main.blackboard.put(getBlackboardStderr(), response.getErr());
            }

            if (getBlackboardStdout() != null && !getBlackboardStdout().equals("")) {
                Main.blackboard.put(getBlackboardStdout(), response.getStd());
            }

            if (getBlackboardResult() != null && !getBlackboardResult().equals("")) {
                Main.blackboard.put(getBlackboardResult(), Boolean.TRUE);
            }
        } catch (Exception ex) {
            // Every exception is logged and swallowed, so the rule system never sees a failure
            // from this listener. The only signal of failure is the FALSE left under the result
            // key.
            log.error("executeProcess() runs into", ex);
        }
    }

    /**
     * Sets the exit code of the process will be written into the blackboard with this key.
     * 
     * @param item The exit code of the process will be written into the blackboard with this key.
     */
    public void setBlackboardExitCode(String item) {
        blackboardExitCode = item;
    }

    /**
     * Sets the result (boolean) of the process executions will be written into the blackboard with
     * this key.
     * 
     * @param item The result (boolean) of the process executions will be written into the
     *            blackboard with this key.
     */
    public void setBlackboardResult(String item) {
        blackboardResult = item;
    }

    /**
     * Sets the stderr message will be written into the blackboard with this key.
     * 
     * @param item The stderr message will be written into the blackboard with this key.
     */
    public void setBlackboardStderr(String item) {
        blackboardStderr = item;
    }

    /**
     * Sets the stdout message will be written into the blackboard with this key.
     * 
     * @param item The stdout message will be written into the blackboard with this key.
     */
    public void setBlackboardStdout(String item) {
        blackboardStdout = item;
    }

    /**
     * Sets the process _string_ which should be executed.
     * 
     * @param value The process _string_ which should be executed.
     */
    public void setExecutionProcess(String value) {
        executionProcess = value;
    }

    /**
     * Sets the process arguments which should be executed.
     * 
     * @param arg The process arguments which should be executed.
     */
    public void setProcessArguments(String arg) {
        processArguments = arg;
    }

    /**
     * Sets the rule object which will fire the execution of the process.
     * 
     * @param rule The rule object which will fire the execution of the process.
     */
    public void setRule(Rule rule) {
        this.rule = rule;
    }

    /**
     * The toString() method prints some internal data as human readable information.
     * 
     * @return Some internal data as human readable information.
     */
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("executionProcess", this.executionProcess);
        toStringBuilder.append("processArguments", this.processArguments);
        toStringBuilder.append("blackboardExitCode", this.blackboardExitCode);
        toStringBuilder.append("blackboardResult", this.blackboardResult);
        toStringBuilder.append("blackboardStderr", this.blackboardStderr);
        toStringBuilder.append("blackboardStdout", this.blackboardStdout);
        toStringBuilder.append("rule", this.rule);

        return toStringBuilder.toString();
    }

}
