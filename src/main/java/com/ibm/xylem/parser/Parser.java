/*
 * Parses Xylem text from a character reader into instructions, types, functions and programs.
 * Every character goes through read and unread, which keep the line and column used in error
 * messages and source positions; peek skips white space and comments, and readToken splits names
 * at delimiters. parseExpression dispatches on the first character, sending "(name" to the handler
 * registered for that name or else building a function call, and parseTypeName builds types
 * recursively. parseProgram drives parseModuleBody, which reads functions, data types and nested
 * modules, replacing the type-variable table per function and data type so ?names stay local to
 * it.
 */
package com.ibm.xylem.parser;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.ModuleSignature;
import com.ibm.xylem.Program;
import com.ibm.xylem.Type;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.BigIntegerType;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.LazyStreamType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.MemoryType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.PromiseType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.SlotType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.types.UnionType;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads Xylem text, as the printers write it, into a Program or Module:
 * <pre>
 * (program name? item*)   item: (module name item*) | (datatype Name (Cons field@T ...) ...)
 *                                | (datatype (Name ?a ...) ...) | (function flag* (name@R p@T ...) body)
 * </pre>
 * An expression is a literal (42, 42L, 1.5, 1.5F, 7B, 7S, 'c', true, false, "chars"), an
 * identifier, or a form (name ...): a registered form goes to its handler, any other name is a
 * call of the function of that name. Types: int char boolean byte short long float double memory
 * java.math.BigDecimal java.math.BigInteger, other dotted names (Java classes), ?N type variables,
 * (stream T) (lazy-stream T) (tuple T...) (-> T... R) (->! T... R) (promise T) (slot T) (tag t T)
 * (union T...), and data types Name or (Name T...). ';' starts a comment to the end of the line.
 * The core forms of CoreFormHandler are registered by the constructor.
 */
public class Parser {
    /**
     * Each unread pushes back one character; the buffer holds up to four, and an IOException from
     * it is reported as "read error".
     */
    private final PushbackReader m_reader;

    private final URL m_url;

    /**
     * Lines count from 1; m_column is the number of characters read on the current line, so it is
     * 0 right after a newline.
     */
    private int m_line = 1;

    private int m_column = 0;

    /**
     * The column reached before the last newline, kept so an unread of that '\n' can put m_column
     * back.
     */
    private int m_previousColumn = 0;

    /**
     * Maps a form name to its handler; a later registerForm for the same name replaces the earlier
     * handler, so a form registered after construction overrides a core form of that name.
     */
    private final HashMap m_forms = new HashMap();

    /** The type variables by name in the function or data type being read. */
    private HashMap m_typeVariables = new HashMap();

    public Parser(Reader reader, URL url) {
        m_reader = new PushbackReader(reader, 4);
        m_url = url;
        new CoreFormHandler().registerForms(this);
    }

    /**
     * With no URL, errors and parsed instructions carry a null source file.
     */
    public Parser(String text) {
        this(new StringReader(text), null);
    }

    public void registerForm(String name, IFormHandler handler) {
        m_forms.put(name, handler);
    }

    public URL getCurrentURL() {
        return m_url;
    }

    public int getLineNumber() {
        return m_line;
    }

    public int getOffsetInLine() {
        return m_column;
    }

    /**
     * Built but not thrown, so callers write "throw error(...)"; the position is where reading
     * stopped, which is after any token just read.
     */
    private ParserException error(String message) {
        return new ParserException(message, m_url, m_line, m_column);
    }

    // ------------------------------------------------------------------ characters

    /** The next character, or (char)-1 at the end. */
    public char read() throws ParserException {
        int c;
        try {
            // A reader returns -1 at the end, which the cast below turns into the (char)-1 end
            // marker that isEnd and the parse methods test for.
            c = m_reader.read();
        } catch (IOException e) {
            throw new ParserException("read error", e);
        }
        if (c == '\n') {
            // A newline moves to the next line and saves the column it ended at, for unread.
            m_line++;
            m_previousColumn = m_column;
            m_column = 0;
        } else {
            m_column++;
        }
        return (char)c;
    }

