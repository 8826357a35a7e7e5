/*
 * Turns the core keyword forms of a parenthesised expression language into Instruction trees.
 * registerForms binds this handler to each keyword on a Parser. When that parser meets one of
 * those keywords, it calls parseForm with the keyword, and parseForm reads the operands through
 * the parser's reading methods (parseExpression, parseName, parseTypeName, parseCloseParen and the
 * parseRemaining… calls) in the exact order the form's syntax needs. Fixed-arity forms whose
 * instruction takes only Instruction arguments come from the s_basicForms table and are built by
 * reflection. Other keywords go through an if-else chain, and numerical operators from
 * PrimitiveNumericalType are checked last. A keyword no branch handles yields null.
 */
package com.ibm.xylem.parser;

import com.ibm.xylem.Binding;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Type;
import com.ibm.xylem.instructions.AbsoluteValueInstruction;
import com.ibm.xylem.instructions.AndInstruction;
import com.ibm.xylem.instructions.ApplyInstruction;
import com.ibm.xylem.instructions.AssertTypeInstruction;
import com.ibm.xylem.instructions.AssignmentInstruction;
import com.ibm.xylem.instructions.AutomatonInstruction;
import com.ibm.xylem.instructions.BeginInstruction;
import com.ibm.xylem.instructions.BuildLazyStreamInstruction;
import com.ibm.xylem.instructions.BuildMultiStreamInstruction;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.ChooseInstruction;
import com.ibm.xylem.instructions.ConstructorInstantiationInstruction;
import com.ibm.xylem.instructions.CostCenterInstruction;
import com.ibm.xylem.instructions.DeepEqualityInstruction;
import com.ibm.xylem.instructions.DelayInstruction;
import com.ibm.xylem.instructions.ForEachInstruction;
import com.ibm.xylem.instructions.ForceInstruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.GetNonNullValueInstruction;
import com.ibm.xylem.instructions.HexEscapeInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.IsNullValueInstruction;
import com.ibm.xylem.instructions.JavaArrayLookupInstruction;
import com.ibm.xylem.instructions.JavaDowncastInstruction;
import com.ibm.xylem.instructions.JavaMethodInvocationInstruction;
import com.ibm.xylem.instructions.LambdaInstruction;
import com.ibm.xylem.instructions.LazyStreamElementInstruction;
import com.ibm.xylem.instructions.LengthInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LetOnceInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.LocalizeMessageInstruction;
import com.ibm.xylem.instructions.LoopInstruction;
import com.ibm.xylem.instructions.Match2Instruction;
import com.ibm.xylem.instructions.MatchInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.NaNInstruction;
import com.ibm.xylem.instructions.NegateInstruction;
import com.ibm.xylem.instructions.NewJavaObjectInstruction;
import com.ibm.xylem.instructions.NonNullValueInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.NumericalComparisonInstruction;
import com.ibm.xylem.instructions.OnceInstruction;
import com.ibm.xylem.instructions.OrInstruction;
import com.ibm.xylem.instructions.ParallelForEachInstruction;
import com.ibm.xylem.instructions.PrimitiveArithmeticInstruction;
import com.ibm.xylem.instructions.PrimitiveEqualityInstruction;
import com.ibm.xylem.instructions.PrimitiveToStringInstruction;
import com.ibm.xylem.instructions.ProcessStreamInstruction;
import com.ibm.xylem.instructions.PureInstruction;
import com.ibm.xylem.instructions.RangeInstruction;
import com.ibm.xylem.instructions.ReadJavaConstantInstruction;
import com.ibm.xylem.instructions.ReadJavaFieldInstruction;
import com.ibm.xylem.instructions.ReadSlotInstruction;
import com.ibm.xylem.instructions.RoundInstruction;
import com.ibm.xylem.instructions.SlotInstruction;
import com.ibm.xylem.instructions.SortStreamInstruction;
import com.ibm.xylem.instructions.StaticMethodInvocationInstruction;
import com.ibm.xylem.instructions.StreamElementInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.StreamRepeatInstruction;
import com.ibm.xylem.instructions.SubstreamAfterInstruction;
import com.ibm.xylem.instructions.SubstreamBeforeInstruction;
import com.ibm.xylem.instructions.SubstreamInstruction;
import com.ibm.xylem.instructions.TagInstruction;
import com.ibm.xylem.instructions.TestStreamInstruction;
import com.ibm.xylem.instructions.TryCatchInstruction;
import com.ibm.xylem.instructions.TupleInstruction;
import com.ibm.xylem.instructions.TupleMatchInstruction;
import com.ibm.xylem.instructions.TypeMatchInstruction;
import com.ibm.xylem.instructions.UnionInjectInstruction;
import com.ibm.xylem.instructions.UntagInstruction;
import com.ibm.xylem.optimizers.OptimizerUtilities;
import com.ibm.xylem.types.BigIntegerType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.PrimitiveNumericalType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CoreFormHandler implements IFormHandler
{
  /**
   * Shared by all instances; parseForm logs every form keyword it is asked to process at debug
   * level.
   */
  protected static final Logger s_logger = Logger.getInstance(CoreFormHandler.class);


    /**
     * One row of the reflective form table. For its instruction class to be built, that class must
     * have a public constructor taking exactly m_parameters arguments, each declared as
     * Instruction.
     */
    public static class BasicForm
    {
        /**
         * Package-private, so rows are created only by code in this package, such as the
         * s_basicForms initialiser.
         */
        BasicForm(String name, int parameterCount, Class instructionClass)
        {
            m_name = name;
            m_parameters = parameterCount;
            m_class = instructionClass;
        }

        /**
         * Keyword matched exactly, with case sensitivity, against the form name in parseForm, and
         * registered with the parser in registerForms.
         */
        public String m_name;
        /**
         * Number of operand expressions parseForm reads. It is also the arity of the constructor
         * looked up by reflection.
         */
        public int    m_parameters;
        /**
         * Raw class whose public all-Instruction constructor is called reflectively.
         */
        public Class  m_class;
    }

    /**
     * Fixed-arity forms. For example, the row ("range", 2, RangeInstruction.class) makes (range a
     * b) parse a, then b, then the closing paren, and call new RangeInstruction(a, b). Names are
     * distinct, so the order of rows does not change which one matches.
     */
    private static BasicForm s_basicForms[] =  {
            new BasicForm("cost-center", 2, CostCenterInstruction.class),
            new BasicForm("delay", 1, DelayInstruction.class),
            new BasicForm("force", 1, ForceInstruction.class),
            new BasicForm("pure", 1, PureInstruction.class),
            new BasicForm("length", 1, LengthInstruction.class),
            new BasicForm("once!", 1, OnceInstruction.class),
            new BasicForm("not", 1, NotInstruction.class),
            new BasicForm("negate", 1, NegateInstruction.class),
            new BasicForm("abs", 1, AbsoluteValueInstruction.class),
            new BasicForm("round", 1, RoundInstruction.class),
            new BasicForm("range", 2, RangeInstruction.class),
            new BasicForm("eq?", 2, PrimitiveEqualityInstruction.class),
            new BasicForm("nan?", 1, NaNInstruction.class),
            new BasicForm("equals?", 2, DeepEqualityInstruction.class),
            new BasicForm("hex-escape", 1, HexEscapeInstruction.class),
            new BasicForm("stream-element", 2, StreamElementInstruction.class),
            new BasicForm("non-null-value", 1, NonNullValueInstruction.class),
            new BasicForm("is-null-value", 1, IsNullValueInstruction.class),
            new BasicForm("get-non-null-value", 1, GetNonNullValueInstruction.class)
        };

    /**
     * Table size; valid indexes for the two accessors below run from 0 to this value minus one.
     */
    public static int getBasicFormSize() { return s_basicForms.length; }

    /**
     * Instruction class of row i; an index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Class getBasicFormClass(int i) { return s_basicForms[i].m_class; }

    /**
     * Keyword of row i, with the same index range as getBasicFormClass.
     */
    public static String getBasicFormName(int i) { return s_basicForms[i].m_name; }
    
    /**
     * Called with the keyword already read. Each branch reads the form's remaining tokens and
     * returns the built instruction. The basic-form search runs first, then the named branches,
     * then the numerical operators. Null is returned only when the keyword matches none of these.
     */
    public Instruction parseForm(String form, Parser parser, ITypeStore typeStore) throws ParserException
    {
    	// Logs the keyword before any operand is consumed, so a parse failure can be traced to the
    	// form that was being read.
    	s_logger.debug("processing " + form);
    	
        // Basic forms map directly onto a constructor taking only instructions
        for (int i = 0; i < s_basicForms.length; i++) {
            // Linear scan of the basic-form table; a match returns or throws, so later branches
            // are never reached for these keywords.
            BasicForm basicForm = s_basicForms[i];
            if (basicForm.m_name.equals(form)) {

                // Parse the appropriate number of parameters
                Class[] parameterClasses = new Class[basicForm.m_parameters];
                // Every parameter class is Instruction.class, so the lookup targets a constructor
                // of the form (Instruction, …, Instruction) with m_parameters arguments.
                Instruction[] instructions = new Instruction[parameterClasses.length];
                for (int j = 0; j < parameterClasses.length; j++) {
                    parameterClasses[j] = Instruction.class;
                    // Operands are parsed left to right and stored in the same order as the
                    // constructor's arguments.
                    instructions[j] = parser.parseExpression(typeStore);
                }
                // The closing paren is expected right after the counted operands; the form cannot
                // carry extra trailing operands.
                parser.parseCloseParen();

                // Create the instruction
                try {
                    // getConstructor finds only public constructors; if none fits, a
                    // NoSuchMethodException falls into the catch below.
                    Constructor constructor = basicForm.m_class.getConstructor(parameterClasses);
                    // The cast to Object[] passes the array itself as the varargs argument list,
                    // not as one single argument.
                    Object instruction = constructor.newInstance((Object[]) instructions);
                    return (Instruction) instruction;
                }
                catch (Exception e) {
                    // Any reflective failure ends here, including an exception thrown inside the
                    // constructor, which reflection wraps. The trace is printed to standard error
                    // and then rethrown as a ParserException that keeps the cause.
                    e.printStackTrace();
                    throw new ParserException("Internal error", e);
                }
            }
        }

        // Syntax (let name binding body): one name, the value bound to it, and the body in which
        // it is visible.
        if (form.equals("let")) {
            Object var = parser.parseName();
            Instruction binding = parser.parseExpression(typeStore);
            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();

            // The name is passed as the raw object returned by parseName.
            return new LetInstruction(var, binding, body);
        }
        else if (form.equals("let!")) {
            Object var = parser.parseName();
            Instruction binding = parser.parseExpression(typeStore);
            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();

            return new LetOnceInstruction(var, binding, body);
        }
        else if (form.equals("lazy-stream-element")) {
            Instruction streamExpression = parser.parseExpression(typeStore);
            Instruction indexExpression = parser.parseExpression(typeStore);
            Object var = parser.parseName();
            Instruction init = parser.parseExpression(typeStore);
            // The default is read with the false flag. When the result is null, this branch does
            // not call parseCloseParen, and LazyStreamElementInstruction receives a null default.
            // A non-null default is followed by an explicit closing paren.
            Instruction default_ = parser.parseExpression(typeStore, false);
            if (default_ != null) {
                parser.parseCloseParen();
            }
            return new LazyStreamElementInstruction(streamExpression, indexExpression, var, init, default_);
        }
        else if (form.equals("let*")) {
            LinkedList names = new LinkedList();
            LinkedList variables = new LinkedList();

            parser.parseOpenParen();
            // Each loop pass reads one (name expression) pair and adds one entry to each list, so
            // both lists always have the same length.
            while (parser.parseOpenParenOrEnd()) {
                names.add(parser.parseName());
                variables.add(parser.parseExpression(typeStore));
                parser.parseCloseParen();
            }
            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();

            // The arrays are filled from the end of the lists with removeLast, so the order is
            // reversed. For example, ((a 1) (b 2)) gives instructions [2, 1] and bindings [b, a].
            Instruction instructions[] = new Instruction[names.size()];
            Binding bindings[] = new Binding[variables.size()];
            int i = 0;
            while(!variables.isEmpty()) {
                instructions[i] = (Instruction) variables.removeLast();
                bindings[i] = new Binding(names.removeLast());
                i++;
            }

            // The reversed binding and value arrays, together with the body, go to
            // OptimizerUtilities.replaceDeconstructionBindings, and whatever instruction it builds
            // is the form's result.
            return OptimizerUtilities.replaceDeconstructionBindings(instructions, bindings, body);
        }
        else if (form.equals("set!")) {
            Instruction location = parser.parseExpression(typeStore);
            Instruction value = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new AssignmentInstruction(location, value);
        }
        else if (form.equals("get!")) {
            Instruction value = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new ReadSlotInstruction(value);
        }
        else if (form.equals("char-stream-to-java-string")) {
            Instruction exp = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new CharStreamToJavaStringInstruction(exp);
        }
        else if (form.equals("try")) {
            Instruction tryBody = parser.parseExpression(typeStore);
            Instruction catchBody = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new TryCatchInstruction(tryBody, catchBody);
        }
        else if (form.equals("union-inject")) {
            Type unionType =  parser.parseTypeName(typeStore);
            int injectionId = Integer.parseInt(parser.parseIdentifier());
            int unionSize = Integer.parseInt(parser.parseIdentifier());
            Instruction sub = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new UnionInjectInstruction(unionType, injectionId, unionSize, sub);
        }
        else if (form.equals("stream")) {
            Type elementType = parser.parseTypeName(typeStore);
            Instruction[] instructions = parser.parseRemainingExpressions(typeStore);
            return new StreamInstruction(elementType, instructions);
        }
        else if (form.equals("begin")) {
            return new BeginInstruction(parser.parseRemainingExpressions(typeStore));
        }
        else if (form.equals("tuple")) {
            return new TupleInstruction(parser.parseRemainingExpressions(typeStore));
        }
        else if (form.equals("stream-s")) {
            // Stream whose elements are each asserted to be a stream of a shared type variable
            Instruction[] elements = parser.parseRemainingExpressions(typeStore);

            // We need and assert type instruction for each element because
            // otherwise type checking would mark them as super types
            TypeVariable elementTypeVariable = new TypeVariable();
            // A fresh TypeVariable is made for each stream-s form. Every element is wrapped to
            // assert StreamType over that one variable, so all elements must be streams sharing a
            // single element type.
            StreamType type = new StreamType(elementTypeVariable);
            for (int i = 0; i < elements.length; i++) {
                elements[i] = new AssertTypeInstruction(elements[i], type);
                // The wrappers are new instructions, so they get a source location here. It is
                // read after all elements were parsed, so every wrapper in the form records the
                // same file and the parser's line at that point.
                elements[i].setSourceFilename(parser.getCurrentURL());
                elements[i].setSourceLineNumber(parser.getLineNumber());
            }

            return new StreamInstruction(elementTypeVariable, elements);
        }
        else if (form.equals("stream-e")) {
            // Stream whose elements are each asserted to be of a shared type variable
            Instruction[] elements = parser.parseRemainingExpressions(typeStore);

            // We need and assert type instruction for each element because
            // otherwise type checking would mark them as super types
            TypeVariable type = new TypeVariable();
            // Unlike stream-s, each element is asserted to be the bare shared type variable
            // itself, so all elements must share exactly one type.
            for (int i = 0; i < elements.length; i++) {
                elements[i] = new AssertTypeInstruction(elements[i], type);
                // As in stream-s, every wrapper records the parser position reached after the last
                // element.
                elements[i].setSourceFilename(parser.getCurrentURL());
                elements[i].setSourceLineNumber(parser.getLineNumber());
            }

            return new StreamInstruction(type, elements);
        }
        else if (form.equals("construct")) {
            // Syntax (construct Name args…): the constructor name is a plain identifier, and the
            // rest are argument expressions.
            String name = parser.parseIdentifier();
            Instruction[] args = parser.parseRemainingExpressions(typeStore);
            return new ConstructorInstantiationInstruction(name, args);
        }
        else if (form.equals("sort")) {
            // Syntax (sort source a1 … an): the first expression is the stream to sort, and the
            // rest are split into two equal halves.
            List list = Arrays.asList(parser.parseRemainingExpressions(typeStore));
            Instruction source = (Instruction) list.get(0);
            List args = list.subList(1, list.size());
            // The split point is args.size()/2, with integer division. For example, four arguments
            // a b c d give left [a, b] and right [c, d]; three arguments a b c give left [a] and
            // right [b, c]. With no expressions at all, list.get(0) above throws
            // IndexOutOfBoundsException.
            Instruction[] leftArgs = (Instruction[]) args.subList(0, args.size() / 2).toArray(new Instruction[0]);
            Instruction[] rightArgs = (Instruction[]) args.subList(args.size()/ 2, args.size()).toArray(new Instruction[0]);
            return new SortStreamInstruction(source, leftArgs, rightArgs);
        }
        else if (form.equals("call-module-function")) {
            // Syntax (call-module-function Module name args…): two identifier tokens, then the
            // argument expressions.
            String moduleName = parser.parseIdentifier();
            String name = parser.parseIdentifier();
            Instruction[] args = parser.parseRemainingExpressions(typeStore);
            return new ModuleFunctionCallInstruction(moduleName, name, args);
        }
        else if (form.equals("localize-message")) {
            // Syntax (localize-message bundle key args…): two leading expressions, then any number
            // of message arguments.
            Instruction resourceBundleExpr = parser.parseExpression(typeStore);
            Instruction keyExpr = parser.parseExpression(typeStore);
            Instruction[] args = parser.parseRemainingExpressions(typeStore);
            return new LocalizeMessageInstruction(resourceBundleExpr, keyExpr, args);
        }
        else if (form.equals("apply") || form.equals("apply!")) {
            // Both spellings share one syntax; only "apply" sets mustFold, and "apply!" passes
            // false.
            boolean mustFold = form.equals("apply");
            Instruction function = parser.parseExpression(typeStore);
            Instruction args[] = parser.parseRemainingExpressions(typeStore);
            return new ApplyInstruction(function, args, mustFold);
        }
        else if (form.equals("lookup-java-array")) {
            // The first expression is the array; all remaining expressions go, in order, to
            // JavaArrayLookupInstruction.
            Instruction array = parser.parseExpression(typeStore);
            Instruction rest[] = parser.parseRemainingExpressions(typeStore);
            return new JavaArrayLookupInstruction(array, rest);
        }
        else if (form.equals("new-java-object")) {
            // The type name is read before the arguments but passed as the last constructor
            // argument.
            Type t = parser.parseTypeName(typeStore);
            Instruction rest[] = parser.parseRemainingExpressions(typeStore);
            return new NewJavaObjectInstruction(rest, t);
        }
        else if (form.equals("java-downcast")) {
            // Syntax (java-downcast Type expr): the target type comes first, then the expression
            // to cast.
            Type t = parser.parseTypeName(typeStore);
            Instruction object = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new JavaDowncastInstruction(object, t);
        }
        else if (form.equals("read-java-field")) {
            // Syntax (read-java-field object name): the object is an expression, and the field
            // name is a raw identifier token.
            Instruction obj = parser.parseExpression(typeStore);
            String fieldName = parser.parseIdentifier();
            parser.parseCloseParen();
            return new ReadJavaFieldInstruction(obj, fieldName);
        }
        else if (form.equals("read-java-constant")) {
            // Like read-java-field, but the first operand is an expression that gives the class
            // the named constant is read from.
            Instruction clazz = parser.parseExpression(typeStore);
            String constantName = parser.parseIdentifier();
            parser.parseCloseParen();
            return new ReadJavaConstantInstruction(clazz, constantName);
        }
        else if (form.equals("java-method-invoke") || form.equals("static-method-invoke")) {
            // An optional return type may follow the keyword as @Type. One character is read: '@'
            // starts the type, and anything else is pushed back with unread so the next parse sees
            // it.
            Type returnType = null;
            char ch = parser.read();
            if (ch == '@') {
                returnType = parser.parseTypeName(typeStore);
            }
            else {
                parser.unread(ch);
            }

            Instruction objectInstruction = null;
            // Only the instance form has a target-object expression. For static-method-invoke the
            // method name follows straight after the optional return type.
            if (form.equals("java-method-invoke")) {
                objectInstruction = parser.parseExpression(typeStore);
            }

            String methodName = parser.parseIdentifier();

            Instruction args[] = parser.parseRemainingExpressions(typeStore);
            // The two keywords differ only in the target object; returnType stays null when no
            // @Type was given.
            if (form.equals("java-method-invoke")) {
                return new JavaMethodInvocationInstruction(methodName, objectInstruction, args, returnType);
            }
            else {
                return new StaticMethodInvocationInstruction(methodName, args, returnType);
            }
        }
        else if (form.equals("and")) {
            // Any number of operands, kept in source order, become the AndInstruction's arguments.
            Instruction args[] = parser.parseRemainingExpressions(typeStore);
            return new AndInstruction(args);
        }
        else if (form.equals("or")) {
            // Any number of operands, kept in source order, become the OrInstruction's arguments.
            Instruction args[] = parser.parseRemainingExpressions(typeStore);
            return new OrInstruction(args);
        }
        else if (form.equals("assert-type")) {
            // Syntax (assert-type Type expr); the type is read before the expression, the reverse
            // of the constructor's argument order.
            Type type = parser.parseTypeName(typeStore);
            Instruction expression = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new AssertTypeInstruction(expression, type);
        }
        else if (form.equals("primitive-cast")) {
            // Reads the same shape as java-downcast and builds the same JavaDowncastInstruction;
            // nothing here tells the two keywords apart.
            Type type = parser.parseTypeName(typeStore);
            Instruction value = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new JavaDowncastInstruction(value, type);
        }
        else if (form.equals("java-null")) {
            // Syntax (java-null Type): no expression operand, only the type the null literal
            // carries.
            Type type = parser.parseTypeName(typeStore);
            parser.parseCloseParen();
            return LiteralInstruction.nullLiteral(type);
        }
        else if (form.equals("stream-repeat")) {
            // A stream repeat instruction takes a value and a count
            Instruction value = parser.parseExpression(typeStore);
            // The repeated value is read first, then the count expression.
            Instruction countInstruction = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new StreamRepeatInstruction(value, countInstruction);
        }
        else if (form.equals("stream-repeat-stream")) {
            // A stream repeat instruction takes a value and a count
            Instruction value = parser.parseExpression(typeStore);
            // Parsing and construction match stream-repeat exactly; both keywords yield a
            // StreamRepeatInstruction.
            Instruction countInstruction = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new StreamRepeatInstruction(value, countInstruction);
        }
        else if (form.equals("slot!")) {
            // Syntax (slot! expr); wraps the initial value in a SlotInstruction.
            Instruction value = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new SlotInstruction(value);
        }
        else if (form.equals("tag")) {
            // Syntax (tag name expr): the tag is a raw identifier string, and the expression is
            // the value being tagged.
            String tag = parser.parseIdentifier();
            Instruction expression = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new TagInstruction(tag, expression);
        }
        else if (form.equals("untag")) {
            // Same reading order as tag, with the tag identifier first, but builds an
            // UntagInstruction.
            String tag = parser.parseIdentifier();
            Instruction expression = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new UntagInstruction(tag, expression);
        }
        else if (form.equals("foreach") || form.equals("foreach-c")) {
            // Syntax (foreach [@ Type] var stream [indexVar] body). The first name is checked
            // against "@", which marks an optional collection type.
            Object var = parser.parseName();

            ICollectionType type = null;
            // When the marker is present, the type name follows and the loop variable is the next
            // name. The type is cast to ICollectionType, so a non-collection type throws
            // ClassCastException.
            if (var.equals("@")) {
                type = (ICollectionType) parser.parseTypeName(typeStore);
                var = parser.parseName();
            }

            Instruction streamExpression = parser.parseExpression(typeStore);
            Object indexVar = null;
            // Only foreach-c reads an index variable, placed between the stream and the body; for
            // plain foreach it stays null.
            if (form.equals("foreach-c")) {
                indexVar = parser.parseName();
            }

            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();

            // The type-taking constructor is used only when an @ type was given, so a missing type
            // never reaches it as null.
            return type == null ? new ForEachInstruction(streamExpression, var, indexVar, body) 
                    : new ForEachInstruction(streamExpression, var, indexVar, body, type);
        }
        else if (form.equals("parallel-foreach")) {
            // Syntax (parallel-foreach [@Type] ((v1 s1) (v2 s2) …) body). Each pair gives a loop
            // variable and the stream it ranges over.
            LinkedList variables = new LinkedList();
            LinkedList streamExpressions = new LinkedList();
            Type streamsType = null; 
            // The optional type is detected by reading one character, as in the method-invoke
            // forms; a non-'@' character is pushed back.
            char ch = parser.read();
            if (ch == '@') {
                streamsType = parser.parseTypeName(typeStore);
            }
            else {
                parser.unread(ch);
            }

            parser.parseOpenParen();
            // Each pass reads one parenthesised pair, adding one entry to each list, so the two
            // lists stay the same length.
            while (parser.parseOpenParenOrEnd()) {
                variables.add(parser.parseName());
                streamExpressions.add(parser.parseExpression(typeStore));
                parser.parseCloseParen();
            }
            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();

            // Unlike let*, toArray keeps source order, so variablesArray[i] pairs with
            // streamExpressionsArray[i].
            Instruction streamExpressionsArray[] = (Instruction[]) streamExpressions.toArray(new Instruction[0]);
            Object variablesArray[] = variables.toArray(new Object[0]);
            return new ParallelForEachInstruction(streamExpressionsArray, variablesArray, body, streamsType);
        }
        else if (form.equals("big-integer")) {
            // The digits are read as an identifier token and parsed with new BigInteger, so
            // malformed text throws NumberFormatException.
            String value = parser.parseIdentifier();
            parser.parseCloseParen();
            return new LiteralInstruction(BigIntegerType.s_bigIntegerType, new BigInteger(value));
        }
        else if (form.equals("big-decimal")) {
            // Same as big-integer, but the token is parsed by new BigDecimal and typed as
            // DecimalType.
            String value = parser.parseIdentifier();
            parser.parseCloseParen();
            return new LiteralInstruction(DecimalType.s_decimalType, new BigDecimal(value));
        }
        else if (form.equals("substream-after")) {
            // Syntax (substream-after stream element), with the stream read first.
            Instruction streamExpression = parser.parseExpression(typeStore);
            Instruction element = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new SubstreamAfterInstruction(streamExpression, element);
        }
        else if (form.equals("substream")) {
            // Syntax (substream stream start end); passes true as the last constructor argument.
            Instruction streamExpression = parser.parseExpression(typeStore);
            Instruction start = parser.parseExpression(typeStore);
            Instruction end = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new SubstreamInstruction(streamExpression, start, end, true);
        }
        else if (form.equals("substream-1")) {
            // Same three operands as substream, but passes false as the last constructor argument;
            // that flag is the only difference.
            Instruction streamExpression = parser.parseExpression(typeStore);
            Instruction start = parser.parseExpression(typeStore);
            Instruction end = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new SubstreamInstruction(streamExpression, start, end, false);
        }
        else if (form.equals("substream-before")) {
            // Syntax (substream-before stream element), mirroring substream-after.
            Instruction streamExpression = parser.parseExpression(typeStore);
            Instruction element = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new SubstreamBeforeInstruction(streamExpression, element);
        }
        else if (form.equals("primitive-to-string")) {
            // Single expression wrapped in a PrimitiveToStringInstruction.
            Instruction expr = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new PrimitiveToStringInstruction(expr);
        }
        else if (form.equals("process-stream") || form.equals("process-stream-i") || form.equals("test-stream")) {
            // Three keywords share one syntax: (keyword [@ Type] stream init var indexVar body).
            // mustFold is set only for process-stream-i, and testing only for test-stream.
            boolean mustFold = form.equals("process-stream-i");
            boolean testing = form.equals("test-stream");
            Type streamsType = null;
            Instruction streamExpression = parser.parseExpression(typeStore);

            // The stream is parsed as an expression, so an @ marker comes back as an
            // IdentifierInstruction whose variable is "@". In that case a type name follows and
            // the real stream expression is parsed after it.
            if (streamExpression instanceof IdentifierInstruction && ((IdentifierInstruction)streamExpression).getVariable().equals("@")) {
                streamsType = parser.parseTypeName(typeStore);
                streamExpression = parser.parseExpression(typeStore);
            }

            // After the stream come the initial state expression, the element variable name, the
            // index variable name, and the body, in that fixed order.
            Instruction initialStateExpression = parser.parseExpression(typeStore);
            Object var = parser.parseName();
            Object indexVar = parser.parseName();
            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();

            if (testing) {
                // For test-stream the type is cast to ICollectionType, and only when present.
                // ProcessStreamInstruction takes the possibly-null Type directly.
                return streamsType == null ? new TestStreamInstruction(streamExpression, initialStateExpression, var, indexVar, body) 
                        : new TestStreamInstruction(streamExpression, initialStateExpression, var, indexVar, body, (ICollectionType) streamsType);
            }
            else {
                return new ProcessStreamInstruction(mustFold, streamExpression, initialStateExpression, var, indexVar, body, streamsType);
            }
        }
        else if (form.equals("choose")) {
            // Syntax (choose (when cond expr) … (otherwise default)). No expression comes before
            // the clauses, which are read in order.
            ChooseInstruction.Case cases[];
            ArrayList list = new ArrayList();
            Instruction defaultCase = null;
            while (parser.parseOpenParenOrEnd()) {
                String id = parser.parseIdentifier();
                // The otherwise clause closes itself and then the whole choose form, which is why
                // the loop breaks. Any clause written after it would not be read by this branch.
                if (id.equals("otherwise")) {
                    defaultCase = parser.parseExpression(typeStore);
                    parser.parseCloseParen();
                    parser.parseCloseParen();
                    break;
                }
                else if (id.equals("when")) {
                    // Each when clause holds a condition and a result expression; cases keep their
                    // source order in the list.
                    Instruction booleanExpression = parser.parseExpression(typeStore);
                    Instruction instruction = parser.parseExpression(typeStore);
                    parser.parseCloseParen();

                    list.add(new ChooseInstruction.Case(booleanExpression, instruction));
                }
                else {
                    // A clause keyword other than when or otherwise fails with file, line and
                    // column.
                    throw new ParserException("Unexpected token: " + id, parser.getCurrentURL(), parser.getLineNumber(), parser.getOffsetInLine());
                }
            }

            // Cases are copied into a typed array in the order written; without an otherwise
            // clause, defaultCase stays null.
            cases = new ChooseInstruction.Case[list.size()];
            list.toArray(cases);

            return new ChooseInstruction(cases, defaultCase);
        }
        else if (form.equals("match")) {
            // Syntax (match expr (case pattern body) … (else default)); else and otherwise are
            // interchangeable.
            Instruction matchedInstruction = parser.parseExpression(typeStore);
            ArrayList matches = new ArrayList();
            Instruction defaultCase = null;

            while (parser.parseOpenParenOrEnd()) {
                String id = parser.parseIdentifier();
                // As in choose, the default clause closes itself and the enclosing form, then
                // stops reading clauses.
                if (id.equals("else") || id.equals("otherwise")) {
                    defaultCase = parser.parseExpression(typeStore);
                    parser.parseCloseParen();
                    parser.parseCloseParen();
                    break;
                }
                else if (id.equals("case")) {
                    // A case pattern is parsed as an ordinary expression, and its instruction
                    // class picks the kind of match built.
                    Instruction condition = parser.parseExpression(typeStore);
                    Instruction body = parser.parseExpression(typeStore);
                    parser.parseCloseParen();
                    // A literal pattern matches by value and becomes a LiteralMatch.
                    if (condition instanceof LiteralInstruction) {
                        matches.add(new MatchInstruction.LiteralMatch((LiteralInstruction) condition, body));
                    }
                    else if (condition instanceof FunctionCallInstruction) {
                        // A call-shaped pattern such as (Cons h t) is a constructor
                        // deconstruction. Every argument must be a plain identifier, and the
                        // identifiers become the bound names in order, here [h, t].
                        FunctionCallInstruction fci = (FunctionCallInstruction) condition;
                        Object[] components = new Object[fci.m_parameters.length];
                        for (int i = 0; i < components.length; i++) {
                            Instruction parameter = fci.m_parameters[i];
                            if (!(parameter instanceof IdentifierInstruction)) {
                                throw new ParserException("Constructor match can only contain identifiers", parser.getCurrentURL(), parser.getLineNumber(), parser.getOffsetInLine());
                            }
                            components[i] = ((IdentifierInstruction) parameter).getVariable();
                        }
                        matches.add(new MatchInstruction.DeconstructionMatch(fci.getFunction(), components, body));
                    }
                    else if (condition instanceof TupleInstruction) {
                        // A tuple case cannot be mixed with other cases in the same match
                        if (matches.size() != 0) {
                            // Raised when any case, literal or deconstruction, came before the
                            // tuple case.
                            throw new ParserException("Cannot mix tuple case with other cases in match", parser.getCurrentURL(), parser.getLineNumber());
                        }

                        // A tuple pattern such as (tuple a b) binds each component to a name.
                        // Every component must be a plain identifier.
                        TupleInstruction ti = (TupleInstruction) condition;
                        Object[] components = new Object[ti.m_parameters.length];
                        for (int i = 0; i < components.length; i++) {
                            Instruction parameter = ti.m_parameters[i];
                            if (!(parameter instanceof IdentifierInstruction)) {
                                throw new ParserException("Tuple match can only contain identifiers", parser.getCurrentURL(), parser.getLineNumber());
                            }
                            components[i] = ((IdentifierInstruction) parameter).getVariable();
                        }
                        // A tuple case closes the match form and returns a TupleMatchInstruction
                        // at once. It therefore works only as the sole clause: no clause after it
                        // is read here, and no default is used.
                        parser.parseCloseParen();
                        return new TupleMatchInstruction(matchedInstruction, components, body);
                    }
                    else {
                        // Any other pattern shape, for example a bare identifier, is rejected.
                        throw new ParserException("Unexpected condition " + condition, parser.getCurrentURL(), parser.getLineNumber());
                    }
                }
                else {
                    throw new ParserException("Unexpected token: " + id, parser.getCurrentURL(), parser.getLineNumber());
                }
            }

            // Literal and deconstruction matches keep source order; defaultCase is null when no
            // else clause was given.
            MatchInstruction.Match matchesArray[] = new MatchInstruction.Match[matches.size()];
            matches.toArray(matchesArray);

            return new MatchInstruction(matchedInstruction, matchesArray, defaultCase);
        }
        else if (form.equals("match2")) {
            // Syntax matches the match form, but patterns are not taken apart here. Each one only
            // has to implement IMatchDestructable and is stored whole.
            Instruction matchedInstruction = parser.parseExpression(typeStore);
            ArrayList matches = new ArrayList();
            Instruction defaultCase = null;

            while (parser.parseOpenParenOrEnd()) {
                String id = parser.parseIdentifier();
                if (id.equals("else") || id.equals("otherwise")) {
                    defaultCase = parser.parseExpression(typeStore);
                    parser.parseCloseParen();
                    parser.parseCloseParen();
                    break;
                }
                else if (id.equals("case")) {
                    Instruction condition = parser.parseExpression(typeStore);
                    // Checked before the body is read, so an invalid pattern fails without
                    // consuming its body.
                    if (!(condition instanceof IMatchDestructable)) {
                        throw new ParserException("Invalid pattern in match2", parser.getCurrentURL(), parser.getLineNumber());
                    }

                    Instruction body = parser.parseExpression(typeStore);
                    parser.parseCloseParen();

                    // The pattern instruction and its body are stored together; their
                    // interpretation is left to Match2Instruction.
                    matches.add(new Match2Instruction.Match(condition, body));
                }
                else {
                    throw new ParserException("Unexpected token: " + id, parser.getCurrentURL(), parser.getLineNumber());
                }
            }

            Match2Instruction.Match matchesArray[] = new Match2Instruction.Match[matches.size()];
            matches.toArray(matchesArray);

            return new Match2Instruction(matchedInstruction, matchesArray, defaultCase);
        }
        else if (form.equals("type-match")) {
            // Syntax (type-match expr (case (Type name) body) … (else default)), with the same
            // default-clause handling as match.
            Instruction matchedInstruction = parser.parseExpression(typeStore);
            ArrayList matches = new ArrayList();
            Instruction defaultCase = null;

            while (parser.parseOpenParenOrEnd()) {
                String id = parser.parseIdentifier();
                if (id.equals("else") || id.equals("otherwise")) {
                    defaultCase = parser.parseExpression(typeStore);
                    parser.parseCloseParen();
                    parser.parseCloseParen();
                    break;
                }
                else if (id.equals("case")) {
                    // Each case gives (type name), the name being bound to the value when it has
                    // that type, and a body.
                    parser.parseOpenParen();
                    // Inside the case's own parentheses the type comes first, then the name, and
                    // that inner list is closed before the body is read.
                    Type t = parser.parseTypeName(typeStore);
                    Object name = parser.parseName();
                    parser.parseCloseParen();
                    Instruction body = parser.parseExpression(typeStore);
                    parser.parseCloseParen();

                    matches.add(new TypeMatchInstruction.Match(t, name, body));
                }
                else {
                    throw new ParserException("Unexpected token: " + id, parser.getCurrentURL(), parser.getLineNumber());
                }
            }

            // Cases keep source order in the typed array; defaultCase is null without an else
            // clause.
            TypeMatchInstruction.Match[] matchesArray = new TypeMatchInstruction.Match[matches.size()];
            matches.toArray(matchesArray);

            return new TypeMatchInstruction(matchedInstruction, matchesArray, defaultCase);
        }
        else if (form.equals("tuple-match")) {
            // Syntax (tuple-match expr (n1 n2 …) body): the names list has its own parentheses,
            // opened and closed here around parseRemainingIdentifiers.
            Instruction matchedInstruction = parser.parseExpression(typeStore);

            parser.parseOpenParen();
            Object names[] = parser.parseRemainingIdentifiers();
            parser.parseCloseParen();
            Instruction bodyInstruction = parser.parseExpression(typeStore);

            parser.parseCloseParen();
            return new TupleMatchInstruction(matchedInstruction, names, bodyInstruction);
        }
        else if (form.equals("build-lazy-stream")) {
            // Syntax (build-lazy-stream (n1 … nk) e1 … ek body). The names come first, then
            // exactly one expression per name.
            parser.parseOpenParen();
            Object names[] = parser.parseRemainingIdentifiers();
            parser.parseCloseParen();
            Instruction exprs[] = new Instruction[names.length];
            // The number of names fixes how many expressions are read. For example, (a b) reads
            // two expressions, and the next one read becomes the body.
            for (int i = 0; i < names.length; i++) {
                exprs[i] = parser.parseExpression(typeStore);
            }
            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new BuildLazyStreamInstruction(exprs, names, body);
        }
        else if (form.equals("build-multi-stream")) {
            // Same shape as build-lazy-stream: k names, k expressions, then a body. Only the
            // instruction class differs.
            parser.parseOpenParen();
            Object names[] = parser.parseRemainingIdentifiers();
            parser.parseCloseParen();
            Instruction exprs[] = new Instruction[names.length];
            for (int i = 0; i < names.length; i++) {
                exprs[i] = parser.parseExpression(typeStore);
            }
            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();
            return new BuildMultiStreamInstruction(exprs, names, body);
        }
        else if (form.equals("lambda") || form.equals("lambda!")) {
            // Syntax (lambda (x y@Type …) body). Only "lambda" sets mustFold, and "lambda!" passes
            // false.
            boolean mustFold = form.equals("lambda");
            parser.parseOpenParen();

            ArrayList bindings = new ArrayList();

            Object binding;
            // parseName(false) gives null at the end of the parameter list, which ends the loop.
            // Each name becomes a Binding whose type is set only when annotated.
            while ((binding = parser.parseName(false)) != null) {
                Binding typedBinding = new Binding(binding);
                // The character after a name is read with readStripComments. '@' starts a type
                // annotation for that parameter, and any other character is pushed back for the
                // next name or the closing paren.
                char ch = parser.readStripComments();
                if (ch == '@') {
                    typedBinding.setType(parser.parseTypeName(typeStore));
                }
                else {
                    parser.unread(ch);
                }
                bindings.add(typedBinding);
            }
            // Closes the parameter list before the body is parsed.
            parser.parseCloseParen();

            Binding bindingsArray[] = new Binding[bindings.size()];
            bindings.toArray(bindingsArray);

            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();

            return new LambdaInstruction(body, bindingsArray, mustFold);
        }
        else if (form.equals("loop") || form.equals("loop!")) {
            // Syntax (loop name ((v1 e1) …) body). Only "loop" sets tailCalls, and "loop!" passes
            // false.
            boolean tailCalls = form.equals("loop");

            Object name = parser.parseName(true);
            LinkedList variables = new LinkedList();
            LinkedList values = new LinkedList();

            parser.parseOpenParen();

            // Each pass reads one (variable initial-value) pair and adds one entry to each list,
            // so both lists keep equal length.
            while (parser.parseOpenParenOrEnd()) {
                variables.add(parser.parseName());
                values.add(parser.parseExpression(typeStore));
                parser.parseCloseParen();
            }
            Instruction body = parser.parseExpression(typeStore);
            parser.parseCloseParen();

            Instruction values_array[] = new Instruction[variables.size()];
            Binding variables_array[] = new Binding[values.size()];
            int i = 0;
            // removeFirst keeps source order, unlike the reversal in let*. For example, ((i 0)
            // (acc 1)) gives variables [i, acc] and values [0, 1].
            while(!values.isEmpty()) {
                values_array[i] = (Instruction) values.removeFirst();
                variables_array[i] = new Binding(variables.removeFirst());
                i++;
            }

            return new LoopInstruction(name, body, variables_array, values_array, tailCalls);
        }
        else if (form.equals("automaton") || form.equals("automaton-c") || form.equals("automaton-i") || form.equals("automaton-ic")) {
            // "automaton-i" and "automaton-ic" turn on tailCalls. "automaton-ic" also shares the
            // observer variable with "automaton-c".
            boolean tailCalls = form.equals("automaton-i") || form.equals("automaton-ic");
            // Syntax (automaton [@ Type] streams init ReturnType [observer] clauses…). The @
            // marker is detected as in process-stream, and its type must be an ICollectionType.
            ICollectionType streamsType = null;
            Instruction streamsInstruction = parser.parseExpression(typeStore);
            if (streamsInstruction instanceof IdentifierInstruction && ((IdentifierInstruction) streamsInstruction).getVariable().equals("@")) {
                streamsType = (ICollectionType) parser.parseTypeName(typeStore);
                streamsInstruction = parser.parseExpression(typeStore);
            }
            // After the streams come the initial state expression and the return type. The
            // observer name is read only for the -c and -ic keywords.
            Instruction initInstruction = parser.parseExpression(typeStore);
            Type returnType = parser.parseTypeName(typeStore);
            Object variableToObserveComponentUpdates = null;
            if (form.equals("automaton-c") || form.equals("automaton-ic")) {
                variableToObserveComponentUpdates = parser.parseName();
            }
            ArrayList matches = new ArrayList();

            Instruction defaultInstruction = null;
            Object inputVariableName = null;
            Object stateVariableName = null;
            // Clauses are (state n pattern nextState output), or a closing (else inputVar stateVar
            // default) that names the input and state variables for the default.
            while (parser.parseOpenParenOrEnd()) {
                String id = parser.parseIdentifier();
                if (id.equals("else") || id.equals("otherwise")) {
                    inputVariableName = parser.parseName();
                    stateVariableName = parser.parseName();
                    defaultInstruction = parser.parseExpression(typeStore);
                    parser.parseCloseParen();
                    parser.parseCloseParen();
                    break;
                }
                else if (id.equals("state")) {
                    // Each state clause starts with an integer state number, read with
                    // parseInteger, then the pattern, the next-state expression and the output
                    // expression.
                    int state = parser.parseInteger();
                    Instruction match = parser.parseExpression(typeStore);
                    Instruction outputState = parser.parseExpression(typeStore);
                    Instruction outputExpression = parser.parseExpression(typeStore);
                    parser.parseCloseParen();

                    // A literal pattern becomes a LiteralMatch for that state.
                    if (match instanceof LiteralInstruction) {
                        matches.add(new AutomatonInstruction.LiteralMatch(state, (LiteralInstruction) match, outputState, outputExpression));
                    }
                    else if (match instanceof FunctionCallInstruction) {
                        // In a constructor pattern each argument may be an identifier (bound), a
                        // literal (matched), or a stream of literals. For example, (Pair x 3)
                        // yields [binding x, literal 3].
                        FunctionCallInstruction fci = (FunctionCallInstruction) match;
                        AutomatonInstruction.BindingOrLiteral[] components = new AutomatonInstruction.BindingOrLiteral[fci.m_parameters.length];
                        for (int i = 0; i < components.length; i++) {
                            Instruction parameter = fci.m_parameters[i];
                            if (parameter instanceof IdentifierInstruction) {
                                components[i] = new AutomatonInstruction.BindingOrLiteral(((IdentifierInstruction) parameter).getVariable());
                            }
                            else if (parameter instanceof LiteralInstruction) {
                                components[i] = new AutomatonInstruction.BindingOrLiteral((LiteralInstruction) parameter);
                            }
                            else if (parameter instanceof StreamInstruction) {
                                StreamInstruction streamInstruction = (StreamInstruction) parameter;
                                // A stream argument must contain only literals. They are collected
                                // in order into one BindingOrLiteral, and any non-literal child
                                // fails the parse.
                                LiteralInstruction subComponents[] = new LiteralInstruction[streamInstruction.getChildInstructionCount()];
                                for (int k = 0; k < subComponents.length; k++) {
                                    Instruction child = streamInstruction.getChildInstruction(k);
                                    if (child instanceof LiteralInstruction) {
                                        subComponents[k] = (LiteralInstruction) child;
                                    }
                                    else {
                                        throw new ParserException("Illegal non-literal part of stream (" + child + ") in constructor match");
                                    }
                                }
                                components[i] = new AutomatonInstruction.BindingOrLiteral(subComponents);
                            }
                            else {
                                // Any argument besides an identifier, a literal or a stream of
                                // literals is rejected; this message carries no source position.
                                throw new ParserException("Illegal expression (" + parameter.getClass() + ") in constructor match");
                            }
                        }

                        matches.add(new AutomatonInstruction.DeconstructionMatch(state, fci.getFunction(), components, outputState, outputExpression));
                    }
                    else if (match instanceof IdentifierInstruction) {
                        // A bare identifier pattern is a wildcard: it matches any input in that
                        // state and binds it to the name.
                        matches.add(new AutomatonInstruction.LiteralWildcardMatch(state, ((IdentifierInstruction) match).getVariable(), outputState, outputExpression));
                    }
                    else {
                        throw new ParserException("Unexpected condition " + match);
                    } 
                } 
                else {
                    throw new ParserException("Unexpected token: " + id, parser.getCurrentURL(), parser.getLineNumber());
                }
            }

            // Matches keep source order. When no else clause was seen, the default, input and
            // state names are all null.
            AutomatonInstruction.Match matchesArray[] = new AutomatonInstruction.Match[matches.size()];
            matches.toArray(matchesArray);

            // The variant with a trailing streamsType is used only when an @ type was given.
            return streamsType == null ? new AutomatonInstruction(streamsInstruction, 
                    initInstruction, 
                    matchesArray, 
                    defaultInstruction, 
                    returnType, 
                    inputVariableName, 
                    stateVariableName, 
                    variableToObserveComponentUpdates, 
                    tailCalls)
            :
                new AutomatonInstruction(streamsInstruction, 
                        initInstruction, 
                        matchesArray, 
                        defaultInstruction, 
                        returnType, 
                        inputVariableName, 
                        stateVariableName, 
                        variableToObserveComponentUpdates, 
                        tailCalls,
                        streamsType);
        } else {
            // Numerical operators are looked up by their registered operator names
            for (int i = 0; i < PrimitiveNumericalType.getOperatorSize(); i++) {
                // Operator names are compared by index. The matching index i is passed to the
                // instruction, and isComparisonOperator(i) decides between a comparison and an
                // arithmetic instruction.
                String op = PrimitiveNumericalType.getOperator(i);
                if (op.equals(form)) {
                    // Every numerical operator is binary: exactly two operands are read before the
                    // closing paren.
                    Instruction left = parser.parseExpression(typeStore);
                    Instruction right = parser.parseExpression(typeStore);
                    parser.parseCloseParen();
                    return PrimitiveNumericalType.isComparisonOperator(i) ? (Instruction) new NumericalComparisonInstruction(left, right, i)
                    : (Instruction) new PrimitiveArithmeticInstruction(left, right, i);
                }
            }
        }
        // Reached only when the keyword matched no table row, no named branch and no numerical
        // operator.
        return null; 
    }

    /**
     * Binds this handler to each keyword it understands. A new named branch in parseForm also
     * needs its own registerForm call here, since only the table rows and numerical operators are
     * registered by loops.
     */
    public void registerForms(Parser parser) {
        parser.registerForm("let", this);
        parser.registerForm("let!", this);
        parser.registerForm("set!", this);
        parser.registerForm("get!", this);
        parser.registerForm("slot!", this);
        parser.registerForm("begin", this);
        parser.registerForm("stream", this);
        parser.registerForm("stream-s", this);
        parser.registerForm("stream-e", this);
        parser.registerForm("assert-type", this);
        parser.registerForm("primitive-cast", this);
        parser.registerForm("stream-element", this);
        parser.registerForm("stream-repeat", this);
        parser.registerForm("stream-repeat-stream", this);
        parser.registerForm("foreach", this);
        parser.registerForm("foreach-c", this);
        parser.registerForm("parallel-foreach", this);
        parser.registerForm("automaton", this);
        parser.registerForm("automaton-i", this);
        parser.registerForm("automaton-c", this);
        parser.registerForm("automaton-ic", this);
        parser.registerForm("construct", this);
        parser.registerForm("call-module-function", this);
        parser.registerForm("primitive-to-string", this);
        parser.registerForm("choose", this);
        parser.registerForm("match", this);
        parser.registerForm("match2", this);
        parser.registerForm("substream-after", this);
        parser.registerForm("substream-before", this);
        parser.registerForm("and", this);
        parser.registerForm("or", this);
        parser.registerForm("tuple", this);
        parser.registerForm("tuple-match", this);
        parser.registerForm("process-stream", this);
        parser.registerForm("process-stream-i", this);
        parser.registerForm("type-match", this);
        parser.registerForm("let*", this);
        parser.registerForm("substream", this);
        parser.registerForm("substream-1", this);
        parser.registerForm("build-multi-stream", this);
        parser.registerForm("build-lazy-stream", this);
        parser.registerForm("lazy-stream-element", this);
        parser.registerForm("loop", this);
        parser.registerForm("loop!", this);
        parser.registerForm("lambda", this);
        parser.registerForm("lambda!", this);
        parser.registerForm("apply", this);
        parser.registerForm("apply!", this);
        parser.registerForm("test-stream", this);
        parser.registerForm("localize-message", this);
        parser.registerForm("char-stream-to-java-string", this);
        parser.registerForm("big-integer", this);
        parser.registerForm("big-decimal", this);
        parser.registerForm("static-method-invoke", this);
        parser.registerForm("java-method-invoke", this);
        parser.registerForm("new-java-object", this);
        parser.registerForm("java-null", this);
        parser.registerForm("java-downcast", this);
        parser.registerForm("read-java-field", this);
        parser.registerForm("read-java-constant", this);
        parser.registerForm("lookup-java-array", this);
        parser.registerForm("sort", this);
        parser.registerForm("try", this);
        parser.registerForm("tag", this);
        parser.registerForm("untag", this);
        parser.registerForm("union-inject", this);
        
        // Uses the same index range as the operator search at the end of parseForm, so every
        // operator parseForm can build is registered here.
        for (int i = 0; i < PrimitiveNumericalType.getOperatorSize(); i++) {
            String op = PrimitiveNumericalType.getOperator(i);
            parser.registerForm(op, this);
        }

        // Registers each s_basicForms keyword, so a new table row needs no separate registration
        // call.
        for (int i = 0; i < s_basicForms.length; i++) {
            parser.registerForm(s_basicForms[i].m_name, this);
        }
    }

}
