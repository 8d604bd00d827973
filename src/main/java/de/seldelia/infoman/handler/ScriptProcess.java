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
 * <p><code>ScriptProcess</code> provides the capability to execute
 * shell scripts, that way allowing to access administrative tasks of
 * the operating system. A script can be executed via after a rule is
 * evaluation is TRUE. All results of the script execution (error
 * code, stderr, stdout) are stored on the
 * <code>Blackboard</code>.</p>
 *
 * @see de.seldelia.infoman.util.blackboard.Blackboard
 * @see de.seldelia.infoman.util.blackboard.rule.RuleEngine
 */
public class ScriptProcess implements RuleListener
{
    /**
     * The logging instance.
     */
    private static final Log log = LogFactory.getLog(ScriptProcess.class);

    /**
     * The execution <code>Rule</code>.
     */
    private Rule rule;

    /**
     * The blackboard access key for the exit code.
     */
    private String blackboardExitCode;

    /**
     * The blackboard access key for the result.
     */
    private String blackboardResult;

    /**
     * The blackboard access key for the stderr result.
     */
    private String blackboardStderr;

    /**
     * The blackboard access key for the stdout result.
     */
    private String blackboardStdout;

    /**
     * The script to execute.
     */
    private String executionProcess;

    /**
     * The arguments of the process (script).
     */
    private String processArguments;

    /**
     * <code>equals</code> is used to compare the state of the
     * instance with a provided other instance of the same type.
     * Both objects are identical, when all instance variables
     * are equal.
     *
     * @param obj the other instance to compare this instance against.
     *
     * @return true when all the variables of both objects are the
     *         same, otherwise false.
     */
    public boolean equals(Object obj)
    {
        // can only compare to ScriptProcess instances...
        if (obj instanceof ScriptProcess == false)
        {
            // This also covers null, since instanceof is false for null.
            return false;
        }

        // ...and the very same instance is always equal
        if (this == obj)
        {
            return true;
        }

        ScriptProcess that = (ScriptProcess)obj;
        // Equality uses every field, including the rule. hashCode must use exactly the same
        // fields.
        EqualsBuilder eqBuilder = new EqualsBuilder();

        // check all the simple attributes for equality
        eqBuilder.append(blackboardExitCode, that.blackboardExitCode);
        eqBuilder.append(blackboardResult, that.blackboardResult);
        eqBuilder.append(blackboardStderr, that.blackboardStderr);
        eqBuilder.append(blackboardStdout, that.blackboardStdout);
        eqBuilder.append(executionProcess, that.executionProcess);
        eqBuilder.append(processArguments, that.processArguments);

        // the rule are also compared
        eqBuilder.append(rule, that.rule);

        return eqBuilder.isEquals();
    }

    /**
     * <code>getBlackboardExitCode</code> returns the
     * blackboard access key for the exit code.
     *
     * @return the blackboard access key for the exit code.
     */
    public String getBlackboardExitCode()
    {
        return blackboardExitCode;
    }

    /**
     * <code>getBlackboardResult</code> returns the
     * blackboard access key for the result (true, when
     * everything was OK, otherwise false).
     *
     * @return the blackboard access key for the result.
     */
    public String getBlackboardResult()
    {
        return blackboardResult;
    }

    /**
     * <code>getBlackboardStderr</code> returns the
     * blackboard access key for the error output.
     *
     * @return the blackboard access key for the stderr.
     */
    public String getBlackboardStderr()
    {
        return blackboardStderr;
    }

    /**
     * <code>getBlackboardStdout</code> returns the
     * blackboard access key for the standard output.
     *
     * @return the blackboard access key for the stdout.
     */
    public String getBlackboardStdout()
    {
        return blackboardStdout;
    }

    /**
     * <code>getExecutionProcess</code> returns the script
     * which is triggered when the rule's evaluation returns
     * TRUE.
     *
     * @return the script which is triggered when the rule's
     *         evaluation returns TRUE.
     */
    public String getExecutionProcess()
    {
        // This value is also the key under which ProcessExecutionHandler stores the process.
        return executionProcess;
    }

    /**
     * <code>getProcessArguments</code> returns the
     * argument for the process.
     *
     * @return the argument for the process.
     */
    public String getProcessArguments()
    {
        return processArguments;
    }

    /**
     * <code>getRule</code> returns the rule (and its
     * configuration) which triggers the script.
     *
     * @return the rule (and its configuration)
     *         which triggers the script.
     */
    public Rule getRule()
    {
        return rule;
    }

    /**
     * <code>hashCode</code> calculates the objects hash value
     * based on the hashcodes of all variables.
     *
     * @return the calculated hash value.
     */
    public int hashCode()
    {
        // These are the same fields as in equals, so equal instances give equal hashes.
        HashCodeBuilder hc = new HashCodeBuilder();

        hc.append(blackboardExitCode);
        hc.append(blackboardResult);
        hc.append(blackboardStderr);
        hc.append(blackboardStdout);
        hc.append(executionProcess);
        hc.append(processArguments);
        hc.append(rule);

        return hc.toHashCode();
    }