    public void unread(char c) throws ParserException {
        // The end marker is not pushed back, so peeking at the end leaves the reader at its end
        // and the next read yields the marker again.
        if (c == (char)-1) {
            return;
        }
        try {
            m_reader.unread(c);
        } catch (IOException e) {
            throw new ParserException("read error", e);
        }
        if (c == '\n') {
            m_line--;
            m_column = m_previousColumn;
        } else {
            m_column--;
        }
    }

    /** The next character, a comment (';' to the end of the line) counting as its line end. */
    public char readStripComments() throws ParserException {
        char c = read();
        // A ';' comment is consumed up to its '\n', and that '\n' (or the end marker) is returned
        // in place of the ';', so a comment reads like white space: "; note\n(" gives '\n', then
        // '('.
        if (c == ';') {
            while (c != '\n' && c != (char)-1) {
                c = read();
            }
        }
        return c;
    }

    private static boolean isEnd(char c) {
        return c == (char)-1;
    }

    /** Skips white space and comments; returns the next character without consuming it. */
    private char peek() throws ParserException {
        char c;
        do {
            c = readStripComments();
        } while (Character.isWhitespace(c));
        // Pushing the character back also restores line and column, so a peek moves the position
        // only past the skipped white space and comments.
        unread(c);
        return c;
    }

    private static boolean isDelimiter(char c) {
        // '@' ends a token, so "x@int" reads as "x", then "@", then "int".
        return Character.isWhitespace(c) || c == '(' || c == ')' || c == ';' || c == '@' || c == (char)-1;
    }

