/*
 * Turns named Xylem forms into Instruction objects for the parser. registerForms registers every
 * name in the s_basicForms table, plus a list of extra names, against this handler; parseForm then
 * receives a form name and reads that form's operands from the parser. Names found in s_basicForms
 * are built generically: the table's count says how many expressions to parse, and reflection
 * picks the public constructor taking that many Instruction arguments. All other names are matched
 * in a chain of string comparisons, each reading its own mix of expressions, integers, names, type
 * names and literals. The static getters expose the table by index so other code can list form
 * names and classes.
 */
package com.ibm.xtq.xslt.xylem.parser;

import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.instructions.AbsoluteCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ArithmeticInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CacheCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CeilingInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CoerceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ComparisonInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ContainsInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CountInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CurrentNodeListCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CurrentNodeListFilterInstruction;
import com.ibm.xtq.xslt.xylem.instructions.DerivedFromXTypeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.Document2Instruction;
import com.ibm.xtq.xslt.xylem.instructions.DocumentInstruction;
import com.ibm.xtq.xslt.xylem.instructions.DupFilterCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.EmptyCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.EqualityInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ExpandedTypeIDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.FloorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ForwardPositionCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GenerateIDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetAxisCursorForStepInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetAxisCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetDocNumberInsruction;
import com.ibm.xtq.xslt.xylem.instructions.GetDocumentRootInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetDocumentURIInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetLastInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetNodeNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetNodeTypeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetNodeValueCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaAnyAtomicTypeMatchesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaAttributeDeclarationMatchesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaElementDeclarationMatchesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaSimpleTypeMatchesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaTypeLocalNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaTypeMatchesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaTypeNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaTypeNamespaceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaUntypedTypeMatchesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaXTypeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetStringValueInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetTypedAxisCursorForStepInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetTypedAxisCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.IsEmptyInstruction;
import com.ibm.xtq.xslt.xylem.instructions.IsNilledInstruction;
import com.ibm.xtq.xslt.xylem.instructions.LocalNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.MessageInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NamespaceURIInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NegationInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NodeSetInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NodeStreamCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NormalizeSpaceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NthCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.PositionInstruction;
import com.ibm.xtq.xslt.xylem.instructions.QNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.QNameLocalNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.QNameNamespaceURIInstruction;
import com.ibm.xtq.xslt.xylem.instructions.QNameTriplesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.RandomPrefixInstruction;
import com.ibm.xtq.xslt.xylem.instructions.RelativeDocOrderInstruction;
import com.ibm.xtq.xslt.xylem.instructions.SameDocumentInstruction;
import com.ibm.xtq.xslt.xylem.instructions.SchemaDataTypeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.SingleNodeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.StartsWithInstruction;
import com.ibm.xtq.xslt.xylem.instructions.StepCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.TerminateInstruction;
import com.ibm.xtq.xslt.xylem.instructions.TranslateStreamInstruction;
import com.ibm.xtq.xslt.xylem.instructions.UnionCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.XDMManagerFactoryInstruction;
import com.ibm.xtq.xslt.xylem.instructions.XPathDataTypeLiteralInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nametable.GetNamespaceURIIDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nametable.IDToLocalNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nametable.IDToNamespaceURIInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nametable.NamespacePrefixToIDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nametable.NamespaceURIToIDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nodeconstructors.CreateAttributeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nodeconstructors.CreateCommentInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nodeconstructors.CreateDocumentFragmentInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nodeconstructors.CreateElementInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nodeconstructors.CreateProcessingInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nodeconstructors.CreateTextInstruction;
import com.ibm.xtq.xslt.xylem.xpath20.typesystem.XType;
import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Type;
import com.ibm.xylem.parser.IFormHandler;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserException;

import java.io.StringReader;
import java.lang.reflect.Constructor;

/** This class handles a number of Xylem forms and builds the Instructions associated with them.
  * It is quite simple; it just parses out a bunch of Instructions and passes them to various
  * Instruction classes' constructors. 
  */
public class FormHandler implements IFormHandler {
    /**
     * Static and shared by all handlers; parseForm logs each form name at debug level and logs a
     * warning when an xpath-data-type text cannot be parsed.
     */
    final static Logger s_logger  = Logger.getInstance (FormHandler.class);
    
