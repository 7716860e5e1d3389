/*
 * Supplies the custom pieces an exp4j expression evaluator needs: a regex that checks whether
 * expression text uses only allowed characters and words, the list of variable names, a
 * three-argument conditional function, and comparison and logical operators. Comparisons return 1
 * or 0, so their results can feed the logical operators and "if". The logical operators treat any
 * value within ERROR of zero as false. The getters hand out the same static arrays on every call
 * rather than copies.
 */
package it.ralnelio.cm.util;

import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

public class ExpUtil {
    /**
     * The whole string must be a run of allowed single characters and allowed words, matched as
     * tokens with no word boundaries, so "cashpos" passes as "cash" followed by "pos", while
     * "cash+y" fails because "y" is not listed; every VARIABLES name and "if" appear in the word
     * list, so a name added to VARIABLES must also be added here or expressions using it are
     * rejected.
     */
    public static final String REGEX = "^([0-9\\.\\(\\)\\+\\-\\*\\^\\/%<>=!&\\|, \\t]|if|abs|acos|asin|atan|cbrt|ceil|cos|cosh|exp|floor|log|log10|log2|sin|sinh|sqrt|tan|tanh|ao|aof|aon|bb|bnt|buy|cash|cpt|dc|dcf|dcn|ent|fee|itm|multi|num|pos|prz|pt|rb|rbf|rbn|re|sb|time|tln|top|xbuy|xfee|xpt|xao|xaof|xaop|xdc|xdcf|xdcp|xrb|xrbf|xrbp)+$";
    
    /**
     * Relational binds tighter than equality, which binds tighter than and, then or, so "a<b = c &
     * d" groups as ((a<b)=c)&d.
     */
    private static final int PRECEDENCE_RELATIONAL = 400;
    private static final int PRECEDENCE_EQUALITY = 300;
    private static final int PRECEDENCE_LOGICAL_AND = 200;
    private static final int PRECEDENCE_LOGICAL_OR = 100;

    /**
     * Tolerance used only by "&", "|" and "!": a value counts as false when it lies between
     * -0.0001 and 0.0001 inclusive, e.g. 0.00005 & 1 gives 0 while 0.0002 & 1 gives 1.
     */
    private static final double ERROR = 0.0001;

    private static final String[] VARIABLES = new String[]{
        "ao", "aof", "aon", "bb", "bnt", "buy", "cash", "cpt", 
        "dc", "dcf", "dcn", "ent", "fee", "itm", "multi", "num", "pos", "prz", "pt", "rb", "rbf", "rbn", "re", "sb", "time", "tln", "top", 
        "xbuy", "xfee", "xpt", "xao", "xaof", "xaop", "xdc", "xdcf", "xdcp", "xrb", "xrbf", "xrbp"
    };
    
    private static final Function[] FUNCTIONS = new Function[]{
        new Function("if", 3) {
            @Override
            public double apply(double... args) {
                // Only a strictly positive condition picks the second argument, so if(-1,5,7)
                // yields 7, even though "!" and "&" treat -1 as true.
                if (args[0] > 0) {
                    return args[1];
                }
                return args[2];
            }
        }
    };
    
    /**
     * Each two-operand operator is declared left-associative; "!" takes one operand and has
     * precedence 5000, far above the named levels, so "!a & b" groups as (!a) & b.
     */
    private static final Operator[] OPERATORS = new Operator[]{
        new Operator("<", 2, true, PRECEDENCE_RELATIONAL) {
            @Override
            public double apply(double[] values) {
                // Returning 1 or 0 lets a comparison serve directly as the condition of "if" or as
                // an operand of "&" and "|".
                if (values[0] < values[1]) {
                    return 1d;
                }
                return 0d;
            }
        },
        new Operator(">", 2, true, PRECEDENCE_RELATIONAL) {
            @Override
            public double apply(double[] values) {
                if (values[0] > values[1]) {
                    return 1d;
                }
                return 0d;
            }
        },       
        new Operator("<=", 2, true, PRECEDENCE_RELATIONAL) {
            @Override
            public double apply(double[] values) {
                if (values[0] <= values[1]) {
                    return 1d;
                }
                return 0d;
            }
        },
        new Operator(">=", 2, true, PRECEDENCE_RELATIONAL) {
            @Override
            public double apply(double[] values) {
                if (values[0] >= values[1]) {
                    return 1d;
                }
                return 0d;
            }
        },        
        new Operator("=", 2, true, PRECEDENCE_EQUALITY) {
            @Override
            public double apply(double[] values) {
                // Exact double equality with no ERROR tolerance, so 0.1+0.2=0.3 evaluates to 0.
                if (values[0] == values[1]) {
                    return 1d;
                }
                return 0d;
            }
        },       
        new Operator("!=", 2, true, PRECEDENCE_EQUALITY) {
            @Override
            public double apply(double[] values) {                
                // Also exact, so 0.1+0.2!=0.3 evaluates to 1.
                if (values[0] != values[1]) {
                    return 1d;
                }
                return 0d;
            }
        },
        new Operator("&", 2, true, PRECEDENCE_LOGICAL_AND) {
            @Override
            public double apply(double[] values) {
                // True only when both operands lie outside the ±ERROR band.
                if ((values[0] > ERROR || values[0] < -ERROR) && (values[1] > ERROR || values[1] < -ERROR)) {
                    return 1d;
                }
                return 0d;
            }
        },
        new Operator("|", 2, true, PRECEDENCE_LOGICAL_OR) {            
            @Override
            public double apply(double[] values) {
                // True when either operand lies outside the ±ERROR band.
                if (values[0] > ERROR  || values[0] < -ERROR 
                        || values[1] > ERROR  || values[1] < -ERROR) {
                    return 1d;
                }
                return 0d;
            }
        },
        new Operator("!", 1, false, 5000) {            
            @Override
            public double apply(double[] values) {
                // Inverts the tolerance test: !0.00001 gives 1, !0.5 gives 0.
                if (values[0] > ERROR  || values[0] < -ERROR) {
                    return 0d;
                }
                return 1d;
            }
        }
    };

    /**
     * Returns the shared static array itself, so a change made by one caller is seen by every
     * later caller; the same holds for the two getters below.
     */
    public static String[] getVariables() {
        return VARIABLES;
    }

    public static Function[] getFunctions() {
        return FUNCTIONS;
    }

    public static Operator[] getOperators() {
        return OPERATORS;
    }

}