    /** A token up to white space, a paren, a comment or '@'; "@" alone when it starts with '@'. */
    private String readToken() throws ParserException {
        char c = peek();
        if (c == '@') {
            read();
            return "@";
        }
        StringBuffer sb = new StringBuffer();
        // The delimiter that stops the token is pushed back, leaving parens and '@' for the caller
        // to consume.
        for (c = read(); !isDelimiter(c); c = read()) {
            sb.append(c);
        }
        unread(c);
        // An empty token means the text continues with '(' or ')', or ends, where a name was
        // needed.
        if (sb.length() == 0) {
            throw error(isEnd(c) ? "Unexpected end of input" : "Expected a name, found '" + c + "'");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ parens and names

    public void parseOpenParen() throws ParserException {
        char c = peek();
        if (c != '(') {
            throw error(isEnd(c) ? "Unexpected end of input, expected '('" : "Expected '(', found '" + c + "'");
        }
        read();
    }

    public void parseCloseParen() throws ParserException {
        char c = peek();
        if (c != ')') {
            throw error(isEnd(c) ? "Unexpected end of input, expected ')'" : "Expected ')', found '" + c + "'");
        }
        read();
    }

    /** Consumes '(' (true) or ')' (false). */
    public boolean parseOpenParenOrEnd() throws ParserException {
        // Used as a loop condition: true after each '(' that opens another item, false once the
        // ')' closing the list has been consumed.
        char c = peek();
        if (c == '(') {
            read();
            return true;
        }
        if (c == ')') {
            read();
            return false;
        }
        throw error(isEnd(c) ? "Unexpected end of input" : "Expected '(' or ')', found '" + c + "'");
    }

    public Object parseName() throws ParserException {
        return parseName(true);
    }

    /** A name; at ')' null when the name is optional (the ')' is left in place). */
    public Object parseName(boolean required) throws ParserException {
        // Only the optional case looks ahead; a required name read at ')' fails in readToken with
        // an empty token.
        if (!required && peek() == ')') {
            return null;
        }
        return readToken();
    }

    public String parseIdentifier() throws ParserException {
        return readToken();
    }

    /** The names up to ')' (which is left in place). */
    public Object[] parseRemainingIdentifiers() throws ParserException {
        ArrayList names = new ArrayList();
        // The ')' is left for the caller, unlike parseRemainingExpressions, which consumes it.
        while (peek() != ')') {
            names.add(readToken());
        }
        return names.toArray();
    }

    public int parseInteger() throws ParserException {
        String token = readToken();
        try {
            // A token such as "12x", or a value past the int range, raises NumberFormatException
            // and becomes a parse error.
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw error("Expected an integer, found " + token);
        }
    }

    public boolean parseBooleanLiteral() throws ParserException {
        String token = readToken();
        if (token.equals("true")) {
            return true;
        }
        if (token.equals("false")) {
            return false;
        }
        throw error("Expected true or false, found " + token);
    }

    // ------------------------------------------------------------------ expressions

    public Instruction parseExpression(ITypeStore typeStore) throws ParserException {
        return parseExpression(typeStore, true);
    }

    /** An expression; when not required, a ')' in its place is consumed and null returned. */
    public Instruction parseExpression(ITypeStore typeStore, boolean required) throws ParserException {
        char c = peek();
        // This consumed ')' is how parseRemainingExpressions learns that its list has ended.
        if (c == ')' && !required) {
            read();
            return null;
        }
        // The line is taken before the form is read, so a form spanning several lines is placed on
        // the line where it starts.
        int line = m_line;
        Instruction instruction;
        if (c == '(') {
            read();
            String form = readToken();
            // The first token of a form picks the handler, and a handler returning null rejects
            // the form. Names with no handler become calls: "(f 1 x)" is a call of f with the
            // literal 1 and the identifier x.
            IFormHandler handler = (IFormHandler)m_forms.get(form);
            if (handler != null) {
                instruction = handler.parseForm(form, this, typeStore);
                if (instruction == null) {
                    throw error("Unknown form " + form);
                }
            } else {
                instruction = new FunctionCallInstruction(form, parseRemainingExpressions(typeStore));
            }
        } else if (c == '"') {
            instruction = new StreamInstruction(readQuoted('"'));
        } else if (c == '\'') {
            String s = readQuoted('\'');
            // The check runs after escapes are undone, so '\n' is one character and passes, while
            // 'ab' fails.
            if (s.length() != 1) {
                throw error("A char literal holds one character: '" + s + "'");
            }
            instruction = LiteralInstruction.charLiteral(s.charAt(0));
        } else if (c == ')' || isEnd(c)) {
            throw error(isEnd(c) ? "Unexpected end of input, expected an expression" : "Expected an expression, found ')'");
        } else {
            instruction = parseAtom(readToken());
        }
        // Every parsed expression, handler-built ones included, gets the file and the start line.
        instruction.setSourceFilename(m_url);
        instruction.setSourceLineNumber(line);
        return instruction;
    }

    /** The expressions up to ')', which is consumed. */
    public Instruction[] parseRemainingExpressions(ITypeStore typeStore) throws ParserException {
        ArrayList list = new ArrayList();
        Instruction instruction;
        while ((instruction = parseExpression(typeStore, false)) != null) {
            list.add(instruction);
        }
        return (Instruction[])list.toArray(new Instruction[list.size()]);
    }

    private Instruction parseAtom(String token) throws ParserException {
        if (token.equals("true")) {
            return LiteralInstruction.booleanTrueLiteral();
        }
        if (token.equals("false")) {
            return LiteralInstruction.booleanFalseLiteral();
        }
        char first = token.charAt(0);
        // A token is numeric when it starts with a digit, or with a sign followed by a digit: "-5"
        // is a number, while "-" and "-x" are identifiers.
        if (Character.isDigit(first) || ((first == '-' || first == '+') && token.length() > 1 && Character.isDigit(token.charAt(1)))) {
            try {
                return parseNumber(token);
            } catch (NumberFormatException e) {
                throw error("Malformed number " + token);
            }
        }
        return new IdentifierInstruction(token);
    }

    private Instruction parseNumber(String token) {
        // The last character, upper-cased, picks the type and the rest is the value: "42L" gives
        // long 42, "1.5F" float 1.5, "7B" byte 7, "3D" double 3.0. Without a suffix the whole
        // token is used: "1.5" or "1e5" gives a double, "42" an int. A token such as "1E" or
        // "3000000000" fails in valueOf and is reported as a malformed number.
        char last = Character.toUpperCase(token.charAt(token.length() - 1));
        String digits = token.substring(0, token.length() - 1);
        switch (last) {
            case 'L':
                return new LiteralInstruction(LongType.s_longType, Long.valueOf(digits));
            case 'F':
                return new LiteralInstruction(FloatType.s_floatType, Float.valueOf(digits));
            case 'D':
                return new LiteralInstruction(DoubleType.s_doubleType, Double.valueOf(digits));
            case 'B':
                return new LiteralInstruction(ByteType.s_byteType, Byte.valueOf(digits));
            case 'S':
                return new LiteralInstruction(ShortType.s_shortType, Short.valueOf(digits));
            default:
                if (token.indexOf('.') >= 0 || token.indexOf('E') >= 0 || token.indexOf('e') >= 0) {
                    return new LiteralInstruction(DoubleType.s_doubleType, Double.valueOf(token));
                }
                return new LiteralInstruction(IntType.s_intType, Integer.valueOf(token));
        }
    }

    /** The text between quotes, with the escapes of LiteralInstruction.escape undone. */
    private String readQuoted(char quote) throws ParserException {
        // peek left the opening quote unread, so this read consumes it.
        read();
        StringBuffer sb = new StringBuffer();
        for (;;) {
            char c = read();
            if (isEnd(c)) {
                throw error("Unterminated literal");
            }
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                c = read();
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        StringBuffer hex = new StringBuffer();
                        for (int i = 0; i < 4; i++) {
                            hex.append(read());
                        }
                        try {
                            sb.append((char)Integer.parseInt(hex.toString(), 16));
                        } catch (NumberFormatException e) {
                            throw error("Malformed escape \\u" + hex);
                        }
                        break;
                    default: sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
    }

    // ------------------------------------------------------------------ types

    private TypeVariable typeVariable(String name) {
        // A ?name maps to one TypeVariable within the current function or data type, so two uses
        // of ?a there share a variable; the table is replaced for each function and data type, so
        // ?a in another one is a new variable.
        TypeVariable v = (TypeVariable)m_typeVariables.get(name);
        if (v == null) {
            v = new TypeVariable();
            m_typeVariables.put(name, v);
        }
        return v;
    }

    public Type parseTypeName(ITypeStore typeStore) throws ParserException {
        char c = peek();
        if (c == '(') {
            read();
            String head = readToken();
            // These heads take one element type (tag first takes a tag name) and then require the
            // closing paren themselves.
            if (head.equals("stream")) {
                Type t = new StreamType(parseTypeName(typeStore));
                parseCloseParen();
                return t;
            } else if (head.equals("lazy-stream")) {
                Type t = new LazyStreamType(parseTypeName(typeStore));
                parseCloseParen();
                return t;
            } else if (head.equals("promise")) {
                Type t = new PromiseType(parseTypeName(typeStore));
                parseCloseParen();
                return t;
            } else if (head.equals("slot")) {
                Type t = new SlotType(parseTypeName(typeStore));
                parseCloseParen();
                return t;
            } else if (head.equals("tag")) {
                String tag = readToken();
                Type t = new TagType(tag, parseTypeName(typeStore));
                parseCloseParen();
                return t;
            }
            // The remaining heads take a list of types up to the ')', which parseRemainingTypes
            // consumes.
            Type[] types = parseRemainingTypes(typeStore);
            if (head.equals("tuple")) {
                return new TupleType(types);
            } else if (head.equals("union")) {
                return new UnionType(types);
            } else if (head.equals("->") || head.equals("->!")) {
                // The last type is the return type: "(-> int char boolean)" has parameters int and
                // char and returns boolean; "->" passes true as the third argument and "->!"
                // passes false.
                if (types.length == 0) {
                    throw error("A function type needs a return type");
                }
                Type[] parameters = new Type[types.length - 1];
                System.arraycopy(types, 0, parameters, 0, parameters.length);
                return new LambdaType(parameters, types[types.length - 1], head.equals("->"));
            }
            // Any other head is a named type with arguments, for example "(List ?a)".
            return new NamedType(head, types);
        }
        String name = readToken();
        if (name.startsWith("?")) {
            return typeVariable(name);
        }
        // A plain name is looked up in this order: built-in singletons, the type store's aliases,
        // dotted Java class names, and last a named type without arguments, so an alias cannot
        // replace a built-in name such as int.
        Type t = namedSingletonType(name);
        if (t != null) {
            return t;
        }
        if (typeStore != null) {
            Type alias = typeStore.lookupTypeAlias(name);
            if (alias != null) {
                return alias;
            }
        }
        if (name.indexOf('.') >= 0) {
            // The String class name yields the shared s_javaStringType instance; other class names
            // get a new JavaObjectType.
            return name.equals(JavaObjectType.s_javaStringType.toString()) ? JavaObjectType.s_javaStringType : new JavaObjectType(name);
        }
        return new NamedType(name);
    }

    private Type[] parseRemainingTypes(ITypeStore typeStore) throws ParserException {
        ArrayList list = new ArrayList();
        while (peek() != ')') {
            list.add(parseTypeName(typeStore));
        }
        // Consumes the ')' that ended the list.
        read();
        return (Type[])list.toArray(new Type[list.size()]);
    }

    private static Type namedSingletonType(String name) {
        Type[] singletons = {IntType.s_intType, CharType.s_charType, BooleanType.s_booleanType, ByteType.s_byteType,
                             ShortType.s_shortType, LongType.s_longType, FloatType.s_floatType, DoubleType.s_doubleType,
                             MemoryType.s_memoryType, DecimalType.s_decimalType, BigIntegerType.s_bigIntegerType};
        for (int i = 0; i < singletons.length; i++) {
            // Matching is on each singleton's toString text, so the names accepted here are
            // exactly those texts.
            if (singletons[i].toString().equals(name)) {
                return singletons[i];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ modules

    /** A program: (program name? item*). */
    public Program parseProgram() throws ParserException {
        parseOpenParen();
        String head = readToken();
        if (!head.equals("program")) {
            throw error("Expected (program ...), found (" + head);
        }
        // The signature has an empty name; a name given in the text is set by parseModuleBody.
        Program program = new Program(new ModuleSignature(""));
        parseModuleBody(program);
        // Once parsing is done, every function of the program is exported.
        program.exportAllFunctions();
        return program;
    }

    private void parseModuleBody(Module module) throws ParserException {
        // Anything but a paren at this point is read as the module's name.
        if (peek() != '(' && peek() != ')') {
            module.setName(readToken());
        }
        while (parseOpenParenOrEnd()) {
            // The line of the item's opening paren, given to the function as its source position.
            int line = m_line;
            String item = readToken();
            if (item.equals("function")) {
                module.addFunction(parseFunction(module, line));
            } else if (item.equals("datatype")) {
                parseDataType(module);
            } else if (item.equals("module")) {
                // A nested module is created with its parent, parsed recursively, and exports all
                // its symbols before it is added.
                Module sub = new Module("", module);
                parseModuleBody(sub);
                sub.exportAllSymbols();
                module.addModule(sub);
            } else {
                throw error("Unexpected item (" + item + " in module");
            }
        }
    }

    /** (function flag* (name@R p@T ...) body), after "function". */
    private Function parseFunction(Module module, int line) throws ParserException {
        // A fresh type-variable table, so the ?names in this function's types are its own.
        m_typeVariables = new HashMap();
        boolean memoize = false;
        boolean impure = false;
        boolean inline = false;
        // Flags come before the '(' of the signature; a token other than memoize, impure or inline
        // is an error.
        while (peek() != '(') {
            String flag = readToken();
            if (flag.equals("memoize")) {
                memoize = true;
            } else if (flag.equals("impure")) {
                impure = true;
            } else if (flag.equals("inline")) {
                inline = true;
            } else {
                throw error("Unknown function flag " + flag);
            }
        }
        parseOpenParen();
        String name = readToken();
        Type returnType = null;
        // The '@' must directly follow the name, because peekAt reads the next character without
        // skipping white space: "f@int" gives f the return type int.
        if (peekAt()) {
            returnType = parseTypeName(module);
        }
        ArrayList parameters = new ArrayList();
        while (peek() != ')') {
            Object parameter = readToken();
            Binding binding = new Binding(parameter);
            // A parameter without '@' gets a binding with no type set here.
            if (peekAt()) {
                binding.setType(parseTypeName(module));
            }
            parameters.add(binding);
        }
        // Consumes the ')' that closes the signature; the body and the function's own ')' follow.
        read();
        Instruction body = parseExpression(module);
        parseCloseParen();
        Function function = new Function(name, (Binding[])parameters.toArray(new Binding[parameters.size()]), body, m_url, line);
        if (returnType != null) {
            function.setReturnType(returnType);
        }
        function.setMemoizeResult(memoize);
        function.setImpurity(impure);
        function.setInlineHint(inline);
        return function;
    }

    /** Consumes an '@' that follows directly. */
    private boolean peekAt() throws ParserException {
        char c = read();
        if (c == '@') {
            return true;
        }
        unread(c);
        return false;
    }

    /** (datatype Name (Cons f@T ...) ...) or (datatype (Name ?a ...) ...), after "datatype". */
    private void parseDataType(Module module) throws ParserException {
        // A fresh type-variable table; the head is read as a type, so "Tree" becomes a named type
        // and "(Tree ?a)" one whose arguments are type variables.
        m_typeVariables = new HashMap();
        Type head = parseTypeName(module);
        // A head that reads as another kind of type, such as int or a dotted class name, is
        // rejected.
        if (!(head instanceof NamedType)) {
            throw error("Expected a data type name, found " + head);
        }
        NamedType namedType = (NamedType)head;
        ArrayList constructors = new ArrayList();
        while (parseOpenParenOrEnd()) {
            String name = readToken();
            ArrayList fields = new ArrayList();
            while (peek() != ')') {
                Object field = readToken();
                // Every field needs "@Type" directly after its name, as in "value@int".
                if (!peekAt()) {
                    throw error("Field " + field + " of constructor " + name + " needs a type");
                }
                fields.add(new Binding(field, parseTypeName(module)));
            }
            // Consumes the ')' of this constructor; the outer loop ends at the ')' of the data
            // type.
            read();
            constructors.add(new AbstractDataType.Constructor(name, (Binding[])fields.toArray(new Binding[fields.size()])));
        }
        AbstractDataType.Constructor[] array =
            (AbstractDataType.Constructor[])constructors.toArray(new AbstractDataType.Constructor[constructors.size()]);
        Type[] parameters = namedType.getTypeParameters();
        // A null parameter array gives a plain data type; otherwise each argument must be a type
        // variable, so "(Pair ?a int)" is an error.
        if (parameters == null) {
            module.addAbstractDataType(new AbstractDataType(namedType.getName(), array));
        } else {
            TypeVariable[] variables = new TypeVariable[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                if (!(parameters[i] instanceof TypeVariable)) {
                    throw error("The parameters of data type " + namedType.getName() + " must be type variables");
                }
                variables[i] = (TypeVariable)parameters[i];
            }
            module.addGenericAbstractDataType(namedType.getName(), variables, array);
        }
    }
}