    /**
     * Forms whose operands are a fixed number of expressions and nothing else. Each entry's index
     * is its form number for getFormName and getFormClass, so reordering or inserting entries
     * changes those numbers. The count must match a public constructor taking exactly that many
     * Instruction parameters, e.g. "contains" with 2 needs ContainsInstruction(Instruction,
     * Instruction), and zero-count entries need a public no-argument constructor; a mismatch shows
     * up only when the form is parsed, as a StaticError. parseForm scans this table first, so a
     * name listed here would shadow a special-case branch of the same name.
     */
    private static BasicForm[] s_basicForms = {
        new BasicForm ("qname", 3, QNameInstruction.class),
        new BasicForm ("step-cursor", 2, StepCursorInstruction.class),
        new BasicForm ("absolute-cursor", 2, AbsoluteCursorInstruction.class),
        new BasicForm ("current-node-list-cursor", 3, CurrentNodeListCursorInstruction.class),
        
        new BasicForm ("get-node-name", 1, GetNodeNameInstruction.class),
        
        new BasicForm ("get-schema-type-name", 1, GetSchemaTypeNameInstruction.class),
        new BasicForm ("get-schema-type-namespace", 1, GetSchemaTypeNamespaceInstruction.class),
        new BasicForm ("get-schema-type-local-name", 1, GetSchemaTypeLocalNameInstruction.class),
        new BasicForm ("get-schema-type-match", 3, GetSchemaTypeMatchesInstruction.class),
        new BasicForm ("get-schema-xpath-data-type", 1, GetSchemaXTypeInstruction.class),
        
        new BasicForm ("get-schema-type-match-any-atomic", 1, GetSchemaAnyAtomicTypeMatchesInstruction.class),
        new BasicForm ("get-schema-type-match-untyped", 1, GetSchemaUntypedTypeMatchesInstruction.class),
        new BasicForm ("get-schema-type-match-simple", 1, GetSchemaSimpleTypeMatchesInstruction.class),
        new BasicForm ("get-schema-attribute-declaration-match", 2, GetSchemaAttributeDeclarationMatchesInstruction.class),
        new BasicForm ("get-schema-element-declaration-match", 2, GetSchemaElementDeclarationMatchesInstruction.class),
        
        new BasicForm ("schema-xpath-data-type", 2, SchemaDataTypeInstruction.class),
        
        new BasicForm ("is-derived-from-type", 3, DerivedFromXTypeInstruction.class),
        
        new BasicForm ("get-string-value", 1, GetStringValueInstruction.class),
        new BasicForm ("get-node-type", 1, GetNodeTypeInstruction.class),
        new BasicForm ("normalize-space", 1, NormalizeSpaceInstruction.class),
        new BasicForm ("expanded-type-id", 1, ExpandedTypeIDInstruction.class),
        new BasicForm ("document", 1, DocumentInstruction.class),
        new BasicForm ("document2", 2, Document2Instruction.class),
        new BasicForm ("count", 1, CountInstruction.class),
        new BasicForm ("get-last", 1, GetLastInstruction.class),
        new BasicForm ("forward-position-cursor", 1, ForwardPositionCursorInstruction.class),
        new BasicForm ("contains", 2, ContainsInstruction.class),
        new BasicForm ("position", 1, PositionInstruction.class),
        new BasicForm ("single-node", 1, SingleNodeInstruction.class),
        new BasicForm ("create-element!", 3, CreateElementInstruction.class),

        new BasicForm ("create-document-fragment!", 2, CreateDocumentFragmentInstruction.class),
        new BasicForm ("create-text!", 2, CreateTextInstruction.class),
        new BasicForm ("create-comment!", 2, CreateCommentInstruction.class),
        new BasicForm ("create-processing-instruction!", 3, CreateProcessingInstruction.class),
        new BasicForm ("create-attribute!", 3, CreateAttributeInstruction.class),
        new BasicForm ("random-prefix", 0, RandomPrefixInstruction.class),

        new BasicForm ("get-document-uri", 1, GetDocumentURIInstruction.class),
        new BasicForm ("nodeset", 1, NodeSetInstruction.class),
        new BasicForm ("get-document-root", 1, GetDocumentRootInstruction.class),
        new BasicForm ("get-document-number", 1, GetDocNumberInsruction.class),
        new BasicForm ("namespace-uri", 1, NamespaceURIInstruction.class),
        new BasicForm ("local-name", 1, LocalNameInstruction.class),
        new BasicForm ("qname-namespace-uri", 1, QNameNamespaceURIInstruction.class),
        new BasicForm ("qname-local-name", 1, QNameLocalNameInstruction.class),
        new BasicForm ("generate-id", 1, GenerateIDInstruction.class),
        new BasicForm ("starts-with", 2, StartsWithInstruction.class),
        new BasicForm ("union-cursor", 2, UnionCursorInstruction.class),
        new BasicForm ("nth-cursor", 2, NthCursorInstruction.class),
        new BasicForm ("translate-stream", 3, TranslateStreamInstruction.class),
        new BasicForm ("floor", 1, FloorInstruction.class),
        new BasicForm ("ceiling", 1, CeilingInstruction.class),
        new BasicForm ("negation", 1, NegationInstruction.class),
        new BasicForm ("relative-doc-order", 2, RelativeDocOrderInstruction.class),
        new BasicForm ("same-document?", 2, SameDocumentInstruction.class),
        new BasicForm ("empty-cursor", 0, EmptyCursorInstruction.class),
        new BasicForm ("node-stream-cursor", 1, NodeStreamCursorInstruction.class),
        new BasicForm ("dup-filter-cursor", 1, DupFilterCursorInstruction.class),
        new BasicForm ("namespace-uri-to-id", 1, NamespaceURIToIDInstruction.class),
        new BasicForm ("id-to-namespace-uri", 1, IDToNamespaceURIInstruction.class),
        new BasicForm ("namespace-prefix-to-id", 1, NamespacePrefixToIDInstruction.class),
        new BasicForm ("id-to-local-name", 1, IDToLocalNameInstruction.class),
        new BasicForm ("get-namespace-uri-id", 1, GetNamespaceURIIDInstruction.class),
        new BasicForm ("nilled", 1, IsNilledInstruction.class),
        new BasicForm ("is-empty", 1, IsEmptyInstruction.class)
    };
    
