/*
 * Checks DefaultRuleManager's parsing of rule strings into AndRule, OrRule or AliasRule, and the
 * evaluation of those rules against Boolean items on an observable blackboard. It also checks that
 * malformed strings are refused. Finally, RuleBlackboardMapping writes a rule's result to an item
 * and follows later changes once the rule listens to the blackboard. Each test starts from an
 * empty blackboard with its own manager.
 */
package de.seldelia.infoman.util.blackboard.rule.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import org.junit.Before;
import org.junit.Test;

/**
 * The blackboard rules as the configuration writes them (links, notify conditions, state changes): and, or, alias
 * with negation, the refused forms, and a link that follows its rule.
 */
public class DefaultRuleManagerTest {

    private ObservableBlackboard blackboard;
    private DefaultRuleManager rules;

    @Before
    public void setUp() {
        // A fresh blackboard before every test, so items set in one test cannot affect another.
        blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        rules = new DefaultRuleManager(blackboard);
    }

    @Test
    public void andOrAndAliasEvaluateTheBooleanItems() {
        // The parser picks the rule class from the operator: "and", "OR" in capitals, or none at
        // all for an alias. A leading "!" negates an item.
        Rule and = rules.parse("a and !b and c");
        Rule or = rules.parse("a OR !b");
        Rule alias = rules.parse("!a");
        assertTrue(and instanceof AndRule);
        assertTrue(or instanceof OrRule);
        assertTrue(alias instanceof AliasRule);

        // nothing set: a missing item is false, its negation true
        assertFalse(and.evaluate());
        assertTrue(or.evaluate());
        assertTrue(alias.evaluate());

        blackboard.put("a", Boolean.TRUE);
        blackboard.put("b", Boolean.FALSE);
        blackboard.put("c", "yes"); // not a Boolean: false
        assertFalse(and.evaluate());
        blackboard.put("c", Boolean.TRUE);
        assertTrue(and.evaluate());
        assertFalse(alias.evaluate());

        blackboard.put("a", Boolean.FALSE);
        blackboard.put("b", Boolean.TRUE);
        // Now a is false and !b is false, so the or rule is false; and is false because a is
        // false.
        assertFalse(or.evaluate());
        assertFalse(and.evaluate());
    }

    @Test
    public void mixedOrUnknownOperandsAndEmptyRulesAreRefused() {
        // Mixing "and" with "or", an unknown operator, and an empty string are each refused with
        // IllegalArgumentException.
        String[] refused = { "a and b or c", "a xor b", "" };
        for (int i = 0; i < refused.length; i++) {
            try {
                rules.parse(refused[i]);
                fail("accepted: '" + refused[i] + "'");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void linkFollowsItsRuleAndAnAliasOfItselfIsRefused() throws Exception {
        Rule rule = rules.parse("a or b");
        rules.addListening(rule);
        // The first evaluate writes the current result, false, into "lamp". After that, because
        // the rule is listening, each change to "b" updates "lamp" without another call.
        RuleBlackboardMapping.create(blackboard, rule, "lamp").evaluate();
        assertEquals(Boolean.FALSE, blackboard.get("lamp"));
        blackboard.put("b", Boolean.TRUE);
        assertEquals(Boolean.TRUE, blackboard.get("lamp"));
        blackboard.put("b", Boolean.FALSE);
        assertEquals(Boolean.FALSE, blackboard.get("lamp"));

        // An alias of "lamp" linked to "lamp" would feed its own result back into itself, so
        // creating that link throws.
        Rule self = rules.parse("lamp");
        rules.addListening(self);
        try {
            RuleBlackboardMapping.create(blackboard, self, "lamp");
            fail("alias linked to itself");
        } catch (AliasLinkToItsselfException expected) {
            // refused
        }
    }
}
