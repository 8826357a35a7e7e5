/*
 * Tests the Xylem language end to end: parsing and printing, type inference and unification,
 * interpretation, saving and loading compiled modules, and code generation through BCEL and
 * through Java source compiled by javac. Programs come as text, several read from
 * examples/sample.xylem. run type-checks a program on first use and binds main's parameters by
 * position. The CONSTRUCTS rows drive the code-generation tests, each giving a name, a program
 * (null meaning the sample), whether BCEL takes it and the inputs. Results of each generated class
 * are compared with the interpreter's after values turns both into nested lists.
 */
package com.ibm.xylem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.Tuple;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserException;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.TypeVariable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XylemTest {
    /**
     * The path is resolved against the working directory.
     */
    private static final Path SAMPLE = Path.of("examples/sample.xylem");

    @AfterEach
    void removeErrorDump() {
        // Function.typeCheck dumps the program to errors.xylem when a type error occurs
        new File("errors.xylem").delete();
    }

    private static Program parse(String text) throws ParserException {
        return new Parser(text).parseProgram();
    }

    private static Object run(Program program, Object... arguments) throws TypeCheckException {
        // A null type environment on main means the program is not checked yet; checking only once
        // lets the same program run on several inputs.
        if (program.getFunction("main").getTypeEnvironment() == null) {
            program.typeCheck();
        }
        Function main = program.getFunction("main");
        Environment environment = new Environment();
        for (int i = 0; i < arguments.length; i++) {
            environment.bind(main.getParameters()[i], arguments[i]);
        }
        return program.evaluate(environment, null);
    }

    /** Type variables print with fresh numbers; number them in order of appearance. */
    private static String normalize(String text) {
        java.util.Map<String, String> names = new java.util.HashMap<>();
        // Each ?number becomes ?v plus the order of its first appearance, so ?17 ?4 ?17 becomes
        // ?v0 ?v1 ?v0 and two printings with different fresh numbers compare equal.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\?\\d+").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The lambda runs before the new key is stored, so names.size() counts only the
            // earlier distinct variables.
            m.appendReplacement(sb, "?v" + names.computeIfAbsent(m.group(), k -> String.valueOf(names.size())));
        }
        return m.appendTail(sb).toString();
    }

    @Test
    void printedProgramParsesBackToTheSameProgram() throws Exception {
        Program program = parse(Files.readString(SAMPLE));
        assertEquals(6, program.getFunctions().size());
        String printed = program.toString();
        // Parsing and printing the printed text again must give the same text, up to type variable
        // numbers.
        assertEquals(normalize(printed), normalize(parse(printed).toString()));
        String automaton = "(program p (function (main n@int) (automaton-ic (stream int 1 2 n) 0 (stream int) k"
            + " (state 0 x 1 (stream int x k)) (else x s (stream int x)))))";
        // The automaton-ic form must survive a parse and a print.
        assertTrue(parse(automaton).toString().contains("(automaton-ic"));
    }

    @Test
    void parserReportsWhereTheTextIsWrong() {
        // The closing parenthesis of program is missing, so the parser runs out of input.
        ParserException e = assertThrows(ParserException.class, () -> parse("(program p\n  (function (main) (+ 1 2)"));
        assertTrue(e.getMessage().contains("end of input"), e.getMessage());
    }

    @Test
    void typeCheckInfersTypesAndRejectsIllTypedPrograms() throws Exception {
        Program program = parse("(program p (function (twice x) (* 2 x)) (function (main) (twice 4)))");
        program.typeCheck();
        // twice has no declared types; inference from (* 2 x) and the call with 4 gives main an
        // int result.
        assertEquals(IntType.s_intType, program.getFunction("main").getReturnType());

        Program bad = parse("(program p (function (main@int) (+ 1 (tuple 1 2))))");
        // Adding a tuple to an int fails, and the message names both types.
        TypeCheckException e = assertThrows(TypeCheckException.class, bad::typeCheck);
        assertTrue(e.getMessage().contains("(tuple int int)") && e.getMessage().contains("int"), e.getMessage());
    }

    @Test
    void interpreterRunsMainOnDifferentInputs() throws Exception {
        Program program = parse(Files.readString(SAMPLE));
        // n!, 1^2+..+n^2, 3n^2 + n(n+1), 2n
        assertEquals(new Tuple(new Object[] {120, 55, 105, 10}), run(program, 5));
        // For n = 3 the same formulas give 3! = 6, 1+4+9 = 14, 27+12 = 39 and 6.
        assertEquals(new Tuple(new Object[] {6, 14, 39, 6}), run(program, 3));
    }

    @Test
    void savedProgramLoadsBackAndRunsAndItsDumpedTextParsesBack(@TempDir File dir) throws Exception {
        // Each row holds a program and main's expected result for input 3; the List program builds
        // Cons 3 (Cons 2 (Cons 1 Nil)) and returns its head, 3.
        Object[][] programs = {{Files.readString(SAMPLE), new Tuple(new Object[] {6, 14, 39, 6})},
            {"(program mine (datatype (List ?a) (Nil) (Cons head@?a tail@(List ?a)))"
                + " (function (build@(List int) n@int) (choose (when (eq? n 0) (construct Nil))"
                + "   (otherwise (construct Cons n (build (- n 1))))))"
                + " (function (main@int n@int) (match (build n) (case (Nil) 0) (case (Cons h t) h))))", 3}};
        for (Object[] p : programs) {
            Program program = parse((String)p[0]);
            program.typeCheck();
            program.reduce();
            // Both programs are saved under the same name in dir, so the second iteration writes
            // over the first one's files before loading them back.
            Module.saveCompiled(program, dir, "sample");
            Module loaded = Module.loadCompiled(dir, "sample", null);
            // The loaded module is used as a Program and must give the same result for 3.
            assertEquals(p[1], run((Program)loaded, 3));
            // The loaded module is dumped as text, and that text must parse and run to the same
            // result.
            Program.dumpXylemFile(loaded, dir, "dumped");
            Program dumped = parse(Files.readString(new File(dir, "dumped.xylem").toPath()));
            assertEquals(p[1], run(dumped, 3));
        }
    }

    /** What code generation needs: the program reduced, its tuples replaced by data types. */
    private static Program prepareForCodeGeneration(String text) throws Exception {
        // typeCheckReduced checks the reduced form after the earlier type information has been
        // cleared, and desugaring comes last.
        Program program = parse(text);
        program.typeCheck();
        program.reduce();
        program.clearTypeInformation();
        program.exportAllFunctions();
        program.typeCheckReduced();
        new PolymorphicADTDesugarer(program).desugar();
        return program;
    }

    /**
     * One small program a construct (the sample has all but lazy streams), with the inputs main
     * runs on, and whether the BCEL backend compiles it: the first commit has BCEL code for no
     * lazy-stream form.
     */
    private static final Object[][] CONSTRUCTS = {
        {"sample", null, true, new int[] {3, 5}},
        {"arithmetic", "(program p (function (main@int n@int) (- (* n (+ n 3)) (% (/ (* 7 n) 2) 5))))", true, new int[] {2, 7}},
        {"let", "(program p (function (main@int n@int) (let a (* n 2) (let* ((b (+ a 1)) (c (* a b))) (- c n)))))", true, new int[] {2, 7}},
        {"choose", "(program p (function (main@int n@int) (choose (when (< n 0) -1) (when (== n 0) 100) (otherwise (* 2 n)))))",
            true, new int[] {-4, 0, 7}},
        {"recursion with tail calls", "(program p"
            + " (function (count@int n@int acc@int) (choose (when (== n 0) acc) (otherwise (count (- n 1) (+ acc 2)))))"
            + " (function (fact@int n@int) (choose (when (<= n 1) 1) (otherwise (* n (fact (- n 1))))))"
            + " (function (main@int n@int) (+ (count n 0) (fact (% n 6)))))", true, new int[] {3, 100000}},
        {"tuples", "(program p (function (swap p) (tuple-match p (a b) (tuple b a)))"
            + " (function (main n@int) (tuple-match (swap (tuple n (* n n))) (x y) (tuple x y (+ x y)))))", true, new int[] {2, 7}},
        {"streams with foreach", "(program p (function (main@(stream int) n@int)"
            + " (foreach x (stream int 1 n (* n 3)) (stream int x (* x 10)))))", true, new int[] {2, 7}},
        {"match over a data type", "(program p (datatype Shape (Circle r@int) (Rect w@int h@int) (Empty))"
            + " (function (area@int s@Shape) (match s (case (Circle r) (* 3 (* r r))) (case (Rect w h) (* w h)) (otherwise 0)))"
            + " (function (make@Shape n@int) (choose (when (< n 3) (construct Circle n)) (when (< n 10) (construct Rect n 2))"
            + "   (otherwise (construct Empty))))"
            + " (function (main@int n@int) (area (make n))))", true, new int[] {2, 7, 12}},
        {"lambdas", "(program p (function (twice f x@int) (apply f (apply f x)))"
            + " (function (main@int n@int) (let add (lambda (x@int) (+ x n)) (twice add (* n 10)))))", true, new int[] {2, 7}},
        {"lazy streams", "(program p (function (main n@int)"
            + " (let naturals (build-lazy-stream (i) 0 (tuple (stream int i) false (+ i 1)))"
            + "   (let squares (build-lazy-stream (i) 1 (tuple (stream int (* i i)) (>= i n) (+ i 1)))"
            + "     (tuple (lazy-stream-element naturals n x (* x 10)) (foreach @ (lazy-stream int) y squares (stream int y)))))))",
            false, new int[] {0, 4}},
        {"structural equals? on tuples and data types", "(program p (datatype Shape (Circle r@int) (Rect w@int h@int))"
            + " (function (main n@int) (tuple (equals? (tuple n 1) (tuple 2 1)) (equals? (construct Rect n 3) (construct Rect 2 3))"
            + "   (equals? (construct Circle n) (construct Rect n n)))))", true, new int[] {2, 7}},
        {"tail calls under let!", "(program p (function (count@int n@int acc@int)"
            + " (let! a (+ acc 2) (choose (when (== n 0) a) (otherwise (count (- n 1) a)))))"
            + " (function (main@int n@int) (count n 0)))", true, new int[] {3, 100000}},
        {"Java method calls with primitive results", "(program p (function (main@int n@int) (+ n (+ (static-method-invoke@int java.lang.Integer.decode \"42\")"
            + " (java-method-invoke@int (static-method-invoke@java.util.List java.util.Collections.emptyList) size)))))", true, new int[] {3}},
        {"eq? on decimals held in separate objects", "(program p (function (same@boolean a@java.math.BigDecimal b@java.math.BigDecimal) (eq? a b))"
            + " (function (main@boolean n@int) (same (big-decimal 2.5) (big-decimal 2.5))))", true, new int[] {1}},
    };

    private static String programOf(Object[] construct) throws Exception {
        // A null in the program column stands for the sample file.
        return construct[1] != null ? (String)construct[1] : Files.readString(SAMPLE);
    }

    /** Streams, tuples and data objects of either side as lists of their values. */
    private static Object values(Object result) throws Exception {
        // Values are flattened recursively so interpreter objects and generated objects compare by
        // value; main(2) of the tuples construct gives (4, 2, 6) on either side, and both become
        // [4, 2, 6].
        java.util.List<Object> l = new java.util.ArrayList<>();
        if (result instanceof IStream) {
            for (java.util.Iterator<?> i = ((IStream)result).iterator(); i.hasNext();) {
                l.add(values(i.next()));
            }
        } else if (result instanceof Tuple || result instanceof com.ibm.xylem.interpreter.AbstractDataObject) {
            Object[] v = result instanceof Tuple ? ((Tuple)result).getValues() : ((com.ibm.xylem.interpreter.AbstractDataObject)result).getValues();
            for (Object o : v) {
                l.add(values(o));
            }
        } else if (result != null && result.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(result); i++) {
                l.add(values(java.lang.reflect.Array.get(result, i)));
            }
        } else if (result != null && result.getClass().getClassLoader() instanceof GeneratedClasses) {
            // an object of a generated data type (a tuple became one): its fields in order
            for (java.lang.reflect.Field f : result.getClass().getFields()) {
                // The m_type field is left out, so only the data fields become values.
                if (!f.getName().equals("m_type")) {
                    l.add(values(f.get(result)));
                }
            }
        } else {
            // Anything else, such as a boxed int or boolean, is compared as it is.
            return result;
        }
        return l;
    }

    /** Main run by the interpreter and by the generated class, input by input. */
    private static void assertSameResults(Object[] construct, Class<?> generated) throws Exception {
        Program program = parse(programOf(construct));
        // One instance serves every input, and main is looked up with an int parameter, so each
        // construct's main takes one int.
        Object instance = generated.getConstructor().newInstance();
        for (int n : (int[])construct[3]) {
            // The failure message names the construct and the input where the results differ.
            assertEquals(values(run(program, n)), values(generated.getMethod("main", int.class).invoke(instance, n)),
                construct[0] + ", main(" + n + ")");
        }
    }

    /** Loads the classes a BCEL code generator made; loading runs the JVM's verifier on them. */
    private static class GeneratedClasses extends ClassLoader {
        /**
         * Class bytes are keyed by class name; findClass is reached only for names the parent
         * loader does not have.
         */
        private final java.util.Map<String, byte[]> m_classes = new java.util.HashMap<>();

        GeneratedClasses(java.util.List<?> classes) {
            super(XylemTest.class.getClassLoader());
            for (Object c : classes) {
                m_classes.put(((org.apache.bcel.classfile.JavaClass)c).getClassName(), ((org.apache.bcel.classfile.JavaClass)c).getBytes());
            }
        }

        GeneratedClasses(File dir) throws Exception {
            super(XylemTest.class.getClassLoader());
            // File names become class names by dropping the six characters of .class, so
            // XylemSource3.class gives XylemSource3.
            for (File f : dir.listFiles((d, name) -> name.endsWith(".class"))) {
                m_classes.put(f.getName().substring(0, f.getName().length() - 6), Files.readAllBytes(f.toPath()));
            }
        }

        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] b = m_classes.get(name);
            if (b == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, b, 0, b.length);
        }

        /** Loads and initializes every class, so that each passes the verifier, and gives the named one. */
        Class<?> loadAll(String main) throws ClassNotFoundException {
            for (String name : m_classes.keySet()) {
                // Initializing through Class.forName defines every class, including ones main
                // never touches, so each one goes through the verifier.
                Class.forName(name, true, this);
            }
            return loadClass(main);
        }
    }

    private static Class<?> compileWithBcel(Program program, String className, com.ibm.xylem.codegen.CodeGenerationSettings settings)
            throws Exception {
        com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper =
            new com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper(className, settings);
        program.generateCode(helper);
        // getGeneratedClasses holds BCEL JavaClass objects, which the loader turns into bytes.
        return new GeneratedClasses(helper.getGeneratedClasses()).loadAll(className);
    }

    @Test
    void bcelClassesPassTheVerifierAndGiveTheInterpretersResultsForEachConstruct() throws Exception {
        for (Object[] construct : CONSTRUCTS) {
            // Rows marked false, the lazy streams, are skipped here but still compiled from source
            // in the next test.
            if ((Boolean)construct[2]) {
                Program program = prepareForCodeGeneration(programOf(construct));
                assertSameResults(construct, compileWithBcel(program, "XylemBcel", new com.ibm.xylem.codegen.CodeGenerationSettings()));
            }
        }
    }

    @Test
    void generatedJavaSourceCompilesAndGivesTheInterpretersResultsForEachConstruct(@TempDir File dir) throws Exception {
        java.util.List<String> javac = new java.util.ArrayList<>(Arrays.asList("-nowarn", "-cp", System.getProperty("java.class.path"),
            "-d", dir.getPath()));
        // Every construct goes through source generation, including the one BCEL skips, and its
        // file is added to a single javac command.
        for (int i = 0; i < CONSTRUCTS.length; i++) {
            Program program = prepareForCodeGeneration(programOf(CONSTRUCTS[i]));
            program.setClassName("XylemSource" + i);
            java.io.StringWriter out = new java.io.StringWriter();
            program.generateCodeBasedOnDataFlow(out, null, true);
            File file = new File(dir, "XylemSource" + i + ".java");
            Files.writeString(file.toPath(), out.toString());
            javac.add(file.getPath());
        }
        // One javac run compiles all the files, and 0 means all of them compiled.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
        // All the compiled classes share one loader.
        GeneratedClasses classes = new GeneratedClasses(dir);
        for (int i = 0; i < CONSTRUCTS.length; i++) {
            assertSameResults(CONSTRUCTS[i], classes.loadAll("XylemSource" + i));
        }
    }

    @Test
    void functionTooLargeForOneMethodIsSplitAndStillRuns() throws Throwable {
        // 5000 lets whose values are each used twice: about 70 KB of byte code, more than a method holds
        StringBuilder text = new StringBuilder("(program p (function (main@int n@int)");
        for (int i = 1; i <= 5000; i++) {
            String previous = i == 1 ? "n" : "a" + (i - 1);
            // Each let squares the previous value and subtracts its index, as in a2 = a1*a1 - 2.
            // The values pass the int range after a few steps, so the interpreter and the
            // generated code must wrap alike.
            text.append(" (let a").append(i).append(" (- (* ").append(previous).append(' ').append(previous).append(") ").append(i).append(')');
        }
        // % 1000 keeps the result small; the 5000 parentheses close the lets, and the last two
        // close the function and the program.
        text.append(" (% a5000 1000)").append(")".repeat(5000)).append("))");
        Object[] construct = {"split", text.toString(), true, new int[] {2, 7}};
        // the lets nest deeper than the parser and the type checker reach on a default stack
        Throwable[] failure = new Throwable[1];
        // The thread gets a stack of 1L << 28 bytes for the deep nesting; a failure is stored in
        // the array and rethrown after join, because an exception left in the thread would not
        // fail the test.
        Thread thread = new Thread(null, () -> {
            try {
                Class<?> c = compileWithBcel(prepareForCodeGeneration(text.toString()), "XylemSplit",
                    new com.ibm.xylem.codegen.CodeGenerationSettings());
                // A method whose name contains split shows that main was divided into several
                // methods.
                assertTrue(Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().contains("split")));
                assertSameResults(construct, c);
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "xylem-split", 1L << 28);
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @Test
    void unificationBindsTypeVariablesAndDetectsMismatchAndCycles() throws Exception {
        TypeEnvironment te = new TypeEnvironment(null);
        TypeVariable a = new TypeVariable();
        TypeVariable b = new TypeVariable();
        // Unifying stream of a with stream of b links a and b, so binding b to int makes a int as
        // well.
        te.unify(a.getStreamType(), b.getStreamType(), null);
        te.unify(b, IntType.s_intType, null);
        assertEquals(IntType.s_intType.getStreamType(), a.getStreamType().resolveType(te));
        // a is already int, so unifying it with boolean fails.
        assertThrows(TypeCheckException.class, () -> te.unify(a, com.ibm.xylem.types.BooleanType.s_booleanType, null));
        TypeVariable c = new TypeVariable();
        // Unifying c with a stream of c would need an infinite type, and the occurs check rejects
        // it.
        TypeCheckException e = assertThrows(TypeCheckException.class, () -> te.unify(c, c.getStreamType(), null));
        assertTrue(e.getMessage().startsWith("Infinite type"), e.getMessage());
    }

    @Test
    void matchSelectsTheCaseOfTheConstructorAndBindsItsFieldsOfGenericDataTypes() throws Exception {
        // List is generic, so the same len counts a list of characters and a list of ints.
        Program program = parse("(program p (datatype (List ?e) (Cons h@?e t@(List ?e)) (Nil))"
            + " (function (len l) (match l (case (Cons h t) (+ 1 (len t))) (case (Nil) 0)))"
            + " (function (main@(stream int) n@int) (stream int"
            + "   (len (construct Cons 'a' (construct Cons 'b' (construct Nil)))) (len (construct Cons n (construct Nil))))))");
        // The two lists have two elements and one, giving [2, 1]; n = 7 only fills the second
        // list.
        assertEquals(Arrays.asList(2, 1), list(run(program, 7)));
    }

    /**
     * Copies the stream's items into a list, so the result can be compared with equals.
     */
    private static java.util.List<Object> list(Object stream) {
        java.util.List<Object> l = new java.util.ArrayList<>();
        ((IStream)stream).iterator().forEachRemaining(l::add);
        return l;
    }
}