    /**
     * Returns the name of the entry at formNumber in table order, or null when formNumber is
     * negative or not below getSize().
     */
    public static String getFormName (int formNumber) {
        if ((formNumber < 0) ||  (formNumber >= getSize())) {
            return null;
        }
        return s_basicForms [formNumber].getFormName ();
    }
    
    /**
     * Same bounds rule as getFormName: an index outside 0 to getSize()-1 gives null instead of an
     * ArrayIndexOutOfBoundsException.
     */
    public static Class getFormClass (int formNumber) {
        if ((formNumber < 0) ||  (formNumber >= getSize())) {
            return null;
        }
        return s_basicForms [formNumber].getFormClass ();
    }
    
    /**
     * Counts only table entries; names handled by the special-case branches of parseForm, such as
     * coerce or unwrap, are not included.
     */
    public static int getSize () {
        return s_basicForms.length;
    }
    
    /**
     * Returns the Instruction for form name, reading its operands from parser and resolving types
     * and expressions through store. Table forms are tried first by a linear scan, then the
     * special names. Each branch reads its operands in a fixed order, which is the syntax the form
     * must be written in, and all but xpath-data-type and coerce finish with parseCloseParen.
     */
    public Instruction parseForm (String name, Parser parser, ITypeStore store) throws ParserException {
        s_logger.debug ("processing " + name);

        // First check if it's one of the basic forms...
        for (int i = 0; i < s_basicForms.length; ++i) {
            // The first entry with an equal name wins; the comparison is case-sensitive.
            final BasicForm form = s_basicForms[i];
            if (form.m_name.equals (name)) {
                // First build the array of parameter Classes for the appropriate constructor
                final Class[] paramClasses = new Class [form.m_parameters];
                final Instruction[] inits = new Instruction[paramClasses.length];
                // Operands are parsed left to right and handed to the constructor in that same
                // order, so the constructor's parameter order defines the form's argument order.
                // For a zero-count form such as random-prefix both arrays are empty and this loop
                // does nothing.
                for (int j = 0; j < paramClasses.length; ++j) {
                    paramClasses[j] = Instruction.class;
                    // build the Instruction...
                    inits[j] = parser.parseExpression (store);
                }
                // The closing parenthesis is expected right after the last counted expression.
                parser.parseCloseParen ();
                // Now build the instruction
                try {
                    Class klass = form.m_class;
                    // getConstructor finds only public constructors whose parameter types are
                    // exactly Instruction repeated m_parameters times; a constructor declared with
                    // a subtype or supertype of Instruction would not match.
                    Constructor constructor = klass.getConstructor (paramClasses);
                    // newInstance uses the inits array as the argument list; an exception thrown
                    // inside the constructor arrives wrapped and is caught below just like a
                    // lookup failure.
                    Instruction instruction = (Instruction)constructor.newInstance (inits);
                    return instruction;
                }
                catch (Exception e) {
                    // Dumps each parsed argument to standard error before rethrowing, to show what
                    // the constructor was handed.
                    System.err.println ("Invoking constructor w/ params:");
                    for (int j = 0; j < inits.length; ++j) {
                        System.err.println (j + ": " + inits[j]);
                    }
                    // Any reflection failure, whether a missing constructor or an exception inside
                    // the constructor, becomes an ERR_SYSTEM StaticError with the original
                    // exception as its cause.
                    throw new StaticError ("ERR_SYSTEM", "Failed to invoke " + inits.length + "-argument constructor in " + form.m_class + "\n params=" + inits, e);
                }
            }
        }
        
        // XPathDataType form takes its raw text up to the closing paren (comments stripped) as its parameter.
        if (name.equals ("xpath-data-type")) {
            // Text is read one character at a time through readStripComments up to the first ')',
            // which ends the loop and is not appended; this read takes the place of
            // parseCloseParen, so the type text cannot itself contain a ')'.
            StringBuffer buffer = new StringBuffer ();
            char ch;
            while ((ch = parser.readStripComments ()) != ')') buffer.append (ch);
            // trim removes whitespace around the text, including any before the closing
            // parenthesis.
            String text = buffer.toString ().trim ();
            // One pair of surrounding double quotes is removed when present, e.g. "xs:string" with
            // quotes becomes xs:string; a lone quote character of length 1 is left as it is
            // because of the length check.
            if ((text.length () >= 2) && (text.charAt (0) == '"') && (text.endsWith ("\""))) {
                text = text.substring (1, text.length () - 1);
            }
            try {
                // Parses the text with the xpath20 package's Parser, starting at its Type rule.
                XType type = new com.ibm.xtq.xslt.xylem.xpath20.parser.Parser (new StringReader (text)).Type ();
                return new XPathDataTypeLiteralInstruction (type);
            }
            catch (Exception ex) {
                // A text that does not parse is not fatal: the warning is logged and a literal
                // holding a null XType is returned, so parsing of the surrounding program
                // continues.
                s_logger.warn ("Unable to parse XML type expression: " + text, ex);
                return new XPathDataTypeLiteralInstruction (null);
            }
        }
        
        else if (name.equals ("coerce")) {
            // Syntax is a type name, then the expression to coerce; the type is resolved through
            // store before the expression is read.
            Type type = parser.parseTypeName (store);
            Instruction instruction = parser.parseExpression (store);
            // parseRemainingExpressions is called where other branches call parseCloseParen;
            // nothing it produces is used, so only the first expression reaches CoerceInstruction.
            parser.parseRemainingExpressions (store);
            return new CoerceInstruction (instruction, type);
        }
        
        else if (name.equals ("get-axis-cursor")) {
            // The operand is read as an identifier but must be decimal digits: Integer.parseInt
            // turns "3" into 3 and throws NumberFormatException for anything else.
            String name1 = parser.parseIdentifier ();
            Instruction expr = parser.parseExpression (store);
            parser.parseCloseParen ();
            // The number from the identifier is the first constructor argument, the expression the
            // second.
            return new GetAxisCursorInstruction (Integer.parseInt (name1), expr);
        }
        
        else if (name.equals ("comparison")) {
            // Same numeric-identifier rule as get-axis-cursor: the first operand is a code written
            // as digits, followed by the two expressions to compare.
            String name1 = parser.parseIdentifier ();
            Instruction expr1 = parser.parseExpression (store);
            Instruction expr2 = parser.parseExpression (store);
            parser.parseCloseParen ();
            return new ComparisonInstruction (Integer.parseInt (name1), expr1, expr2);
        }
        
        else if (name.equals ("arithmetic")) {
            // Here the operator is read as a symbol, not a number, and mapped below to the integer
            // code ArithmeticInstruction takes.
            String operator = parser.parseIdentifier ();
            Instruction expr1 = parser.parseExpression (store);
            Instruction expr2 = parser.parseExpression (store);
            parser.parseCloseParen ();
            
            // operator codes understood by ArithmeticInstruction
            int op;
            // Only these five symbols are accepted, e.g. "*" maps to 30 and "%" to 33, while any
            // other symbol such as "^" throws ParserException with the parser's current URL, line
            // and offset. Both operand expressions and the closing parenthesis have already been
            // read when that happens.
            if      (operator.equals ("+")) op = 4;
            else if (operator.equals ("-")) op = 5;
            else if (operator.equals ("*")) op = 30;
            else if (operator.equals ("/")) op = 31;
            else if (operator.equals ("%")) op = 33;
            else throw new ParserException ("Invalid operator: " + operator, parser.getCurrentURL (), parser.getLineNumber (), parser.getOffsetInLine ());
            
            return new ArithmeticInstruction (op, expr1, expr2);
        }
        
        else if (name.equals ("equal?") || name.equals ("unequal?")) {
            Instruction instruction1 = parser.parseExpression (store);
            Instruction instruction2 = parser.parseExpression (store);
            parser.parseCloseParen ();
            // Both names share one instruction class; the boolean is true only for unequal? and
            // false for equal?.
            return new EqualityInstruction (instruction1, instruction2, name.equals ("unequal?"));
        }
        
        else if (name.equals ("message")) {
            // Source order is label then data, but MessageInstruction takes data first, so the two
            // are swapped in the constructor call.
            Instruction label = parser.parseExpression (store);
            Instruction data = parser.parseExpression (store);
            parser.parseCloseParen ();
            return new MessageInstruction (data, label);
        }
        
        else if (name.equals ("terminate")) {
            Instruction label = parser.parseExpression (store);
            Instruction data = parser.parseExpression (store);
            // Same label-then-data order as message, followed by an error type name resolved
            // through store; TerminateInstruction also takes data before label.
            Type errorType = parser.parseTypeName (store);
            parser.parseCloseParen ();
            return new TerminateInstruction (data, label, errorType);
        }
        
        else if (name.equals ("QNameTriples")) {
            // Three expressions passed through in source order; the form name is mixed case and
            // must match exactly.
            Instruction expr1 = parser.parseExpression (store);
            Instruction expr2 = parser.parseExpression (store);
            Instruction expr3 = parser.parseExpression (store);
            parser.parseCloseParen ();
            return new QNameTriplesInstruction (expr1, expr2, expr3);
        }
        
        else if (name.equals ("current-node-list-filter")) {
            // Four names come first, read with parseName and kept as plain Objects, then one
            // expression; the constructor takes the expression first and the names in their source
            // order.
            Object name1 = parser.parseName ();
            Object name2 = parser.parseName ();
            Object name3 = parser.parseName ();
            Object name4 = parser.parseName ();
            Instruction expr = parser.parseExpression (store);
            parser.parseCloseParen ();
            return new CurrentNodeListFilterInstruction (expr, name1, name2, name3, name4);
        }
        
        else if (name.equals ("get-node-value-cursor")) {
            Instruction expr1 = parser.parseExpression (store);
            // Operands alternate kinds: expression, integer literal, expression, boolean literal,
            // passed to the constructor in that order.
            int int2 = parser.parseInteger ();
            Instruction expr3 = parser.parseExpression (store);
            boolean bool4 = parser.parseBooleanLiteral ();
            parser.parseCloseParen ();
            return new GetNodeValueCursorInstruction (expr1, int2, expr3, bool4);
        }
        
        else if (name.equals ("get-typed-axis-cursor")) {
            // Two integer literals, axis then last item type, precede the expression.
            int axis = parser.parseInteger ();
            int lastItemType = parser.parseInteger ();
            Instruction expr = parser.parseExpression (store);
            parser.parseCloseParen ();
            return new GetTypedAxisCursorInstruction (axis, lastItemType, expr);
        }
        
        
        // Generate instruction "($get-typed-axis-cursor-for-step numaxis type iterator)"
        else if (name.equals ("get-typed-axis-cursor-for-step")) {
            // Axis and item type are integer literals read by parseInteger, unlike
            // get-axis-cursor, which reads its number as an identifier and converts it.
            int axis = parser.parseInteger ();
            int lastItemType = parser.parseInteger ();
            Instruction expr = parser.parseExpression (store);
            parser.parseCloseParen ();
            return new GetTypedAxisCursorForStepInstruction (axis, lastItemType, expr);
        }
        
        
        // Generate instruction "($get-axis-cursor-for-step number iterator)"
        else if (name.equals ("get-axis-cursor-for-step")) {
            // One integer literal then the expression; the integer is the first constructor
            // argument.
            int node = parser.parseInteger ();
            Instruction expr = parser.parseExpression (store);
            parser.parseCloseParen ();
            return new GetAxisCursorForStepInstruction (node, expr);
        }
        
        
        // Generate instruction "($unwrap argument (name name) inner-expression)"
        else if (name.equals ("unwrap")) {
            // Syntax has a nested group: an expression, an opening parenthesis, two names, that
            // group's closing parenthesis, then the inner expression and the form's own closing
            // parenthesis; the inner parseCloseParen must come before arg4 is read.
            Instruction arg1 = parser.parseExpression (store);
            parser.parseOpenParen ();
            Object arg2 = parser.parseName ();
            Object arg3 = parser.parseName ();
            parser.parseCloseParen ();
            Instruction arg4 = parser.parseExpression (store);
            parser.parseCloseParen ();
            Object instruction = null;
            try {
                // UnwrapInstruction is looked up by name at run time and built through
                // getDeclaredConstructor with parameter types Instruction, Object, Object,
                // Instruction matching arg1 to arg4; any lookup or construction failure prints the
                // stack trace and becomes a RuntimeException rather than a ParserException or
                // StaticError.
                instruction = Class.forName ("com.ibm.xylem.xsltc.input.sax.instructions.UnwrapInstruction").getDeclaredConstructor (
        			new Class[] {Class.forName("com.ibm.xylem.Instruction"), Class.forName("java.lang.Object"), Class.forName("java.lang.Object"), Class.forName("com.ibm.xylem.Instruction")}
        		).newInstance (new Object[] {arg1, arg2, arg3, arg4});
            } catch (Exception e) {
            	e.printStackTrace();
            	throw new RuntimeException("Failed to construct unwrap instruction: " + e, e);
            }
            // The cast assumes the built object is an Instruction; otherwise a ClassCastException
            // escapes here.
            return (Instruction) instruction;
        }

        else if (name.equals("create-element-preserve!")) {
			// Reads the same three expressions as the table form create-element!, then turns on
			// preservation of type annotations, which the table form leaves at the constructor's
			// default.
			Instruction expr1 = parser.parseExpression(store);
			Instruction expr2 = parser.parseExpression(store);
			Instruction expr3 = parser.parseExpression(store);
			parser.parseCloseParen();
			CreateElementInstruction inst = new CreateElementInstruction(expr1, expr2, expr3);
			inst.setPreserveTypeAnnotations(true);
			return inst;
        }

        else if (name.equals("create-document-fragment-preserve!")) {
			// Counterpart of create-document-fragment! with two expressions, differing only in the
			// setPreserveTypeAnnotations(true) call made before returning.
			Instruction expr1 = parser.parseExpression(store);
			Instruction expr2 = parser.parseExpression(store);
			parser.parseCloseParen();
			CreateDocumentFragmentInstruction inst = new CreateDocumentFragmentInstruction(expr1, expr2);
			inst.setPreserveTypeAnnotations(true);
			return inst;
        }
        
        else if (name.equals("cache-cursor")) {
			Instruction expr = parser.parseExpression(store);
			// Two boolean literals follow the cursor expression, in the order the constructor
			// takes them: partial-results flag first, repeat-reads flag second.
			boolean noCopyPartialResultsAllowed = parser.parseBooleanLiteral();
			boolean noCopyRepeatReadsAllowed = parser.parseBooleanLiteral();
			parser.parseCloseParen();
			CacheCursorInstruction inst = new CacheCursorInstruction(expr, noCopyPartialResultsAllowed, noCopyRepeatReadsAllowed);
			return inst;
        }

        else if (name.equals("get-xdm-manager-factory")) {
            // Takes no operands, so only the closing parenthesis is read.
            parser.parseCloseParen();
            return new XDMManagerFactoryInstruction();
        }
        
        // Reached for any name matched by neither the table nor the branches above; no operands
        // are read in that case.
        return null;
    }