    /**
     * <code>ruleFired</code> is overwritten, it is
     * called by the specified <code>RuleEngine</code> when
     * the rule is fired. The error code, standard output and
     * standard error results are stored on the
     * <code>Blackboard</code>.
     *
     * @param rule the fired rule.
     * @param result the result of the rule.
     * @param metainfo the meta information of the evaluation.
     *
     * @see de.seldelia.infoman.util.blackboard.Blackboard
     * @see de.seldelia.infoman.util.blackboard.rule.RuleEngine
     */
    public void ruleFired(Rule rule, boolean result, Map metainfo)
    {
        // The script runs on every call, whatever the value of result.
        try
        {
            // before start the process, the blackboard result is set to false
            if (getBlackboardResult() != null && getBlackboardResult().equals("") == false)
            {
                // The result key is set to FALSE before running, so a TRUE left over from an
                // earlier run is never visible while this run is pending or after it fails.
                Main.blackboard.put(getBlackboardResult(), Boolean.FALSE);
            }

            // The exec service is looked up on every firing rather than kept in a field.
            ExecService exec = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");

            // The command has two elements: the executable, and the whole options string as a
            // single second element. A null options value is passed as null.
            ExecService.Response response = exec.executeResponse(new String[] { getExecutionProcess(), getProcessArguments() });

            // A null or empty key means that output is not stored on the blackboard. The same
            // holds for every key below.
            if (getBlackboardExitCode() != null && getBlackboardExitCode().equals("") == false)
            {
                Main.blackboard.put(getBlackboardExitCode(), new Integer(response.getExitCode()));
            }

            if (getBlackboardStderr() != null && getBlackboardStderr().equals("") == false)
            {
                Main.blackboard.put(getBlackboardStderr(), response.getErr());
            }

            if (getBlackboardStdout() != null && getBlackboardStdout().equals("") == false)
            {
                Main.blackboard.put(getBlackboardStdout(), response.getStd());
            }

            // after the process and everything went OK, the result is set to true.
            if (getBlackboardResult() != null && getBlackboardResult().equals("") == false)
            {
                // This is reached only if execution and all the puts above succeeded. A non-zero
                // exit code still counts as success here. Any exception leaves the result at
                // FALSE.
                Main.blackboard.put(getBlackboardResult(), Boolean.TRUE);
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged and not passed back to the rule engine. The other keys keep
            // whatever was stored before the failure.
            log.error("executeProcess() runs into", ex);
        }
    }

    /**
     * <code>setBlackboardExitCode</code> defines the
     * blackboard access key for the exit code.
     *
     * @param item the blackboard access key for the exit code.
     */
    public void setBlackboardExitCode(String item)
    {
        this.blackboardExitCode = item;
    }

    /**
     * <code>setBlackboardResult</code> defines the
     * blackboard access key for the result.
     *
     * @param item the blackboard access key for the result.
     */
    public void setBlackboardResult(String item)
    {
        this.blackboardResult = item;
    }

    /**
     * <code>setBlackboardStderr</code> defines the
     * blackboard access key for the error output.
     *
     * @param item the blackboard access key for the stderr.
     */
    public void setBlackboardStderr(String item)
    {
        this.blackboardStderr = item;
    }

    /**
     * <code>setBlackboardStdout</code> defines the
     * blackboard access key for the standard output.
     *
     * @param item the blackboard access key for the stdout.
     */
    public void setBlackboardStdout(String item)
    {
        this.blackboardStdout = item;
    }

    /**
     * <code>setExecutionProcess</code> defines the script
     * which is triggered when the rule's evaluation returns
     * TRUE.
     *
     * @param value the script which is triggered when the rule's
     *              evaluation returns TRUE.
     */
    public void setExecutionProcess(String value)
    {
        this.executionProcess = value;
    }

    /**
     * <code>setProcessArguments</code> defines the argument
     * for the process.
     *
     * @param arg the argument for the process.
     */
    public void setProcessArguments(String arg)
    {
        this.processArguments = arg;
    }

    /**
     * <code>setRule</code> defines the rule (and its
     * configuration) which triggers the script.
     *
     * @param rule the rule (and its configuration)
     *             which triggers the script.
     */
    public void setRule(Rule rule)
    {
        this.rule = rule;
    }

    /**
     * <code>toString</code> returns the string representation
     * for the object, which is "simply" the stringified form
     * of its variables.
     *
     * @return the string representation of the instance.
     */
    public String toString()
    {
        // The rule is included, so its toString becomes part of this output.
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);

        toStringBuilder.append("executionProcess", executionProcess);
        toStringBuilder.append("processArguments", processArguments);
        toStringBuilder.append("blackboardExitCode", blackboardExitCode);
        toStringBuilder.append("blackboardResult", blackboardResult);
        toStringBuilder.append("blackboardStderr", blackboardStderr);
        toStringBuilder.append("blackboardStdout", blackboardStdout);
        toStringBuilder.append("rule", rule);

        return toStringBuilder.toString();
    }
}
