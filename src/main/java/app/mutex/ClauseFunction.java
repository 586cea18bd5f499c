/*
 * Adapts a MutexImpl into a three-argument function. It passes the clause to E_2.a, then forwards
 * arg and param to MutexImpl.handleClause along with null.
 */
package app.mutex;

import androidx.appcompat.app.E_2;

import functions.TriFunction;

public final class ClauseFunction implements TriFunction {
    public final MutexImpl mutex;

    public ClauseFunction(MutexImpl mutex) {
        this.mutex = mutex;
    }

    @Override
    public final Object invoke(Object clause, Object arg, Object param) {
        MutexImpl mutex = this.mutex;
        E_2.a(clause);
        return MutexImpl.handleClause(mutex, null, arg, param);
    }
}
