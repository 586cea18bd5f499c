/*
 * Groups the select marker symbols with a shared clause function. That function, exposed through
 * getClauseFunction, is always the NoOpClause singleton.
 */
package app.select;

import lockfree.Symbol;

import functions.TriFunction;

public abstract class SelectState {

    private static final TriFunction clauseFunction = NoOpClause.INSTANCE;

    // Marker symbols for the select states.
    private static final Symbol stateReg = new Symbol("STATE_REG");
    private static final Symbol stateCompleted = new Symbol("STATE_COMPLETED");
    private static final Symbol stateCancelled = new Symbol("STATE_CANCELLED");
    private static final Symbol noResult = new Symbol("NO_RESULT");
    private static final Symbol paramClause0 = new Symbol("PARAM_CLAUSE_0");


    public static final TriFunction getClauseFunction() {
        return clauseFunction;
    }

    static final class NoOpClause implements TriFunction {

        public static final NoOpClause INSTANCE = new NoOpClause();

        @Override
        public final Void invoke(Object clause, Object param, Object value) {
            return null;
        }
    }
}
