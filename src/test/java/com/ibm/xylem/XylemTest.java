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
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\?\\d+").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, "?v" + names.computeIfAbsent(m.group(), k -> String.valueOf(names.size())));
        }
        return m.appendTail(sb).toString();
    }

    @Test
    void printedProgramParsesBackToTheSameProgram() throws Exception {
        Program program = parse(Files.readString(SAMPLE));
        assertEquals(6, program.getFunctions().size());
        String printed = program.toString();
        assertEquals(normalize(printed), normalize(parse(printed).toString()));
    }

    @Test
    void parserReportsWhereTheTextIsWrong() {
        ParserException e = assertThrows(ParserException.class, () -> parse("(program p\n  (function (main) (+ 1 2)"));
        assertTrue(e.getMessage().contains("end of input"), e.getMessage());
    }

    @Test
    void typeCheckInfersTypesAndRejectsIllTypedPrograms() throws Exception {
        Program program = parse("(program p (function (twice x) (* 2 x)) (function (main) (twice 4)))");
        program.typeCheck();
        assertEquals(IntType.s_intType, program.getFunction("main").getReturnType());

        Program bad = parse("(program p (function (main@int) (+ 1 (tuple 1 2))))");
        TypeCheckException e = assertThrows(TypeCheckException.class, bad::typeCheck);
        assertTrue(e.getMessage().contains("(tuple int int)") && e.getMessage().contains("int"), e.getMessage());
    }

    @Test
    void interpreterRunsMainOnDifferentInputs() throws Exception {
        Program program = parse(Files.readString(SAMPLE));
        // n!, 1^2+..+n^2, 3n^2 + n(n+1), 2n
        assertEquals(new Tuple(new Object[] {120, 55, 105, 10}), run(program, 5));
        assertEquals(new Tuple(new Object[] {6, 14, 39, 6}), run(program, 3));
    }

    @Test
    void savedProgramLoadsBackAndRuns(@TempDir File dir) throws Exception {
        Program program = parse(Files.readString(SAMPLE));
        program.typeCheck();
        program.reduce();
        Module.saveCompiled(program, dir, "sample");
        Module loaded = Module.loadCompiled(dir, "sample", null);
        assertEquals(new Tuple(new Object[] {6, 14, 39, 6}), run((Program)loaded, 3));
    }

    /** What code generation needs: the program reduced, its tuples replaced by data types. */
    private static Program prepareForCodeGeneration() throws Exception {
        Program program = parse(Files.readString(SAMPLE));
        program.typeCheck();
        program.reduce();
        program.clearTypeInformation();
        program.exportAllFunctions();
        program.typeCheckReduced();
        new PolymorphicADTDesugarer(program).desugar();
        return program;
    }

    /** The fields of the object of the data type that main's tuple became. */
    private static java.util.List<Object> mainOf3(Class<?> c) throws Exception {
        Object result = c.getMethod("main", int.class).invoke(c.getConstructor().newInstance(), 3);
        java.util.List<Object> fields = new java.util.ArrayList<>();
        for (java.lang.reflect.Field f : result.getClass().getFields()) {
            if (!f.getName().equals("m_type")) {
                fields.add(f.get(result));
            }
        }
        return fields;
    }

    @Test
    void compiledToAJvmClassWithBcelMainGivesTheInterpretersResult() throws Exception {
        com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper =
            new com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper("XylemTestGen", new com.ibm.xylem.codegen.CodeGenerationSettings());
        prepareForCodeGeneration().generateCode(helper);
        java.util.Map<String, byte[]> classes = new java.util.HashMap<>();
        for (Object c : helper.getGeneratedClasses()) {
            classes.put(((org.apache.bcel.classfile.JavaClass)c).getClassName(), ((org.apache.bcel.classfile.JavaClass)c).getBytes());
        }
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] b = classes.get(name);
                if (b == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, b, 0, b.length);
            }
        };
        assertEquals(Arrays.asList(6, 14, 39, 6), mainOf3(loader.loadClass("XylemTestGen")));
    }

    @Test
    void generatedJavaSourceCompilesAndGivesTheInterpretersResult(@TempDir File dir) throws Exception {
        Program program = prepareForCodeGeneration();
        program.setClassName("XylemTestSource");
        java.io.StringWriter out = new java.io.StringWriter();
        program.generateCodeBasedOnDataFlow(out, null, true);
        File file = new File(dir, "XylemTestSource.java");
        Files.writeString(file.toPath(), out.toString());
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
            "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), file.getPath()));
        ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
        assertEquals(Arrays.asList(6, 14, 39, 6), mainOf3(loader.loadClass("XylemTestSource")));
    }

    @Test
    void unificationBindsTypeVariablesAndDetectsMismatchAndCycles() throws Exception {
        TypeEnvironment te = new TypeEnvironment(null);
        TypeVariable a = new TypeVariable();
        TypeVariable b = new TypeVariable();
        te.unify(a.getStreamType(), b.getStreamType(), null);
        te.unify(b, IntType.s_intType, null);
        assertEquals(IntType.s_intType.getStreamType(), a.getStreamType().resolveType(te));
        assertThrows(TypeCheckException.class, () -> te.unify(a, com.ibm.xylem.types.BooleanType.s_booleanType, null));
        TypeVariable c = new TypeVariable();
        TypeCheckException e = assertThrows(TypeCheckException.class, () -> te.unify(c, c.getStreamType(), null));
        assertTrue(e.getMessage().startsWith("Infinite type"), e.getMessage());
    }

    @Test
    void matchSelectsTheCaseOfTheConstructorAndBindsItsFieldsAlsoOfGenericDataTypes() throws Exception {
        Program program = parse("(program p (datatype T (A x@int) (B y@int z@int) (C))"
            + " (datatype (List ?e) (Cons h@?e t@(List ?e)) (Nil))"
            + " (function (f@int t@T) (match t (case (A x) x) (case (B y z) (- y z)) (otherwise 99)))"
            + " (function (len l) (match l (case (Cons h t) (+ 1 (len t))) (case (Nil) 0)))"
            + " (function (main@(stream int) n@int) (stream int (f (construct A n)) (f (construct B n 1)) (f (construct C))"
            + "   (len (construct Cons 'a' (construct Cons 'b' (construct Nil)))) (len (construct Cons n (construct Nil))))))");
        assertEquals(Arrays.asList(7, 6, 99, 2, 1), list(run(program, 7)));
    }

    @Test
    void lazyStreamComputesOnlyTheElementsAskedFor() throws Exception {
        // the naturals: an endless stream, of which element 5 is asked for
        Program program = parse("(program p (function (main@int n@int)"
            + " (let s (build-lazy-stream (i) 0 (tuple (stream int i) false (+ i 1)))"
            + "   (lazy-stream-element s n x (* x x)))))");
        assertEquals(25, run(program, 5));
    }

    @Test
    void selfTailCallsRunInConstantStack() throws Exception {
        Program program = parse("(program p"
            + " (function (count@int n@int acc@int) (choose (when (== n 0) acc) (otherwise (count (- n 1) (+ acc 2)))))"
            + " (function (main@int n@int) (count n 0)))");
        assertEquals(400000, run(program, 200000));
    }

    private static java.util.List<Object> list(Object stream) {
        java.util.List<Object> l = new java.util.ArrayList<>();
        ((IStream)stream).iterator().forEachRemaining(l::add);
        return l;
    }
}
