/*
 * Sorts a mixed list with FunctionComparator.CMP and checks the resulting order; the list holds a
 * Function, a FunctionRecord, a FunctionSignature and a Function registered as a derivative of
 * another. It then checks that comparing against an object of an unsupported kind throws
 * StaticError.
 */
package com.ibm.xtq.xslt.xylem.autof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionSignature;
import com.ibm.xylem.Program;
import com.ibm.xylem.parser.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FunctionComparatorTest {

    @Test
    void recordsFunctionsAndSignaturesSortByNameAndDerivativesBesideTheirOriginal() throws Exception {
        Program p = new Parser("(program p"
            + " (function (b@int x@int) x) (function (c@int x@int) x) (function (d@int x@int) x)"
            + " (function (a@int x@int) x) (function (zz@int x@int) x))").parseProgram();
        FunctionRecord record = new FunctionRecord();
        // The record sorts by its signature's function, c.
        record.m_signature = new FunctionSignature(p.getFunction("c"));
        Function derived = p.getFunction("zz");
        // zz is registered as a derivative of a, so it sorts in a's place, ahead of b, although
        // its own name would sort last.
        p.getFunction("a").registerDerivative("key", derived);
        List<Object> list = new ArrayList<>(Arrays.asList(p.getFunction("d"), record,
            new FunctionSignature(p.getFunction("b")), derived));
        Collections.sort(list, FunctionComparator.CMP);
        // The expected order is derived (in a's place), the signature of b, the record of c, then
        // function d.
        assertEquals(Arrays.asList(derived, list.get(1), record, list.get(3)), list);
        assertEquals("b", ((FunctionSignature) list.get(1)).getFunctionName());
        assertEquals("d", ((Function) list.get(3)).getName());

        // A String is none of the kinds the comparator sorts.
        assertThrows(StaticError.class, () -> FunctionComparator.CMP.compare(record, "x"));
    }
}
