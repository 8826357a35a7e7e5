import com.ibm.xylem.Function;
import com.ibm.xylem.Module;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.Program;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.GeneratedDataObject;
import com.ibm.xylem.parser.Parser;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.bcel.classfile.JavaClass;

/**
 * Parses a Xylem program, prints it back as Xylem text (which parses to the same program),
 * type-checks it and interprets main for each integer given; saves it as a compiled module, loads it
 * back and runs it, and dumps it as Xylem text that parses back; then compiles it to a JVM class with
 * BCEL and to Java source (compiled with javax.tools), and runs main of both.
 *
 *   java -cp target/classes:$(cat target/classpath.txt) examples/Xylem.java [file.xylem] [n ...]
 */
public class Xylem {
    public static void main(String[] args) throws Exception {
        int first = args.length > 0 && args[0].endsWith(".xylem") ? 1 : 0;
        String text = Files.readString(Path.of(first == 1 ? args[0] : "examples/sample.xylem"));
        List<Integer> inputs = new ArrayList<>();
        for (String a : args.length > first ? Arrays.copyOfRange(args, first, args.length) : new String[] {"5", "10"}) {
            inputs.add(Integer.valueOf(a));
        }

        Program program = new Parser(text).parseProgram();
        String printed = program.toString();
        System.out.println("parsed:\n" + printed);
        String again = new Parser(printed).parseProgram().toString();
        System.out.println("printed text parses back to the same program: " + normalize(again).equals(normalize(printed)));

        program.typeCheck();
        Function main = program.getFunction("main");
        System.out.println("type-checked: main returns " + main.getReturnType().prettyPrint());
        for (int n : inputs) {
            System.out.println("interpreted main(" + n + ") = " + interpret(program, n));
        }

        // save the reduced program as a compiled module, load it back (loading type-checks it) and run it;
        // dump it as Xylem text, which parses back and runs
        File dir = new File("target/xylem-example");
        dir.mkdirs();
        Program reduced = new Parser(text).parseProgram();
        reduced.typeCheck();
        reduced.reduce();
        Module.saveCompiled(reduced, dir, "sample");
        Module loaded = Module.loadCompiled(dir, "sample", null);
        Program.dumpXylemFile(loaded, dir, "sample-dumped");
        Program dumped = new Parser(Files.readString(new File(dir, "sample-dumped.xylem").toPath())).parseProgram();
        dumped.typeCheck();
        for (int n : inputs) {
            System.out.println("saved, loaded main(" + n + ") = " + interpret(loaded, n)
                + "; dumped to " + dir + "/sample-dumped.xylem, parsed back main(" + n + ") = " + interpret(dumped, n));
        }

        // compile to a JVM class with BCEL
        BCELCodeGenerationHelper bcel = new BCELCodeGenerationHelper("XylemSample", new CodeGenerationSettings());
        prepareForCodeGeneration(new Parser(text).parseProgram()).generateCode(bcel);
        Map<String, byte[]> classes = new HashMap<>();
        for (Object c : bcel.getGeneratedClasses()) {
            classes.put(((JavaClass)c).getClassName(), ((JavaClass)c).getBytes());
        }
        ClassLoader bcelLoader = new ClassLoader(Xylem.class.getClassLoader()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] b = classes.get(name);
                if (b == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, b, 0, b.length);
            }
        };
        runCompiled("BCEL-compiled", bcelLoader.loadClass("XylemSample"), inputs);

        // generate Java source, compile it with javax.tools
        Program source = prepareForCodeGeneration(new Parser(text).parseProgram());
        source.setClassName("XylemSampleSource");
        StringWriter java = new StringWriter();
        source.generateCodeBasedOnDataFlow(java, null, true);
        File file = new File(dir, "XylemSampleSource.java");
        Files.writeString(file.toPath(), java.toString());
        int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
            "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), file.getPath());
        System.out.println("generated Java source: " + java.toString().split("\n").length + " lines, javac exit code " + rc);
        ClassLoader sourceLoader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, Xylem.class.getClassLoader());
        runCompiled("source-compiled", sourceLoader.loadClass("XylemSampleSource"), inputs);
    }

    static Object interpret(Module module, int n) {
        Environment environment = new Environment();
        environment.bind(module.getFunction("main").getParameters()[0], n);
        return module.evaluate(environment, null);
    }

    /** Reduces the program, and replaces its tuples by data types: what code generation needs. */
    static Program prepareForCodeGeneration(Program program) throws Exception {
        program.typeCheck();
        program.reduce();
        program.clearTypeInformation();
        program.exportAllFunctions();
        program.typeCheckReduced();
        new PolymorphicADTDesugarer(program).desugar();
        return program;
    }

    static void runCompiled(String what, Class<?> c, List<Integer> inputs) throws Exception {
        Object instance = c.getConstructor().newInstance();
        for (int n : inputs) {
            Object result = c.getMethod("main", int.class).invoke(instance, n);
            if (!(result instanceof GeneratedDataObject)) {
                System.out.println(what + " main(" + n + ") = " + result);
                continue;
            }
            // a tuple is an object of the data type the tuple became: its fields in order
            List<Object> fields = new ArrayList<>();
            for (Field f : result.getClass().getFields()) {
                if (!f.getName().equals("m_type")) {
                    fields.add(f.get(result));
                }
            }
            System.out.println(what + " main(" + n + ") = " + fields);
        }
    }

    /** Type variables print with fresh numbers each time; number them in order of appearance. */
    static String normalize(String text) {
        Map<String, String> names = new HashMap<>();
        Matcher m = Pattern.compile("\\?\\d+").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, "?v" + names.computeIfAbsent(m.group(), k -> String.valueOf(names.size())));
        }
        return m.appendTail(sb).toString();
    }
}
