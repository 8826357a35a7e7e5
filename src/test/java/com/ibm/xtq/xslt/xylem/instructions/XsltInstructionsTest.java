/*
 * Builds small Xylem programs whose main takes a cursor over a parsed document, or an int, and
 * replaces main's body with XSLT-specific instructions. Each program runs three ways: in the
 * interpreter, as classes generated with BCEL, and as Java source compiled by javac. The results
 * must agree across all three. The helpers form a pipeline: program parses the text and wraps the
 * body, and interpret type-checks the program and evaluates it with main's first parameter bound.
 * reduced prepares a program for code generation, bcel and source turn the reduced program into an
 * instance, and main calls that instance's main reflectively.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter;
import com.ibm.xtq.xml.xdm.ref.XDMCursorProxyCursor;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.optimizers.StringEqualityOptimizer;
import com.ibm.xtq.xslt.xylem.output.nodeset.DTMPushPopInstruction;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Optimizer;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.Program;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.instructions.ForEachInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LengthInstruction;
import com.ibm.xylem.instructions.MatchInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.TestStreamInstruction;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.types.BooleanType;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.xml.transform.stream.StreamSource;

import org.apache.bcel.classfile.JavaClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The xslt Xylem instructions in programs over a cursor of a parsed document, interpreted and compiled. */
class XsltInstructionsTest {
    /**
     * This is the Xylem type name of the cursor parameter, spliced into the program texts.
     */
    private static final String CURSOR = "com.ibm.xtq.xml.xdm.XDMCursor";

    @TempDir
    Path dir;

    private static XDMCursor document(String xml) {
        // Parses the string into a cursor on its document node, with doc.xml as the system ID.
        return new XDMManagerFactory().getXDM(new StreamSource(new StringReader(xml), "doc.xml"), false, null, false, false, false, false);
    }

    /** Parses text and replaces main's body by what wrap makes of it. */
    private static Program program(String text, UnaryOperator<Instruction> wrap) throws Exception {
        Program p = new Parser(text).parseProgram();
        Function main = p.getFunction("main");
        // In these texts the parsed body is just the parameter, so the wrapped instruction
        // operates on the incoming cursor or int.
        main.setBody(wrap.apply(main.getBody()));
        return p;
    }

    private static Object interpret(Program p, Object argument) throws Exception {
        // The program is type-checked before it is evaluated, and only main's first parameter is
        // bound, so each main here takes one argument.
        p.typeCheck();
        Environment environment = new Environment();
        environment.bind(p.getFunction("main").getParameters()[0], argument);
        return p.evaluate(environment, null);
    }

    /**
     * The steps run in this order: reduce after type checking, clear the type information and
     * check the reduced form again, then desugar polymorphic data types.
     */
    private static Program reduced(Program p) throws Exception {
        p.typeCheck();
        p.reduce();
        p.clearTypeInformation();
        p.exportAllFunctions();
        p.typeCheckReduced();
        new PolymorphicADTDesugarer(p).desugar();
        return p;
    }

    /** An instance of the program compiled with BCEL, its main class based on AbstractTranslet. */
    private static Object bcel(Program reduced, String name) throws Exception {
        BCELCodeGenerationHelper helper = new BCELCodeGenerationHelper(name, new CodeGenerationSettings());
        // The superclass is set before code is generated, so the generated main class extends
        // AbstractTranslet.
        helper.getMainClassGenerationHelper().m_cg.setSuperclassName(AbstractTranslet.class.getName());
        reduced.generateCode(helper);
        Map<String, byte[]> classes = new HashMap<>();
        for (Object c : helper.getGeneratedClasses()) {
            classes.put(((JavaClass) c).getClassName(), ((JavaClass) c).getBytes());
        }
        // The loader defines generated classes from the map by name and leaves every other class
        // to the test's loader, which loadClass asks first.
        return new ClassLoader(XsltInstructionsTest.class.getClassLoader()) {
            protected Class<?> findClass(String n) throws ClassNotFoundException {
                byte[] b = classes.get(n);
                if (b == null) {
                    throw new ClassNotFoundException(n);
                }
                return defineClass(n, b, 0, b.length);
            }
        }.loadClass(name).getConstructor().newInstance();
    }

