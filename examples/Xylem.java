import com.ibm.xylem.Function;
import com.ibm.xylem.Program;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.parser.Parser;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Path;

/**
 * Parses a Xylem program, prints it back as Xylem text (which parses to the same program),
 * type-checks it and interprets main for each integer given.
 *
 *   java -cp target/classes:$(cat target/classpath.txt) examples/Xylem.java [file.xylem] [n ...]
 */
public class Xylem {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 && args[0].endsWith(".xylem") ? args[0] : "examples/sample.xylem");
        Program program;
        try (Reader reader = new FileReader(file.toFile())) {
            program = new Parser(reader, file.toUri().toURL()).parseProgram();
        }
        String text = program.toString();
        System.out.println("parsed:\n" + text);
        String again = new Parser(text).parseProgram().toString();
        System.out.println("printed text parses back to the same program: " + normalize(again).equals(normalize(text)));

        program.typeCheck();
        Function main = program.getFunction("main");
        System.out.println("type-checked: main returns " + main.getReturnType().prettyPrint());

        int first = args.length > 0 && args[0].endsWith(".xylem") ? 1 : 0;
        String[] inputs = args.length > first ? java.util.Arrays.copyOfRange(args, first, args.length) : new String[] {"5", "10"};
        for (String input : inputs) {
            Environment environment = new Environment();
            environment.bind(main.getParameters()[0], Integer.valueOf(input));
            System.out.println("main(" + input + ") = " + program.evaluate(environment, null));
        }
    }

    /** Type variables print with fresh numbers each time; number them in order of appearance. */
    static String normalize(String text) {
        java.util.Map<String, String> names = new java.util.HashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\?\\d+").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, "?v" + names.computeIfAbsent(m.group(), k -> String.valueOf(names.size())));
        }
        return m.appendTail(sb).toString();
    }
}
