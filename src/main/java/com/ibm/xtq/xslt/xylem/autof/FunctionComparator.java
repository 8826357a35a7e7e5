/*
 * Orders function records, functions and function signatures by function name, so that mixed kinds
 * can be sorted together. A derivative function sorts under the name of its original function, and
 * any other object raises a StaticError.
 */
package com.ibm.xtq.xslt.xylem.autof;

import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionSignature;

import java.util.Comparator;

public class FunctionComparator implements Comparator {

    /**
     * Shared instance; the comparator keeps no state.
     */
    public static final FunctionComparator CMP = new FunctionComparator();

    public int compare(Object o1, Object o2) {
        return getName(o1).compareTo(getName(o2));
    }

    private String getName(Object o) {
        if (o instanceof FunctionRecord) return ((FunctionRecord) o).m_signature.getFunctionName();
        if (o instanceof Function) {
            Function f = (Function) o;
            if (f.isDerivative()) return f.getOriginalFunction().getName();
            return f.getName();
        }
        if (o instanceof FunctionSignature) return ((FunctionSignature) o).getFunctionName();
        throw new StaticError("ERR_SYSTEM", "unexpected " + o);
    }
}