    /** An instance of the program generated as Java source and compiled. */
    private Object source(Program reduced, String name) throws Exception {
        reduced.setClassName(name);
        StringWriter java = new StringWriter();
        // Java source is generated from the reduced program, written into the temporary directory
        // and compiled there on the test class path; a javac result of 0 means it compiled.
        reduced.generateCodeBasedOnDataFlow(java, null, true);
        Path file = dir.resolve(name + ".java");
        Files.writeString(file, java.toString());
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
            "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), file.toString()));
        // The loader reads compiled classes from the output directory and uses the test's loader
        // as its parent.
        return new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader())
            .loadClass(name).getConstructor().newInstance();
    }

    private static Object main(Object instance, Class<?> parameter, Object argument) throws Exception {
        // main is looked up by its single parameter type: XDMCursor for the cursor programs and
        // int.class for the filter program.
        return instance.getClass().getMethod("main", parameter).invoke(instance, argument);
    }

    @Test
    void stringValueOfAClonedCursor() throws Exception {
        XDMCursor doc = document("<a>hello <b>world</b> and a text longer than the first room of a stream</a>");
        String text = "(program p (function (main@(stream char) c@" + CURSOR + ") c))";
        // The clone guard sits between the cursor and the string-value instruction; value is every
        // text node of a joined in document order, as the expected string shows.
        UnaryOperator<Instruction> body = c -> new GetStringValueInstruction(new CloneGuardInstruction(c));
        String value = "hello world and a text longer than the first room of a stream";
        // The interpreter takes the cursor wrapped in a CursorStream, while the compiled classes
        // take the XDMCursor itself and return a char array.
        assertEquals(value, interpret(program(text, body), new CursorStream(doc)).toString());
        assertEquals(value, new String((char[]) main(bcel(reduced(program(text, body)), "Gsv"), XDMCursor.class, doc)));
        assertEquals(value, new String((char[]) main(source(reduced(program(text, body)), "GsvSource"), XDMCursor.class, doc)));
        // an empty cursor is an empty character stream
        String length = "(program p (function (main@int c@" + CURSOR + ") c))";
        // The empty proxy cursor gives a character stream of length 0.
        assertEquals(0, interpret(program(length, c -> new LengthInstruction(new GetStringValueInstruction(c))),
            new CursorStream(XDMCursorProxyCursor.EMPTY)));
    }

    @Test
    void pushPopRunsItsOperandBetweenEnterAndExit() throws Exception {
        XDMCursor doc = document("<a>x<b>y</b></a>");
        // This runs only through the BCEL back end; the string value xy comes out unchanged around
        // the push and pop.
        Object translet = bcel(reduced(program("(program p (function (main@(stream char) c@" + CURSOR + ") c))",
            c -> new DTMPushPopInstruction(new GetStringValueInstruction(c)))), "PushPop");
        assertEquals("xy", new String((char[]) main(translet, XDMCursor.class, doc)));
    }

    @Test
    void currentNodeListFilterCallsItsFunctionWithTheFilterVariablesAndWhatItCaptured() throws Exception {
        XDMCursor doc = document("<a/>");
        // keep holds when pos >= n; main passes the filter variables and n to keep, and
        // CurrentNodeListFilterInstruction turns that call into a filter object that captures n.
        String text = "(program p"
            + " (function (keep@boolean ctx@" + CURSOR + " pos@int last@int cur@" + CURSOR + " n@int) (>= pos n))"
            + " (function (main@com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter n@int)"
            + "  (keep __context__ __contextposition__ __contextlast__ __current__ n)))";
        UnaryOperator<Instruction> filter = CurrentNodeListFilterInstruction::new;
        // Each back end gives a filter with n = 2 captured.
        XDMCurrentNodeListFilter[] filters = {
            (XDMCurrentNodeListFilter) interpret(program(text, filter), 2),
            (XDMCurrentNodeListFilter) main(bcel(reduced(program(text, filter)), "Cnlf"), int.class, 2),
            (XDMCurrentNodeListFilter) main(source(reduced(program(text, filter)), "CnlfSource"), int.class, 2)};
        for (XDMCurrentNodeListFilter f : filters) {
            // The second argument is the position: position 1 is below 2 and fails, position 2
            // passes.
            assertEquals(false, f.test(doc, 1, 3, doc, doc));
            assertEquals(true, f.test(doc, 2, 3, doc, doc));
        }
    }

    /** Whether each test of a boolean stream held, as T and F. */
    private static String flags(Object stream) {
        StringBuilder b = new StringBuilder();
        // The interpreter yields an IStream and the compiled code a boolean array, and both are
        // read element by element.
        for (int i = 0; i < (stream instanceof boolean[] ? ((boolean[]) stream).length : ((IStream) stream).size()); i++) {
            b.append(Boolean.TRUE.equals(stream instanceof boolean[] ? ((boolean[]) stream)[i] : ((IStream) stream).get(i)) ? 'T' : 'F');
        }
        return b.toString();
    }

    @Test
    void stringEqualityOptimizerTurnsLiteralTestsOfACursorIntoAnIndexLookup() throws Exception {
        // xs holds the x children of a, whose texts are ab, pear and q.
        XDMCursor xs = document("<a><x>ab</x><x>pear</x><x>q</x></a>").getAxisCursor(3).getAxisCursor(3);
        // for each x of the parameter c: c and x each = five literals (one twice, two of one length),
        // the literal first or second; then x != "q", which stays as it is
        String text = "(program p (function (main@(stream boolean) c@" + CURSOR + ") c))";
        String[] literals = {"b", "aa", "ab", "pear", "b"};
        UnaryOperator<Instruction> body = c -> {
            // There are eleven tests per x: indices 0 to 4 compare c and indices 5 to 9 compare x,
            // each against the five literals in turn. Even indices put the variable first and odd
            // ones put the literal first, and the last test is x not equal to q.
            Instruction[] tests = new Instruction[2 * literals.length + 1];
            for (int i = 0; i < tests.length - 1; i++) {
                Instruction variable = new IdentifierInstruction(i < literals.length ? "c" : "x");
                Instruction literal = StreamInstruction.charStreamLiteral(literals[i % literals.length]);
                tests[i] = i % 2 == 0 ? new EqualityInstruction(variable, literal, false) : new EqualityInstruction(literal, variable, false);
            }
            tests[tests.length - 1] = new EqualityInstruction(new IdentifierInstruction("x"), StreamInstruction.charStreamLiteral("q"), true);
            return new ForEachInstruction(c, "x", new StreamInstruction(BooleanType.s_booleanType, tests), CursorType.s_cursorType);
        };
        // Trace: the c tests give FFTTF for every x, since c holds ab and pear. The x tests give
        // FFTFF for ab, FFFTF for pear and FFFFF for q. The final flag is T, T and then F for q.
        String expected = "FFTTF" + "FFTFF" + "T" + "FFTTF" + "FFFTF" + "T" + "FFTTF" + "FFFFF" + "F";
        assertEquals(expected, flags(interpret(program(text, body), new CursorStream(xs))));
        Program[] optimized = new Program[3];
        for (int i = 0; i < optimized.length; i++) {
            optimized[i] = reduced(program(text, body));
            // Each back end gets a program parsed, reduced and optimized on its own.
            optimized[i].optimize(new StringEqualityOptimizer());
        }
        // the ten equalities read an index that a loop over their variable computed once per node,
        // by a match on the string's length
        Map<Class<?>, Integer> count = new HashMap<>();
        // This optimizer returns every instruction unchanged and only counts instruction classes
        // across main.
        new Optimizer() {
            protected Instruction optimizeStep(Instruction instruction, Instruction parent, int childNumber) {
                count.merge(instruction.getClass(), 1, Integer::sum);
                return instruction;
            }
        }.optimizeFunction(optimized[0].getFunction("main"));
        assertEquals(List.of(1, 10, 2, 3), List.of(count.get(EqualityInstruction.class), count.get(TestStreamInstruction.class),
            count.get(MatchInstruction.class), count.get(ForEachInstruction.class)));
        // The optimized program must still give all 33 flags under each of the three back ends.
        assertEquals(expected, flags(interpret(optimized[0], new CursorStream(xs))));
        assertEquals(expected, flags(main(bcel(optimized[1], "Seo"), XDMCursor.class, xs)));
        assertEquals(expected, flags(main(source(optimized[2], "SeoSource"), XDMCursor.class, xs)));
    }
}