    /** Register the various parse forms with parser
      */
    public void registerForms (Parser xylemParser) {
        // Registers every table name with this handler in table order, so adding an entry to
        // s_basicForms is enough for its name to be registered.
        for (int i = 0; i < s_basicForms.length; i++) {
            xylemParser.registerForm (s_basicForms[i].m_name, this);
        }
        // Names handled by the special-case branches of parseForm are registered by hand; a new
        // branch there needs its name added to this list too.
        xylemParser.registerForm ("xpath-data-type", this);
        xylemParser.registerForm ("coerce", this);
        xylemParser.registerForm ("get-axis-cursor", this);
        xylemParser.registerForm ("comparison", this);
        xylemParser.registerForm ("get-typed-axis-cursor", this);    // Generate instruction "($get-typed-axis-cursor numaxis type iterator)"
        xylemParser.registerForm ("get-typed-axis-cursor-for-step", this);    // Generate instruction "($get-typed-axis-cursor-for-step numaxis type iterator)"
        xylemParser.registerForm ("get-axis-cursor-for-step", this);    // Generate instruction "($get-axis-cursor-for-step number iterator)"
        xylemParser.registerForm ("get-namespace-axis-cursor", this);
        xylemParser.registerForm ("current-node-list-filter", this);
        xylemParser.registerForm ("get-node-value-cursor", this);
        xylemParser.registerForm ("sql", this);
        xylemParser.registerForm ("message", this);
        xylemParser.registerForm ("equal?", this);
        xylemParser.registerForm ("unequal?", this);
        xylemParser.registerForm ("arithmetic", this);
        xylemParser.registerForm ("terminate", this);
        xylemParser.registerForm ("QNameTriples", this);    
        xylemParser.registerForm ("unwrap", this);

        xylemParser.registerForm("create-element-preserve!", this);
        xylemParser.registerForm("create-document-fragment-preserve!", this);
        xylemParser.registerForm("cache-cursor", this);
        xylemParser.registerForm("get-xdm-manager-factory", this);
    }
        
    /** Represents a form that just takes n expressions and no more. The class and parameter count determine a constructor for the Instruction subclass.
      */
    public static class BasicForm {
        /**
         * Form name as compared in parseForm, case-sensitive, including any trailing ! or ?.
         */
        private String m_name;
        /**
         * Number of Instruction operands to parse and the parameter count of the constructor to
         * look up; package-private and read directly by parseForm.
         */
        int m_parameters;
        /**
         * Instruction subclass instantiated reflectively when the form is parsed.
         */
        private Class m_class;
    
        /**
         * Package-private, so entries can be created only within this package, as in the
         * s_basicForms table.
         */
        BasicForm (String name, int parameters, Class klass) {
            m_name = name;
            m_parameters = parameters;
            m_class = klass;
        }
        
        public String getFormName () {
            return m_name;
        }
        
        public Class getFormClass () {
            return m_class;
        }
    }
}
