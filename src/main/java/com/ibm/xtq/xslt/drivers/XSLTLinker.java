/*
 * Links a translated stylesheet module with the XSLT runtime library into one Program, then
 * optimizes it and either interprets it or turns it into a translet class. The compile entry
 * points build or load modules and call compileProgram. compileProgram wraps the modules in a
 * Program, has analyzeAndOptimizeProgram flatten, export, prune and optimize it, and then hands
 * off to compileProgram2. compileProgram2 switches on the code-generation target language: one
 * branch saves the compiled program, one writes Java source and runs javac, and one emits BCEL
 * bytecode. Each generated translet reads its name, URI, type and namespace tables by evaluating
 * the stylesheet's xdm-* functions, and calls the stylesheet's setupOutput, whitespaceRules and
 * related functions from its constructor. The common base class is generated first because each
 * specific translet class extends it.
 */
package com.ibm.xtq.xslt.drivers;

import com.ibm.xtq.ast.parsers.xslt.SourceLoader;
import com.ibm.xtq.bcel.classfile.JavaClass;
import com.ibm.xtq.bcel.generic.ATHROW;
import com.ibm.xtq.bcel.generic.ArrayType;
import com.ibm.xtq.bcel.generic.BasicType;
import com.ibm.xtq.bcel.generic.BranchInstruction;
import com.ibm.xtq.bcel.generic.ClassGen;
import com.ibm.xtq.bcel.generic.ClassGenException;
import com.ibm.xtq.bcel.generic.FieldGen;
import com.ibm.xtq.bcel.generic.InstructionFactory;
import com.ibm.xtq.bcel.generic.InstructionHandle;
import com.ibm.xtq.bcel.generic.InstructionList;
import com.ibm.xtq.bcel.generic.MethodGen;
import com.ibm.xtq.bcel.generic.ObjectType;
import com.ibm.xtq.bcel.generic.POP;
import com.ibm.xtq.bcel.generic.PUSH;
import com.ibm.xtq.bcel.generic.Type;
import com.ibm.xtq.bcel.util.BCELifier;
import com.ibm.xtq.common.utils.ErrorHandler;
import com.ibm.xtq.common.utils.WrappedRuntimeException;
import com.ibm.xtq.scontext.MergedCharacterMapsManager;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.jaxp.TransformerImpl;
import com.ibm.xtq.xslt.jaxp.compiler.TransformerFactoryImpl;
import com.ibm.xtq.xslt.res.ErrorMsg;
import com.ibm.xtq.xslt.runtime.Counter;
import com.ibm.xtq.xslt.runtime.OutputProperties;
import com.ibm.xtq.xslt.runtime.RecyclableTranslet;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.runtime.TransletException;
import com.ibm.xtq.xslt.translator.SerializationHelper;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.translator.TranslatorUtilities;
import com.ibm.xtq.xslt.translator.WhitespaceHelper;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.optimizers.CurrentNodeListFilterOptimizer;
import com.ibm.xtq.xslt.xylem.optimizers.XSLTPartialEvaluationOptimizer;
import com.ibm.xtq.xslt.xylem.parser.FormHandler;
import com.ibm.xtq.xslt.xylem.parser.TypeHandler;
import com.ibm.xtq.xslt.xylem.types.NodeCounterType;
import com.ibm.xtq.xslt.xylem.xpath20.analysis.Analyzer;
import com.ibm.xtq.xslt.xylem.xpath20.typesystem.XTypeStore;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionSignature;
import com.ibm.xylem.Functor;
import com.ibm.xylem.FunctorApplicationDirective;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IdentifierConsolidator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Module;
import com.ibm.xylem.ModuleImportDirective;
import com.ibm.xylem.ModuleLinker;
import com.ibm.xylem.ModuleSignature;
import com.ibm.xylem.ModuleSignatureStore;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.Program;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.annot.ConversionEngine;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.JavaC;
import com.ibm.xylem.codegen.MemoryEfficientBuffer;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassCollector;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.Resource;
import com.ibm.xylem.commandline.SearchPathSourceResolver;
import com.ibm.xylem.drivers.IXylemDriver;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.optimizers.DeadParameterEliminatorOptimizer;
import com.ibm.xylem.optimizers.OptimizerUtilities;
import com.ibm.xylem.optimizers.RepeatedExpressionOptimizer;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserException;
import com.ibm.xylem.parser.ParserSource;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.StreamType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.InputSource;

/**
 * Holds no instance state: every method is static, so an instance only serves as the IXylemDriver.
 * The only mutable static field is s_typeStore, which gates the XSLT 2.0 type specialization.
 */
public class XSLTLinker implements IXylemDriver {
   /**
    * When this logger has debug enabled, analyzeAndOptimizeProgram also writes intermediate Xylem
    * dumps into the current directory.
    */
   static final Logger s_logger = Logger.getInstance(XSLTLinker.class);

   /**
    * Used as the generated base class of the linked Program, as the superclass passed to the BCEL
    * helper, and as the cast type in the proxy constructors written by generateSpecificTranslet.
    */
   public static final String TRANSLET_BASE_CLASS
      = com.ibm.xtq.xslt.runtime.RecyclableTranslet.class.getName();

   /**
    * Nothing in this class assigns this field. While it is null, do20TypeSpecialization returns at
    * once, so the 2.0 path runs no input type specialization.
    */
   private static XTypeStore s_typeStore = null;

   /**
    * Field and return types for the xdm name, URI and namespace tables that the BCEL-generated
    * constructor and <clinit> read and write.
    */
   static final ArrayType s_stringArrayType = new ArrayType(BasicType.STRING, 1);
   /**
    * Field and return type for the xdm type-code table, kept apart from the string tables because
    * it holds ints.
    */
   static final ArrayType s_intArrayType    = new ArrayType(BasicType.INT,    1);

   public static final String NAMED_TEMPLATE_PREFIX     = "$template-xsltc$";
   public static final String ANONYMOUS_TEMPLATE_PREFIX = "$xsltc-anonymous-template$";
   public static final String APPLY_TEMPLATES_PREFIX    = "$applyTemplates";
   public static final String MATCH_TEMPLATE_PREFIX     = "$match-template-xsltc$";

   /**
    * Builds an interpreting Transformer and runs it over the document at url, writing the result
    * to out. It returns the name of the stylesheet module, which is the last module in the program
    * that is not xslt1. The program must hold at least one such module, or stylesheetModule stays
    * null and getName throws.
    */
   public static String interpretProgram(Program program, final IDebuggerInterceptor di,
            final XSLTLinkerSettings linkSettings, URL url, OutputStream out) throws Exception {
      final Transformer transformer = makeInterpreterTransformer
                     (program, di, linkSettings, url, out);

      final StreamSource source =
         new StreamSource(url.openStream(), url.toExternalForm());

      final StreamResult result = new StreamResult(out);

      // The logging on each side of transform marks the interpreted run; errors from transform
      // propagate to the caller unchanged.
      s_logger.info("Transforming through interpreter");
      transformer.transform(source, result);
      s_logger.info("Finished interpreted transformation");
      // The same module search as in makeInterpreterTransformer is repeated here to pick the name
      // that is returned.
      final Module xslt1Module = program.getModule("xslt1");
      Module stylesheetModule = null;
      // If several non-xslt1 modules exist, each one overwrites the previous pick, so the last one
      // in iteration order wins.
      for (Module m : (Collection<Module>) program.getModules()) {
         if (m.equals(xslt1Module)) {
            continue;
         }
         stylesheetModule = m;
      }
      return stylesheetModule.getName();
   }

   /**
    * Builds a Transformer that runs the program without generating code. It evaluates the
    * stylesheet's xdm-names, xdm-uris, xdm-types and xdm-namespaces functions to get plain arrays,
    * then wraps an anonymous RecyclableTranslet around them. That translet's constructor evaluates
    * the setup functions, and its transform evaluates main directly, writing characters to the
    * handler's writer. The result is a TransformerImpl tied to that single translet.
    */
   public static Transformer makeInterpreterTransformer(Program program,
            final IDebuggerInterceptor di, final XSLTLinkerSettings linkSettings,
            final URL url, final OutputStream outputStream) throws Exception {
      final Module xslt1Module = program.getModule("xslt1");
      Module stylesheetModule = null;
      for (Module m : (Collection<Module>) program.getModules()) {
         if (m.equals(xslt1Module)) {
            continue;
         }
         stylesheetModule = m;
      }

      // The dump happens before any evaluation, so the dumped file reflects the program exactly as
      // passed in.
      if (linkSettings.isDumpXylem()) {
         s_logger.info("Dumping Xylem code");
         Program.dumpXylemFile(program, linkSettings.getOutputDir(), stylesheetModule.getName());
      }

      s_logger.info("Building translet");

      // Each table function body is evaluated in a fresh Environment with the given debugger
      // interceptor; its result must be an IStream, otherwise a StaticError is raised.
      final Function xdm_names_function = stylesheetModule.getFunction("xdm-names");
      final Object xdm_names_ret = xdm_names_function.getBody().evaluate(new Environment(),
               xdm_names_function, di, false);
      if (!(xdm_names_ret instanceof IStream)) {
         throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_names_ret);
      }
      IStream xdm_names_array_tmp = (IStream) xdm_names_ret;

      // Copies the stream into an array sized from size(), then trims it to the number of items
      // actually iterated; for a stream of three strings both counts are 3 and the final array has
      // three entries. Null entries pass the type check and are stored as null.
      String[] tmpArray1 = new String[xdm_names_array_tmp.size()];
      int array1Index = 0;
      for (Iterator i = xdm_names_array_tmp.iterator(); i.hasNext();) {
         Object o = i.next();
         if (null != o && !(o instanceof String)) {
            throw new StaticError("ERR_SYSTEM", "xdm_names_iterator:" + o + " isn't of type String");
         }
         tmpArray1[array1Index] = (String) o;
         array1Index ++;
      }
      // The trimmed copy is captured by the anonymous translet below, which needs an effectively
      // final array.
      final String[] s_xdm_names = new String[array1Index];
      System.arraycopy(tmpArray1, 0, s_xdm_names, 0, array1Index);

      final Function xdm_uris_function = stylesheetModule.getFunction("xdm-uris");
      final Object xdm_uris_ret = xdm_uris_function.getBody().evaluate(new Environment(),
               xdm_uris_function, di, false);
      if (!(xdm_uris_ret instanceof IStream)) {
         throw new StaticError("ERR_SYSTEM", "xdm_uris_ret isn't IStream:" + xdm_uris_ret);
      }
      IStream xdm_uris_array_tmp = (IStream) xdm_uris_ret;

      String[] tmpArray2 = new String[xdm_uris_array_tmp.size()];
      int array2Index = 0;
      for (Iterator i = xdm_uris_array_tmp.iterator(); i.hasNext();) {
         Object o = i.next();
         if (null != o && !(o instanceof String)) {
            throw new StaticError("ERR_SYSTEM", "xdm_names_iterator:" + o + " isn't of type String");
         }
         tmpArray2[array2Index] = (String) o;
         array2Index ++;
      }
      final String[] s_xdm_uris = new String[array2Index];
      System.arraycopy(tmpArray2, 0, s_xdm_uris, 0, array2Index);

      final Function xdm_types_function = stylesheetModule.getFunction("xdm-types");
      final Object xdm_types_ret = xdm_types_function.getBody().evaluate(new Environment(),
               xdm_types_function, di, false);
      if (!(xdm_types_ret instanceof IStream)) {
         throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_types_ret);
      }
      IStream xdm_types_array_tmp = (IStream) xdm_types_ret;

      // Unlike the string tables, each entry here is unboxed with intValue, so it must be a
      // non-null Integer.
      int[] tmpArray3 = new int[xdm_types_array_tmp.size()];
      int array3Index = 0;
      for (Iterator i = xdm_types_array_tmp.iterator(); i.hasNext();) {
         Object o = i.next();
         if (null != o && !(o instanceof Integer)) {
            throw new StaticError("ERR_SYSTEM", "xdm_types_iterator:" + o + " isn't of type Integer");
         }
         tmpArray3[array3Index] = ((Integer) o).intValue();
         array3Index ++;
      }
      final int[] s_xdm_types = new int[array3Index];
      System.arraycopy(tmpArray3, 0, s_xdm_types, 0, array3Index);

      final Function xdm_namespaces_function = stylesheetModule.getFunction("xdm-namespaces");
      final Object xdm_namespaces_ret = xdm_namespaces_function.getBody().evaluate(new Environment(),
               xdm_namespaces_function, di, false);
      if (!(xdm_namespaces_ret instanceof IStream)) {
         throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_namespaces_ret);
      }
      IStream xdm_namespaces_array_tmp = (IStream) xdm_namespaces_ret;

      String[] tmpArray4 = new String[xdm_namespaces_array_tmp.size()];
      int array4Index = 0;
      for (Iterator i = xdm_namespaces_array_tmp.iterator(); i.hasNext();) {
         Object o = i.next();
         if (null != o && !(o instanceof String)) {
            throw new StaticError("ERR_SYSTEM", "xdm_namespaces_iterator:" + o + " isn't of type String");
         }
         tmpArray4[array4Index] = (String) o;
         array4Index ++;
      }
      final String[] s_xdm_namespaces = new String[array4Index];
      System.arraycopy(tmpArray4, 0, s_xdm_namespaces, 0, array4Index);

      // Logs the four table lengths so mismatched name, URI and type tables can be spotted in
      // debug output.
      s_logger.debug("s_xdm_names.length: " + s_xdm_names.length);
      s_logger.debug("s_xdm_uris.length:  " + s_xdm_uris.length);
      s_logger.debug("s_xdm_types.length: " + s_xdm_types.length);
      s_logger.debug("s_xdm_namespaces.length: " + s_xdm_namespaces.length);

      // setupOutput, whitespaceRules and main are used without a null check, so the stylesheet
      // module must define them; setupCharacterMaps is optional and checked before use.
      final Function setupOutput_func        = stylesheetModule.getFunction(SETUP_OUTPUT_FUNC);
      final Function whitespaceRules_func    = stylesheetModule.getFunction(WHITESPACE_RULES_FUNC);
      final Function setupCharacterMaps_func = stylesheetModule.getFunction(SETUP_CHARACTERMAPS_FUNC);
      final Function main_func               = stylesheetModule.getFunction("main");

      // A RecyclableTranslet specialized to the stylesheet being interpreted.
      final Environment env = new Environment();
      // The Environment built just above is captured by both the instance initializer and
      // transform, so the __this__ binding made during construction is still visible when main
      // runs.
      final RecyclableTranslet translet = new RecyclableTranslet() {
         // This array-handler form of transform does nothing; all interpreted work happens in the
         // three-argument transform below.
         public void transform(XDMCursor documentCursor, SerializationHandler[] outputHandlers)
                  throws TransletException { }

         {
            // The extracted tables are installed into the inherited fields before any setup
            // function is evaluated.
            namesArray               = s_xdm_names;
            urisArray                = s_xdm_uris;
            typesArray               = s_xdm_types;
            namespaceArray           = s_xdm_namespaces;
            transletVersion          = 200;

            // Rules pre-parsed into the link settings are applied first; setWhitespaceRules is
            // called again below with the rules computed by the stylesheet's whitespaceRules
            // function.
            if (null != linkSettings.getWhitespaceRules()) {
               // resolve pre-parsed rules
               WhitespaceHelper.WhitespaceRule[] rules = new WhitespaceHelper.WhitespaceRule[0];
               // Passing a zero-length WhitespaceRule array to toArray makes the result a
               // WhitespaceRule[] that the cast accepts.
               setWhitespaceRules((WhitespaceHelper.WhitespaceRule[]) linkSettings.getWhitespaceRules().toArray(rules));
            }
            // Bound before any setup function is evaluated in env, so those evaluations can reach
            // the translet under the name __this__.
            env.m_statics.put("__this__", this);
            // The evaluated setupOutput body must yield an OutputProperties object, or this cast
            // fails while the translet is being constructed.
            setOutputProperties((OutputProperties) setupOutput_func.getBody().evaluate(env, setupOutput_func, di, false));

            final Object the_wsRulesIStream =
                     whitespaceRules_func.getBody().evaluate(env, whitespaceRules_func, di, false);
            final StreamType wsRuleType = new StreamType(new JavaObjectType(
                     "com.ibm.xtq.xslt.translator.WhitespaceHelper.WhitespaceRule"));
            // The whitespaceRules result is assumed to be a ListStream; convert with a
            // stream-of-WhitespaceRule type produces the WhitespaceRule[] that is passed on.
            setWhitespaceRules((WhitespaceHelper.WhitespaceRule[]) ((ListStream) the_wsRulesIStream).convert(wsRuleType));
            if (null != setupCharacterMaps_func) {
               setMergedCharacterMaps(
                        (MergedCharacterMapsManager)
                        setupCharacterMaps_func.getBody().evaluate(env, setupCharacterMaps_func, di, false));
            }
         }

         @Override
         public void transform(final XDMCursor source, XDMCursor rootNode, final SerializationHandler handler)
            throws TransletException {
            // transferOutputSettings runs first so the handler carries this stylesheet's output
            // properties before anything is written.
            XDMCursor rootCursor = rootNode;

            transferOutputSettings(handler);
            try {
               // When the handler writes to a raw OutputStream and the default output format names
               // an encoding, the stream is rewrapped in a writer using that encoding, so
               // characters written below are encoded as the stylesheet asked.
               if (null != handler.getOutputStream() && null != getOutputFormatProperty("", "encoding")) {
                  handler.setWriter(new OutputStreamWriter(
                           handler.getOutputStream(), getOutputFormatProperty("", "encoding")));
               }
               // startDocument and endDocument are both sent before main runs; main's output then
               // goes straight to the handler's writer rather than through handler events.
               handler.startDocument();
               handler.endDocument();
               // main takes either one parameter, the root cursor stream, or two, with the
               // interpret index first; for two parameters params[0] gets getInterpretIndex() and
               // params[1] gets a CursorStream over rootNode.
               final Binding[] params = main_func.m_parameters;
               int index = 0;
               if (params.length == 2) {
                  env.bind(params[index++], new Integer(linkSettings.getInterpretIndex()));
               }
               env.bind(params[index++], new CursorStream(rootCursor));
               final Writer out = handler.getWriter();
               // main is evaluated into a write-only sink that accepts only append; an IStream is
               // written as its characters and a Character as one char, and any other value raises
               // IllegalArgumentException.
               main_func.getBody().evaluate(new IAppendableStream() {
                  @Override
                  public void append(Object arg) {
                     try {
                        if (arg instanceof IStream) {
                           out.write(((IStream) arg).toCharArray());
                        } else if (arg instanceof Character) {
                           out.write(((Character) arg).charValue());
                        } else {
                           throw new IllegalArgumentException();
                        }
                     } catch (IOException e) {
                        // An IOException from the writer becomes a RuntimeException, which the
                        // outer catch then wraps in a TransletException.
                        throw new RuntimeException();
                     }
                  }

                  // The sink supports appending only; get, iterator, size and toCharArray always
                  // throw.
                  @Override public Object get   (int index)   { throw new UnsupportedOperationException(); }
                  @Override public Iterator iterator()        { throw new UnsupportedOperationException(); }
                  @Override public int    size   ()           { throw new UnsupportedOperationException(); }

                  @Override public char[] toCharArray()       { throw new UnsupportedOperationException(); }
               }, env, main_func, di);
               // The flush is needed because output was written directly to the writer and not
               // through handler events that would flush it.
               handler.getWriter().flush();
            } catch (Exception e) {
               // Every Exception, checked or not, leaves transform as a TransletException carrying
               // the original as its cause.
               throw new TransletException(e);
            }
         }

         // Recycling does nothing: the interpreted translet keeps its tables and shared
         // Environment across uses.
         @Override
         public void recycle() {}
      };
      // Sets the JAXP factory system property for the whole JVM so that
      // TransformerFactory.newInstance returns TransformerFactoryImpl, which the cast at the end
      // relies on.
      final String DEFAULT_TRANSFORMER_FACTORY = TransformerFactoryImpl.class.getName();
      final String TRANSFORMER_FACTORY_KEY     = "javax.xml.transform.TransformerFactory";
      final Properties properties              = System.getProperties();
      properties.put(TRANSFORMER_FACTORY_KEY,  DEFAULT_TRANSFORMER_FACTORY);
      System.setProperties(properties);
      final TransformerFactory factory         = TransformerFactory.newInstance();
      // Turns on the factory's generate-translet attribute before the factory is handed to the
      // TransformerImpl.
      factory.setAttribute("http://www.ibm.com/xmlns/prod/xltxe-j/generate-translet", Boolean.TRUE);
      // The transformer runs the single prebuilt translet instead of compiling a stylesheet of its
      // own.
      return new TransformerImpl(translet, (TransformerFactoryImpl) factory);
   }

   /*
    * Compile XSL file. Returns class name for stylesheet class,
    * or null if an error was caught while compiling the stylesheet.
    */
   public static String compileStylesheet(URL stylesheetURL,
                                          String outputClassName,
                                          XSLTCompilerSettings compilerSettings,
                                          XSLTLinkerSettings linkerSettings)
   {
      // Uses no custom source loader and passes false for isLambdaInversion.
      return
      compileStylesheet(stylesheetURL, outputClassName, compilerSettings,
                        linkerSettings, null, false);
   }

   /**
    * Compiles the stylesheet at stylesheetURL into a translet. The compiler is configured from
    * linkerSettings, and loader is used only when it is non-null. It returns the module name,
    * which equals the generated class name only when outputClassName is null. Any exception is
    * logged and turned into a null result.
    */
   public static String compileStylesheet(URL stylesheetURL,
                                          String outputClassName,
                                          XSLTCompilerSettings compilerSettings,
                                          XSLTLinkerSettings linkerSettings,
                                          SourceLoader loader,
                                          boolean isLambdaInversion) {
      try {
         XSLTCompiler compiler = new XSLTCompiler(linkerSettings);

         if (null != loader)
            compiler.setSourceLoader(loader);

         // The stylesheet stream is closed in the finally block even when building or translating
         // the AST fails.
         InputStream in = stylesheetURL.openStream();
         Module runtimeModule;
         Module module;
         try {
            InputSource stylesheet = new InputSource(in);
            stylesheet.setSystemId(stylesheetURL.toString());

            // The runtime module is compiled and registered with the compiler before translation,
            // because the translated module and the later link step both use it.
            runtimeModule = compiler.compileRuntime();
            compiler.setRuntimeLibrary(runtimeModule);

            module = (Module)compiler.translate(compiler.buildAST(stylesheet, stylesheetURL.toString()));
         } finally {
            in.close();
         }

         // Post-AST processing runs only when the compiler asks for it, and it runs after the
         // input stream is closed.
         if(compiler.getDoPostASTProcessing())
            compiler.postASTProcessing(runtimeModule, module, null);

         // An empty name list makes compileProgram2 fall back to the module name; a single name
         // becomes the class name of partition 0.
         compileProgram(module
                      , runtimeModule
                      , 1
                      , null == outputClassName
                        ? Collections.EMPTY_LIST
                        : Collections.singletonList(outputClassName)
                      , linkerSettings
                       );
         return module.getName();
      } catch(WrappedRuntimeException ex) {
         s_logger.error("WrappedRuntimeException was thrown compiling stylesheet "
                      + stylesheetURL, ex);
         return null;
      } catch(Exception ex) {
         s_logger.error("Error occurred compiling stylesheet " + stylesheetURL, ex);
         return null;
      }
   }

   /*
    * Stylesheet-specific SAX code.
    *
    * Compile XSL file. Returns class name for stylesheet class,
    * or null if an error was caught while compiling the stylesheet.
    */
   public static String compileStylesheet_StylesheetSpecificSAX(URL stylesheetURL,
                                          String outputClassName,
                                          XSLTCompilerSettings compilerSettings,
                                          XSLTLinkerSettings linkerSettings)
   {
      return
      compileStylesheet_StylesheetSpecificSAX(stylesheetURL, outputClassName, compilerSettings,
                        linkerSettings, null, false);
   }

   /**
    * Compiles a 1.0 stylesheet through the stylesheet-specific SAX route. It parses its own
    * runtime module from the v1 resources, translates the stylesheet, and rewrites the module
    * through a reflectively loaded StylesheetSpecificDomConstruction. Because the rewrite leaves
    * type information stale, types are cleared and checked again before linking. Any exception,
    * including the version check, results in null.
    */
   public static String compileStylesheet_StylesheetSpecificSAX(URL stylesheetURL,
                                          String outputClassName,
                                          XSLTCompilerSettings compilerSettings,
                                          XSLTLinkerSettings linkerSettings,
                                          SourceLoader loader,
                                          boolean isLambdaInversion) {
      try {
         final XSLTCompilerSettings settings = compilerSettings;
         // Any version other than 1.0 throws a StaticError, which the outer catch logs before
         // returning null.
         if (!compilerSettings.getVersion().equals("1.0")) {
            throw new StaticError("ERR_SYSTEM", "Not yet thinking about 2.0; sorry.");
         }

         /* Create parser */
         ClassLoaderSourceResolver
            clsr = new ClassLoaderSourceResolver();
         // The parser is seeded with the xsltcxml11 Xylem source resolved through the class loader
         // and starts with an empty module signature store.
         Parser parser = new Parser(clsr,
                   clsr.resolve(null, "com/ibm/xtq/xslt/runtime/v1/xsltcxml11.xylem"),
                   new ModuleSignatureStore(new LinkedList<ModuleSignature>()));

         /* Add basic types */
         TypeHandler handler = new TypeHandler();
         // Types and forms are registered before any parse call, because parsing the runtime
         // signature below depends on them.
         handler.registerTypes(parser);
         /* Add built-in keyword handlers e.g. lambda, with etc. */
         FormHandler formHandler = new FormHandler();
         formHandler.registerForms(parser);

         // The runtime module is parsed from the external signature file xsltc.xylemi on the class
         // path.
         Module runtimeModule = parser.parseModule(parser.parseExternalModuleSignature(
                    clsr.resolve(null, "com/ibm/xtq/xslt/runtime/v1/xsltc.xylemi")));

         /* Make sure the built-in functions are type-correct */
         runtimeModule.typeCheck();

         // A null module means the stylesheet did not translate, and null is returned without
         // linking.
         Module module = XSLTCompiler.compileStylesheetToModule(stylesheetURL, runtimeModule, null,
                                                            false, settings, loader, isLambdaInversion);
         if (module == null) {
            return null;
         }
         module.typeCheck();

         /* Perform SAX to Xylem DOM transform */
         module.formalizeSignature("");
         // The program is built with an empty-named main signature, after the module's own
         // signature has been formalized under the empty name.
         ModuleSignature mainSignature = new ModuleSignature("");
         Program program = new Program(mainSignature);
         program.addModule(module);
         program.addModule(runtimeModule);

         program.typeCheck();

         // This dump is not gated on any setting; it is always written with a null directory
         // before the rewrite.
         Program.dumpXylemFile(program, null, module.getName()+"_preSAXtoXylemDOM");

         try {
            // The rewriter is found by name at run time. If the class or method is missing, the
            // exception reaches the outer catch and null is returned.
            Class stylesheetSpecificDom = Class.forName(
                     "com.ibm.xylem.xsltc.input.sax.analysis.StylesheetSpecificDomConstruction");
            Method rewriteMethod =
               stylesheetSpecificDom.getDeclaredMethod("rewrite",
                                Class.forName("com.ibm.xylem.Module"), boolean.class);
            // rewrite is static, so the target is null; the second argument carries the compiler's
            // streaming flag.
            rewriteMethod.invoke(null, module, new Boolean(compilerSettings.isStreaming()));
         } catch (InvocationTargetException exception) {
            // Exceptions thrown inside rewrite arrive wrapped. Unchecked ones are rethrown as they
            // are, while checked ones become a RuntimeException with only the message kept.
            final Throwable targetException = exception.getTargetException();

            if (targetException instanceof RuntimeException) {
               throw (RuntimeException) targetException;
            }
            throw new RuntimeException(targetException.getMessage());
         }

         // Dumped after the rewrite, so the pre and post files can be compared.
         Program.dumpXylemFile(program, null, module.getName()+"_postSAXtoXylemDOM");

         /* Reset old type information */
         program.clearTypeInformation();
         /* Re-typecheck program */
         module.typeCheck();
         module.formalizeSignature("");
         program.clearTypeInformation();
         program.typeCheck();

         // Type information is cleared before each reduced check, first for the runtime after
         // reduce and then for the stylesheet module.
         module.clearTypeInformation();
         runtimeModule.reduce();
         runtimeModule.typeCheckReduced();

         module.clearTypeInformation();
         module.typeCheckReduced();

         // The optimization regimen is created reflectively by class name; if it does not
         // implement OptimizationRegimen, the cast fails and null is returned.
         compileProgram(module, runtimeModule, 1,
               outputClassName == null ? Collections.EMPTY_LIST : Collections
                        .singletonList(outputClassName), linkerSettings,
           (OptimizationRegimen) Class.forName
            ("com.ibm.xylem.xsltc.input.sax.analysis.StylesheetSpecificDomOptimizationRegimen").newInstance());

         return module.getName();
      } catch(Exception ex) {
         s_logger.error("Error occurred compiling stylesheet " + stylesheetURL, ex);
         return null;
      }
   }

   /*
    * Compile a translated stylesheet module. Returns class name for stylesheet class,
    * or null if an error was caught while compiling the stylesheet.
    */
   public static String compileStylesheet(Module module,
                                          String outputClassName,
                                          XSLTCompilerSettings compilerSettings,
                                          XSLTLinkerSettings linkerSettings)
   {
      // Links a stylesheet that is already translated. The runtime library is compiled for the
      // settings' version first, and null is returned when module is null.
      try {
         Module runtimeModule = null;

         runtimeModule = XSLTCompiler.compileRuntimeLibrary(compilerSettings.getVersion());

         if (module == null) {
            return null;
         }

         compileProgram(module, runtimeModule, 1,
               outputClassName == null ? Collections.EMPTY_LIST : Collections
                        .singletonList(outputClassName), linkerSettings);

         return module.getName();
      } catch(Exception ex) {
         // module is known to be non-null here, because a null module returns before anything that
         // can throw besides the runtime compile.
         s_logger.error("Error occurred compiling stylesheet " + module.getName(), ex);
         return null;
      }
   }

   /*
    * Compile stylesheet from a stream. Returns class name for stylesheet class.
    */
   public static final String compileStylesheet(InputStream stylesheetStream) {
      // Compiles a 1.0 stylesheet for stream output into generated bytecode-or-default form, with
      // compileToJavaCode and sch both false.
      return compileStylesheet(stylesheetStream, false, false);
   }

   /*
    * Compile stylesheet from a stream. Returns class name for stylesheet class.
    */
   public static final String compileStylesheet(InputStream stylesheetStream,
                                                boolean compileToJavaCode,
                                                boolean sch) {
      try {
         XSLTCompilerSettings ccs = new XSLTCompilerSettings();
         ccs.setVersion("1.0");
         XSLTCompiler compiler = new XSLTCompiler(ccs);

         // When sch is true, setStreamResultOnly is false, so the generated transform drives the
         // serialization handler with events instead of writing a char buffer.
         compiler.setStreamResultOnly(!sch);

         Module runtimeModule = compiler.compileRuntime();
         // The module signature is cleared before the runtime library is registered and
         // translation starts.
         compiler.setModuleSignature(null);
         compiler.setRuntimeLibrary(runtimeModule);

         InputSource stylesheet = new InputSource(stylesheetStream);
         // An empty system ID and a null base are passed, so relative references in the stylesheet
         // have no base location.
         stylesheet.setSystemId("");

         Module module = (Module)compiler.translate(compiler.buildAST(stylesheet, null));

         if (module == null) {
            return null;
         }

         XSLTLinkerSettings linkerSettings = compiler.getLinkerSettings();
         if (compileToJavaCode) {
            // Target language 1 sends compileProgram2 down the Java source and javac branch.
            linkerSettings.getCodeGenerationSettings().setTargetLanguage(1);
         }

         compileProgram(module, runtimeModule, 1, Collections.EMPTY_LIST, linkerSettings);

         return module.getName();
      } catch(Exception ex) {
         s_logger.error("Error occurred compiling stylesheet " + stylesheetStream, ex);
         return null;
      }
   }

   /**
    * Uses the StandardOptimizationRegimen.
    */
   public static final void compileProgram(Module module, Module runtimeModule,
                                           int instanceHousePartitionCount,
                                           List outputClassNames,
                                           XSLTLinkerSettings settings)
                throws Exception
   {
      compileProgram(module, runtimeModule, instanceHousePartitionCount, outputClassNames
                   , settings, new StandardOptimizationRegimen());
   }

   /**
    * Links module with runtimeModule and generates the translet. A module that is already a
    * Program is used as it is, and analyzeAndOptimizeProgram then returns at once. Otherwise a new
    * Program with an empty-named signature holds both modules. Analysis and optimization must
    * finish before compileProgram2 generates code.
    */
   public static final void compileProgram(Module module, Module runtimeModule,
         int instanceHousePartitionCount, List outputClassNames,
         XSLTLinkerSettings settings, OptimizationRegimen optimizerRegimen) throws Exception {
      s_logger.info("Linking");

      Program program = null;
      if (module instanceof Program) {
         program = (Program) module;
      } else {
         ModuleSignature mainSignature = new ModuleSignature("");
         program = new Program(mainSignature);
         program.addModule(module);
         program.addModule(runtimeModule);
      }

      analyzeAndOptimizeProgram(settings, optimizerRegimen, program, module, runtimeModule);
      compileProgram2(module, program, instanceHousePartitionCount, outputClassNames, settings);
   }

   /**
    * Generates translet code for an optimized program according to the settings' target language.
    * The class name is the first entry of outputClassNames or else the module name, and the shared
    * base class is that name plus _Common; for example, a list holding Foo gives Foo_Common, while
    * an empty list and module style give style_Common.
    */
   public static final void compileProgram2(Module module, Program program
                      , int instanceHousePartitionCount, List outputClassNames
                      , XSLTLinkerSettings settings) throws Exception {
      // Setting the generated base class before generation makes every generated class ultimately
      // extend RecyclableTranslet.
      program.setGeneratedBaseClass(TRANSLET_BASE_CLASS);

      String outputClassName = null;
      if (null != outputClassNames && 0 != outputClassNames.size()) {
         outputClassName = (String) outputClassNames.get(0);
      } else {
         outputClassName = module.getName();
      }
      s_logger.info("outputName=" + outputClassName);
      String baseClassName = outputClassName + "_Common";
      if (settings.isDumpXylem()) {
         Program.dumpXylemFile(program, settings.getOutputDir(),
                               outputClassName);
      }

      // Target language 4 only saves the compiled program to the output directory; no class is
      // generated.
      if (settings.getCodeGenerationSettings().getTargetLanguage() == 4) {
         Module.saveCompiled(program, settings.getOutputDir(), outputClassName);
      } else if (settings.getCodeGenerationSettings().getTargetLanguage() == 1) {
         s_logger.info("Generating Java code");

         // Create file
         File baseFile = new File(settings.getOutputDir(), baseClassName + ".java");
         // The base class source goes into baseClassName.java, and the stream is closed in the
         // finally block even if generation fails.
         FileOutputStream fout = new FileOutputStream(baseFile);
         DataFlowCodeGenerationHelper cgh;
         try {
            OutputStreamWriter out;

            out = new OutputStreamWriter(fout);

            PrintWriter writer = new PrintWriter(out);

            s_logger.debug("generating translet header");
            cgh = new DataFlowCodeGenerationHelper(
                     baseClassName, settings.getCodeGenerationSettings());
            // The header opens the abstract base class and must be written before
            // generateCodeBasedOnDataFlow emits its members into the same writer.
            generateTransletHeader(settings, cgh, program, writer,
                                  baseClassName, module);

            MemoryEfficientBuffer mem
            = MemoryEfficientBuffer.obtainBuffer();

            if (settings.getCodeGenerationSettings().isMultiPartitionOutput()) {
               // With multi-partition output, the helper is given the output directory as its base
               // path so it can place files there.
               cgh.m_basePath = settings.getOutputDir();
            }
            program.generateCodeBasedOnDataFlow(cgh, writer, mem);
            // The base class body is closed before the memory buffer is released, so buffered text
            // is written after the class's closing brace.
            writer.write("}\n");
            writer.flush();
            mem.releaseAndWriteOut(writer);
            writer.close();
         } finally {
            fout.close();
         }

         ArrayList javaFiles = new ArrayList();
         javaFiles.add(baseFile.getName());

         // Generates one specific translet per partition. The name comes from outputClassNames
         // when the index is in range and is otherwise null, letting generateSpecificTranslet fall
         // back to the module name. outputClassNames must be non-null on this path, since its size
         // is read.
         for (int i = 0; i < instanceHousePartitionCount; i++) {
            String outputClassName2 = null;
            if (i < outputClassNames.size()) outputClassName2 = (String) outputClassNames.get(i);
            // The encoding string, the module-prefixed function names and the main function all
            // come from the linked program under names prefixed by the module name and $.
            File[] javaCodeFilenames = generateSpecificTranslet(settings,
                     retrieveXDMString(program.getFunction(module.getName()
                              + "$xdm-encoding")),
                     baseClassName, module.getName() + "$", module, program.getFunction(module.getName() + "$main")
                     , cgh, i,
                              outputClassName2, (outputClassNames.size()>0) ? (String) outputClassNames.get(0) : null);
            for (int j = 0; j < javaCodeFilenames.length; j++) {
               File javaFile = javaCodeFilenames[j];
               javaFiles.add(javaFile.getName());
            }
         }

         s_logger.debug("Guard Functions: " + SerializationHelper.getGuardCountDesc());

         // Call javac here..

         File baseDir = baseFile.getParentFile();
         // A javac failure is logged and raised as a StaticError.
         if (JavaC.compile(baseDir, (String[]) javaFiles.toArray(new String[0]),
                  settings.getOutputDir(), null, settings
                           .getCodeGenerationSettings().getJavaCSettings()) != 0) {
            s_logger.error("javac failed");
            throw new StaticError("ERR_SYSTEM", "javac failed");
         }
      } else if (settings.getCodeGenerationSettings().getTargetLanguage() == 2) {
         s_logger.info("Starting generation");

         // A collector supplied in the settings receives the generated classes; otherwise the
         // default collector below writes each class and resource as a file in the output
         // directory.
         ClassCollector cln = settings.getCodeGenerationSettings()
                  .getBCELClassCollector();

         // Serializes use of BCEL during generation.
         synchronized (BCELifier.class) {
            if (null == cln) {
               cln = new ClassCollector() {
                  @Override
                  public void acceptGeneratedClass(JavaClass cf) {
                     try {
                        // I/O failures while writing a class or resource file are only logged, so
                        // generation goes on and reports no error.
                        cf.dump(new File(settings.getOutputDir(), cf.getClassName()
                                 + ".class"));
                     } catch (IOException e1) {
                        s_logger.error("I/O error", e1);
                     }
                  }

                  @Override
                  public void acceptGeneratedResource(Resource resource) {
                     try {
                        resource.dump(new FileOutputStream(new File(settings.getOutputDir(),
                                                                    resource.getName())));
                     } catch (IOException e1) {
                        s_logger.error("I/O error", e1);
                     }
                  }
               };
            }
            // The helper builds the common base class named baseClassName, which extends
            // TRANSLET_BASE_CLASS.
            BCELCodeGenerationHelper cgh = new BCELCodeGenerationHelper(
                     baseClassName, TRANSLET_BASE_CLASS, settings.getCodeGenerationSettings(), cln);

            // Each name from the stylesheet's xdm-node-counter-fields function becomes a public
            // NodeCounter-typed field on the base class, matching the fields the Java source
            // header declares.
            String[] fieldNames =
                     XSLTLinker.retrieveXDMStringArray(program.getFunction(
                              module.getName() + "$xdm-node-counter-fields"));

            for (int i = 0; i < fieldNames.length; i++) {
               FieldGen fg =
                        new FieldGen(1 /* public */, NodeCounterType.s_bcelType, fieldNames[i], cgh.m_cgh.m_cpg);
               cgh.m_cgh.m_cg.addField(fg.getField());
            }

            try {
               // When generated code exceeds JVM limits, either through the helper's size check or
               // a ClassGenException, JVM_LIMIT_EXCEEDED is reported at level 2 to the error
               // handler; with no handler, a RuntimeException is thrown instead.
               program.generateCode(cgh);
            } catch (BCELCodeGenerationHelper.BCELFunctionSizeException e) {
               ErrorHandler erh = (ErrorHandler) settings.getErrorHandler();

               ErrorMsg msg = new ErrorMsg("JVM_LIMIT_EXCEEDED");
               if (null == erh) {
                  /* no ErrorHandler to send the error to */
                  throw new RuntimeException(msg.getFormattedMessage());
               }
               // If the error handler returns after this report, the method continues and still
               // generates the translet classes below.
               erh.report(2, msg.getFormattedMessage(),
                                  null, null, true);
            } catch (ClassGenException e) {
               ErrorHandler erh = (ErrorHandler) settings.getErrorHandler();

               ErrorMsg msg = new ErrorMsg("JVM_LIMIT_EXCEEDED");
               if (null == erh) {
                  /* no ErrorHandler to send the error to */
                  throw new RuntimeException(msg.getFormattedMessage());
               }
               erh.report(2, msg.getFormattedMessage(),
                                  null, null, true);
            }

            // When the helper had to split code automatically, a warning goes to the error handler
            // at level 0, or to standard error if there is none.
            if (cgh.getAutoSplitterInvoked()) {
               ErrorHandler erh = (ErrorHandler) settings.getErrorHandler();

               ErrorMsg msg = new ErrorMsg("WARN_AUTO_SPLITTER_INVOKED");
               if (null != erh) {
                  erh.report(0, msg.getFormattedMessage(),
                             null, null, false);
               } else {
                  ErrorMsg warning =
                           new ErrorMsg("WARNING_MSG", msg.getFormattedMessage());
                  System.err.println(warning.getFormattedMessage());
               }
            }

            // Each partition gets its own final translet class extending the common base class,
            // named like the Java path: the list entry when present, otherwise the stylesheet
            // module name.
            for (int i = 0; i < instanceHousePartitionCount; i++) {
               String outputClassName2 = null;
               if (i < outputClassNames.size()) outputClassName2 = (String) outputClassNames.get(i);
               generateTranslet(settings, cgh, outputClassName2, module.getName(),
                        i, (outputClassNames.size()>0) ? (String) outputClassNames.get(0) : null);
            }
         }
      } else {
         // An unrecognized target language is only logged; no exception is thrown, and Done is
         // still logged.
         s_logger.error("Don't recognize CodeGenerationSetting");
      }

      s_logger.info("Done");
   }

   /**
    * Prepares a linked program for code generation. It flattens the modules, forces the functions
    * the translet calls from outside, type-checks the reduced program, and removes derivative
    * information and dead functions. It then runs the version-specific optimization. A Program
    * passed as module is assumed to be prepared already and is left untouched.
    */
   public static final void analyzeAndOptimizeProgram(XSLTLinkerSettings settings,
            OptimizationRegimen optimizationRegimen, Program program,
            Module module, Module runtimeModule) throws Exception {
      if (module instanceof Program) {
         return;
      }
      // Only the exact version string 1.0 selects the 1.0 path; any other value takes the 2.0
      // branches below.
      boolean xslt10     = settings.getVersion().equals("1.0");

      if (settings.getVersion().equals("2.0")) {
         runtimeModule.forceFunctionGeneration(runtimeModule.getFunction("to-string"));
      }

      // Flattening merges the module functions into the program, which is why later lookups use
      // module-prefixed names such as module$main.
      ModuleLinker.flattenModules(program);

      // Exports are forced before dead functions are removed, because the generated translets call
      // main, setupOutput, the xdm tables and similar functions from outside the program.
      setupStandardExports(module.getName(), program);

      if (settings.getVersion().equals("1.0")) {
         setupRuntimeLibraryExports(runtimeModule, program);
      } else {
         program.forceFunctionGeneration(program.getFunction("xslt2$to-string"));
      }
      if (s_logger.isDebugEnabled()) {
         Program.dumpXylemFile(program, new File("."), "reduced");
      }

      // The reduced type check comes before dead-function removal, so removal works on a program
      // that type-checks.
      program.typeCheckReduced();
      program.removeFunctionDerivativeInformation();
      program.removeDeadFunctions();

      if (s_logger.isDebugEnabled()) {
         Program.dumpXylemFile(program, new File("."), "afterDead");
      }

      if (xslt10) {
        // The 1.0 optimizations treat module$main as the only root.
        optimizationRegimen.doOptimizations(settings, program, Collections.singleton(
                     module.getName() + "$main"), settings.getOutputDir(), module.getName(), module);
      } else {
         // desugar PolymorphicADTs before type specialization
         (new PolymorphicADTDesugarer(program)).desugar();
         do20TypeSpecialization(module, program);
      }

      if (s_logger.isDebugEnabled()) {
         Program.dumpXylemFile(program, new File("."), "afterOpt");
      }
   }

   /**
    * Emits the final BCEL translet class for one partition. The class extends the common base
    * class built by cgh, and implements IFunctorTranslet under overlap detection. It adds a
    * banner-printing main, transform, the overlap-detection accessors, a constructor that fills
    * the inherited tables and output setup, and a <clinit> that computes the static xdm tables.
    * One InstructionList is reused for every method and is disposed after each. outputClassName
    * falls back to stylesheetClassName when null.
    */
   protected static final void generateTranslet(XSLTLinkerSettings settings,
         BCELCodeGenerationHelper cgh, String outputClassName,
         String stylesheetClassName, int partitionIndex, String rootClassName)
   {
      if (outputClassName == null) {
         outputClassName = stylesheetClassName;
      }
      String[] interfaces = null;
      if (settings.isOverlapDetection()) {
         interfaces = new String[]{IFunctorTranslet.class.getName()};
      }
      // access flags 49: public | final | super
      ClassGenerationHelper cg = new ClassGenerationHelper(new ClassGen(outputClassName,
               cgh.getClassName(), "<generated>",
               49,
               interfaces));

      // The common base class type is used as the first parameter type of the static stylesheet
      // functions, which take the translet as their $RT argument.
      ObjectType generatedClassType = new ObjectType(cgh.getClassName());

      // Main

      InstructionList il = new InstructionList();
      InstructionListBuilder ilb = new InstructionListBuilder(cgh, il, cg);
      // The generated main only prints a banner and returns; it does not run a transformation.
      MethodGen main = new MethodGen(9 /* public static */,
               BasicType.VOID, new Type[] { new ArrayType(BasicType.STRING, 1), },
               new String[] { "arg0" }, "main", outputClassName, il, cg.m_cpg);

      // System.err.println("XSLT generated translet 'test'");
      il.append(cg.m_if.createFieldAccess("java.lang.System",
               "err", new ObjectType("java.io.PrintStream"), (short) 178 /* getstatic */));
      il.append(new PUSH(cg.m_cpg, "XSLT generated translet 'test'"));
      il.append(cg.m_if.createInvoke("java.io.PrintStream", "println", BasicType.VOID,
               new Type[] { BasicType.STRING }, (short) 182 /* invokevirtual */));

      // System.err.println(RuntimeLibrary.verboseVersionWithCopyright());
      il.append(cg.m_if.createFieldAccess("java.lang.System",
               "err", new ObjectType("java.io.PrintStream"), (short) 178));
      // The version text is taken from RuntimeLibrary when the class is generated and stored as a
      // constant, so the banner shows the linking library's version.
      il.append(new PUSH(cg.m_cpg, RuntimeLibrary.verboseVersionWithCopyright()));
      il.append( cg.m_if.createInvoke("java.io.PrintStream", "println", BasicType.VOID,
            new Type[] { BasicType.STRING }, (short) 182));

      il.append(InstructionFactory.createReturn(BasicType.VOID));
      main.setMaxStack();
      main.setMaxLocals();
      cg.m_cg.addMethod(main.getMethod());
      il.dispose(); // Reuse instruction list

      // transform method

      MethodGen transform = new MethodGen(1 /* public */, BasicType.VOID, new Type[] {
               new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"),
               new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"),
               new ObjectType("org.apache.xml.serializer.SerializationHandler"), },
               new String[] { "arg0", "arg1", "arg2" }, "transform", outputClassName, il, cg.m_cpg);
      // Locals 1, 2 and 3 hold the two cursors and the handler; the cursors are copied into locals
      // 4 and 5, and local 5, the second cursor, is the one passed to main.
      il.append(InstructionFactory.createLoad(BasicType.OBJECT, 1));
      il.append(InstructionFactory.createStore(BasicType.OBJECT, 4));

      il.append(InstructionFactory.createLoad(BasicType.OBJECT, 2));
      il.append(InstructionFactory.createStore(BasicType.OBJECT, 5));
      InstructionHandle start;
      InstructionHandle end;
      // For stream-only output, main$stream fills a char buffer that is then written to the
      // handler's writer; otherwise main drives the handler with events.
      if (settings.isStreamResultOnly()) {
         start = il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
         il.append(cg.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler",
                  "startDocument", BasicType.VOID, Type.NO_ARGS,
                  (short) 185 /* invokeinterface */));
         // This extra this stays under the call's arguments so the char[] returned by main$stream
         // can be stored into m_reusableBuffer by the putfield below.
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0)); // for the putfield below

         // $main$stream(...)

         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
         // The functor index goes either second or last, and the argument types passed to
         // createInvoke must list it in the same position, or verification fails.
         if (settings.isOverlapDetection() && !settings.isOverlapDetectionArgLast()) {
            // get thiz.m_functorIndex as second arg if present
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(cg.m_if.createFieldAccess(outputClassName,
                     "m_functorIndex", BasicType.INT, (short) 180 /* getfield */));
         }
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0)); // second/third arg

         il.append(cg.m_if.createGetField(cgh.getClassName(), "__parameters__",
                  new ObjectType("java.util.HashMap")));
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 5)); // third/fourth arg
         if (settings.isOverlapDetection() && settings.isOverlapDetectionArgLast()) {
            // get thiz.m_functorIndex as last arg if present
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(cg.m_if.createFieldAccess(outputClassName,
                     "m_functorIndex", BasicType.INT, (short) 180));
         }
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0)); // m_reusableBuffer
         il.append(cg.m_if.createFieldAccess(outputClassName,
                  "m_reusableBuffer", BCELCodeGenerationHelper.s_charArrayType,
                  (short) 180));
         // The buffer and start offset 0 are the last two arguments; the call returns the buffer
         // to keep, which may be a different array than the one passed in.
         il.append( new PUSH( cg.m_cpg, 0 )); // start
         il.append(cg.m_if.createInvoke(
                  outputClassName, Function.generateFunctionName(cgh,
                           stylesheetClassName + "$main") + "$stream",
                           BCELCodeGenerationHelper.s_charArrayType,
                           settings.isOverlapDetection()
                            ? settings.isOverlapDetectionArgLast()
                              ? (new Type[] { generatedClassType,
                                         new ObjectType("java.util.HashMap"),
                                         new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"),
                                         BasicType.INT, BCELCodeGenerationHelper.s_charArrayType, BasicType.INT })
                              : (new Type[] { generatedClassType, BasicType.INT,
                                         new ObjectType("java.util.HashMap"),
                                         new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"),
                                         BCELCodeGenerationHelper.s_charArrayType, BasicType.INT })
                            : (new Type[] { generatedClassType,
                                      new ObjectType("java.util.HashMap"),
                                      new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"),
                                      BCELCodeGenerationHelper.s_charArrayType, BasicType.INT}
                         ),

                  (short) 184 /* invokestatic */));
         il.append(cg.m_if.createFieldAccess(
                  outputClassName, "m_reusableBuffer",
                  BCELCodeGenerationHelper.s_charArrayType, (short) 181 /* putfield */));

         // Writes the buffer from offset 0 for m_tls_stream_size characters, then flushes the
         // writer; the flush is the end of the protected range.
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
         il.append(cg.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler",
                  "getWriter", new ObjectType("java.io.Writer"), Type.NO_ARGS,
                  (short) 185));
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
         il.append(cg.m_if.createFieldAccess(outputClassName,
                  "m_reusableBuffer", BCELCodeGenerationHelper.s_charArrayType,
                  (short) 180));
         il.append( new PUSH( cg.m_cpg, 0 )); // start
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
         il.append(cg.m_if.createFieldAccess(
                  outputClassName, "m_tls_stream_size",
                  BasicType.INT, (short) 180)); // len
         il.append(cg.m_if.createInvoke("java.io.Writer", "write", BasicType.VOID,
                           new Type[] {BCELCodeGenerationHelper.s_charArrayType, BasicType.INT, BasicType.INT },
                           (short) 182));
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
         il.append(cg.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler",
                           "getWriter", new ObjectType("java.io.Writer"), Type.NO_ARGS,
                           (short) 185));
         end =
         il.append(cg.m_if.createInvoke("java.io.Writer",
                           "flush", BasicType.VOID, Type.NO_ARGS,
                           (short) 182));
      } else {
         // sh.startDocument();
         start = il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
         il.append(cg.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler",
                           "startDocument", BasicType.VOID, Type.NO_ARGS,
                           (short) 185));
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));

         // $main(rt, $main parameters...)

         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0)); // 1st arg, oa $RT
         if (settings.isOverlapDetection() && !settings.isOverlapDetectionArgLast()) {
            // get thiz.m_functorIndex as second arg if present
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(cg.m_if.createFieldAccess(outputClassName,
                     "m_functorIndex", BasicType.INT, (short) 180));
         }
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3)); // second/third arg, sh

         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
         il.append(cg.m_if.createGetField(cgh.getClassName(), "__parameters__", new ObjectType("java.util.HashMap")));
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 5)); // third/fourth arg, additional
         if (settings.isOverlapDetection() && settings.isOverlapDetectionArgLast()) {
            // get thiz.m_functorIndex as last arg if present
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(cg.m_if.createFieldAccess(outputClassName,
                     "m_functorIndex", BasicType.INT, (short) 180));
         }
         il.append(cg.m_if.createInvoke(
                     outputClassName, Function.generateFunctionName(cgh, stylesheetClassName + "$main"),
                     new ArrayType(BasicType.INT, 1),
                     settings.isOverlapDetection()
                     ? settings.isOverlapDetectionArgLast()
                       ? (new Type[] { generatedClassType,
                          new ObjectType("org.apache.xml.serializer.SerializationHandler"),
                          new ObjectType("java.util.HashMap"),
                          new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"),
                          BasicType.INT })
                       : (new Type[] { generatedClassType, BasicType.INT,
                          new ObjectType("org.apache.xml.serializer.SerializationHandler"),
                          new ObjectType("java.util.HashMap"),
                          new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor") })
                       : (new Type[] { generatedClassType,
                          new ObjectType("org.apache.xml.serializer.SerializationHandler"),
                          new ObjectType("java.util.HashMap"),
                          new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor")}
                         )

                  , (short) 184));
         il.append( new POP() ); // Pop off returned array.

         // sh.endDocument();
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
         il.append(cg.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler",
                           "endDocument", BasicType.VOID, Type.NO_ARGS,
                           (short) 185));
         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
         end =
         il.append(cg.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler",
                           "flushPending", BasicType.VOID, Type.NO_ARGS,
                           (short) 185));
      }

      // The goto jumps past the athrow on normal completion. An Exception raised between start and
      // end lands on the athrow, which rethrows the caught exception that the handler left on the
      // stack.
      BranchInstruction toReturn = InstructionFactory.createBranchInstruction(
               (short) 167 /* goto */, null);
      il.append(toReturn);
      InstructionHandle throwable = il.append(new ATHROW());
      toReturn.setTarget(il.append(InstructionFactory.createReturn(BasicType.VOID)));

      // Only java.lang.Exception and its subclasses are covered; an Error thrown in the range
      // passes through without the handler.
      transform.addExceptionHandler(start, end, throwable,
               new ObjectType("java.lang.Exception"));
      transform.setMaxStack();
      transform.setMaxLocals();
      cg.m_cg.addMethod(transform.getMethod());
      il.dispose(); // Reuse instruction list

      // Under overlap detection, getMainFacadeName returns rootClassName as a constant baked into
      // the class.
      if (settings.isOverlapDetection()) {
         MethodGen mainFacade = new MethodGen(9 /* public static */,
                  new ObjectType("java.lang.String"), new Type[0], new String[0],
                  "getMainFacadeName", outputClassName, il, cg.m_cpg);

         il.append(new PUSH(cg.m_cpg, rootClassName));
         il.append(InstructionFactory.createReturn(new ObjectType("java.lang.String")));
         mainFacade.setMaxStack();
         mainFacade.setMaxLocals();
         cg.m_cg.addMethod(mainFacade.getMethod());
         il.dispose(); // Reuse instruction list
      }

      // getFacadeFunctorIndex returns this class's partitionIndex as a constant; for partition 2
      // it pushes 2 and returns it.
      if (settings.isOverlapDetection()) {
         MethodGen getFunctorIndex = new MethodGen(9 /* public static */,
                  BasicType.INT, new Type[0], new String[0],
                  "getFacadeFunctorIndex", outputClassName, il, cg.m_cpg);

         il.append(new PUSH(cg.m_cpg, partitionIndex));
         il.append(InstructionFactory.createReturn(BasicType.INT));
         getFunctorIndex.setMaxStack();
         getFunctorIndex.setMaxLocals();
         cg.m_cg.addMethod(getFunctorIndex.getMethod());
         il.dispose(); // Reuse instruction list
      }

      // setFunctorIndex stores its int argument into the instance field m_functorIndex declared
      // later in this method.
      if (settings.isOverlapDetection()) {
         MethodGen setFunctorIndex = new MethodGen(1 /* public */,
                  BasicType.VOID, new Type[]{BasicType.INT}, new String[]{"index"},
                  "setFunctorIndex", outputClassName, il, cg.m_cpg);

         il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
         il.append(InstructionFactory.createLoad(BasicType.INT, 1));
         il.append(cg.m_if.createFieldAccess(outputClassName,
                  "m_functorIndex", BasicType.INT, (short) 181));
         il.append(InstructionFactory.createReturn(BasicType.VOID));
         setFunctorIndex.setMaxStack();
         setFunctorIndex.setMaxLocals();
         cg.m_cg.addMethod(setFunctorIndex.getMethod());
         il.dispose(); // Reuse instruction list
      }

      // Body of translet constructor
      MethodGen constructor = new MethodGen(1 /* public */,
            BasicType.VOID, Type.NO_ARGS, null, "<init>", outputClassName, il,
            cg.m_cpg);
      // The constructor first calls the base class constructor, then copies the four static xdm
      // tables, which <clinit> has already filled, into the inherited instance fields.
      ilb.appendALoad(0);
      ilb.appendInvokeConstructor(cgh.getClassName());
      ilb.appendALoad(0);
      ilb.appendGetStatic(outputClassName, "s_xdm_names", s_stringArrayType);
      ilb.appendPutField(XSLTLinker.s_stringArrayType, "namesArray", cgh.getClassName());

      ilb.appendALoad(0);
      ilb.appendGetStatic(outputClassName, "s_xdm_uris", s_stringArrayType);
      ilb.appendPutField(XSLTLinker.s_stringArrayType, "urisArray", cgh.getClassName());

      ilb.appendALoad(0);
      ilb.appendGetStatic(outputClassName, "s_xdm_types", s_intArrayType);
      ilb.appendPutField(XSLTLinker.s_intArrayType, "typesArray", cgh.getClassName());

      ilb.appendALoad(0);
      ilb.appendGetStatic(outputClassName, "s_xdm_namespaces", s_stringArrayType);
      ilb.appendPutField(XSLTLinker.s_stringArrayType, "namespaceArray", cgh.getClassName());

      ilb.appendALoad(0);
      // transletVersion is copied from the base class's static XDM_SUPPORT_VERSION.
      ilb.appendGetStatic(cgh.getClassName(), "XDM_SUPPORT_VERSION", BasicType.INT);
      ilb.appendPutField(BasicType.INT, "transletVersion", cgh.getClassName());

      // The functor index is set before the setup calls, because each setup function receives
      // m_functorIndex as an extra argument under overlap detection.
      if (settings.isOverlapDetection()) {
         // set this.m_functorIndex
         ilb.appendALoad(0);
         ilb.appendInvokeStatic(outputClassName, "getFacadeFunctorIndex", BasicType.INT);
         ilb.appendInvokeMethod(outputClassName, "setFunctorIndex",
                  BasicType.VOID, new Type[]{BasicType.INT});
      }

      // this.outputFormatName2Properties = setupOutput($RT);
      ilb.appendALoad(0);
      ilb.appendALoad(0);
      if (settings.isOverlapDetection()) {
         ilb.appendALoad(0);
         ilb.appendGetField(outputClassName, "m_functorIndex", BasicType.INT);
      }
      ObjectType outputPropertiesType = new ObjectType("com.ibm.xtq.xslt.runtime.OutputProperties");
      ilb.appendInvokeStatic(cgh.getClassName(),
         Function.generateFunctionName(cgh,
           stylesheetClassName + '$' + XSLTLinker.SETUP_OUTPUT_FUNC),
               outputPropertiesType, settings.isOverlapDetection()
                  ? new Type[]{generatedClassType, BasicType.INT}
                  : new Type[]{generatedClassType});
      ilb.appendPutField(outputPropertiesType, "outputFormatName2Properties", cgh.getClassName());

      // this.m_whitespaceRules = whitespaceRules($RT);
      ilb.appendALoad(0);
      ilb.appendALoad(0);
      if (settings.isOverlapDetection()) {
         ilb.appendALoad(0);
         ilb.appendGetField(outputClassName, "m_functorIndex", BasicType.INT);
      }
      // The array type uses the binary name with $ because WhitespaceRule is a nested class of
      // WhitespaceHelper.
      ArrayType whitespaceRulesType = new ArrayType("com.ibm.xtq.xslt.translator.WhitespaceHelper$WhitespaceRule",1);
      ilb.appendInvokeStatic(cgh.getClassName(),
               Function.generateFunctionName(cgh, stylesheetClassName + "$" + XSLTLinker.WHITESPACE_RULES_FUNC),
               whitespaceRulesType, settings.isOverlapDetection()
                  ? new Type[]{generatedClassType, BasicType.INT}
                  : new Type[]{generatedClassType});
      ilb.appendPutField(whitespaceRulesType, "m_whitespaceRules", cgh.getClassName());

      // setNSPrefixCounter(get-ns-prefix-counter($RT));
      ilb.appendALoad(0);
      ilb.appendALoad(0);
      if (settings.isOverlapDetection()) {
         ilb.appendALoad(0);
         ilb.appendGetField(outputClassName, "m_functorIndex", BasicType.INT);
      }
      ObjectType counterType = new ObjectType(Counter.class.getName());
      // The counter returned by the stylesheet's get-ns-prefix-counter function is passed straight
      // to setNSPrefixCounter on the base class.
      ilb.appendInvokeStatic(cgh.getClassName(),
         Function.generateFunctionName(cgh,
            stylesheetClassName + '$' + "get-ns-prefix-counter"),
               counterType, settings.isOverlapDetection()
                  ? new Type[]{generatedClassType, BasicType.INT}
                  : new Type[]{generatedClassType});
      ilb.appendInvokeMethod(cgh.getClassName(), "setNSPrefixCounter", BasicType.VOID, counterType);

      // Initialize char array for buffering.
      ilb.appendALoad(0); // For putfield below
      // Every instance starts with a 32768-char reusable buffer; main$stream may replace it with
      // the array it returns.
      ilb.appendConstant(32768);
      ilb.appendNewArray(BasicType.CHAR);
      ilb.appendPutField(BCELCodeGenerationHelper.s_charArrayType, "m_reusableBuffer", outputClassName);

      ilb.appendReturn();
      constructor.setMaxStack();
      constructor.setMaxLocals();
      cg.m_cg.addMethod(constructor.getMethod());
      il.dispose();

      // m_functorIndex exists only under overlap detection, matching the only paths that read or
      // write it.
      if (settings.isOverlapDetection()) {
         FieldGen fg = new FieldGen(1 /* public */,
                  BasicType.INT, "m_functorIndex", cg.m_cpg);
         cg.m_cg.addField(fg.getField());
      }
      FieldGen fg = new FieldGen(1 /* public */,
            BCELCodeGenerationHelper.s_charArrayType,
            "m_reusableBuffer", cg.m_cpg);
      cg.m_cg.addField(fg.getField());
      // The four static table fields are filled once in <clinit> and shared by all instances of
      // this class.
      fg = new FieldGen(8 /* static */, s_stringArrayType, "s_xdm_names", cg.m_cpg);
      cg.m_cg.addField(fg.getField());
      fg = new FieldGen(8 /* static */, s_stringArrayType, "s_xdm_uris", cg.m_cpg);
      cg.m_cg.addField(fg.getField());
      fg = new FieldGen(8 /* static */, s_intArrayType, "s_xdm_types", cg.m_cpg);
      cg.m_cg.addField(fg.getField());
      fg = new FieldGen(8 /* static */, s_stringArrayType, "s_xdm_namespaces", cg.m_cpg);
      cg.m_cg.addField(fg.getField());

      // public static final version field, set in <clinit>
      fg = new FieldGen(25 /* public static final */, BasicType.STRING, "XYLEM_RTLIB_VERSION", cg.m_cpg);
      cg.m_cg.addField(fg.getField());

      // <clinit>
      MethodGen staticConstructor = new MethodGen(8 /* static */,
            BasicType.VOID, Type.NO_ARGS, null, "<clinit>", outputClassName, il,
            cg.m_cpg);

      // Each xdm table function is called with null as its $RT argument, because no instance
      // exists during class initialization.
      ilb.appendNull();
      ilb.appendInvokeStatic(outputClassName,
               Function.generateFunctionName(cgh, stylesheetClassName + "$xdm-names"),
               s_stringArrayType, generatedClassType);
      ilb.appendPutStatic(outputClassName, "s_xdm_names", s_stringArrayType);

      ilb.appendNull();
      ilb.appendInvokeStatic(outputClassName,
               Function.generateFunctionName(cgh, stylesheetClassName + "$xdm-uris"),
               s_stringArrayType, generatedClassType);
      ilb.appendPutStatic(outputClassName, "s_xdm_uris", s_stringArrayType);

      ilb.appendNull();
      ilb.appendInvokeStatic(outputClassName,
               Function.generateFunctionName(cgh, stylesheetClassName + "$xdm-types"),
               s_intArrayType, generatedClassType);
      ilb.appendPutStatic(outputClassName, "s_xdm_types", s_intArrayType);

      ilb.appendNull();
      ilb.appendInvokeStatic(outputClassName,
               Function.generateFunctionName(cgh, stylesheetClassName + "$xdm-namespaces"),
               s_stringArrayType, generatedClassType);
      ilb.appendPutStatic(outputClassName, "s_xdm_namespaces", s_stringArrayType);

      // The same version literal is emitted by generateSpecificTranslet for Java-source translets.
      ilb.appendConstant("Gustav-Mon-Jan-22-06:03:25-EST-2007");
      ilb.appendPutStatic(outputClassName, "XYLEM_RTLIB_VERSION", BasicType.STRING);

      ilb.appendReturn();
      staticConstructor.setMaxStack();
      staticConstructor.setMaxLocals();
      cg.m_cg.addMethod(staticConstructor.getMethod());
      il.dispose();

      // The finished class is handed back to the helper, which passes it to the class collector.
      cgh.completeClassGeneration(cg);
   }

   /**
    * Runs input type specialization for 2.0 only when a type store is set. It analyzes and
    * converts the program from module$main using an Analyzer over the store, then runs
    * optimizeXSLTCode rooted at main without dumps.
    */
   protected static final void do20TypeSpecialization(Module module, Program program) {
      if (s_typeStore == null) {
         return;
      }

      s_logger.info("do input specialization '" + module.getName() + "'");
      Function mainFunc = program.getFunction(module.getName()+"$main");
      ConversionEngine.analyzeAndConvert(module.getName(), program, mainFunc,
               new Analyzer(s_typeStore), false);
      optimizeXSLTCode(module.getName(), program, mainFunc, false);
   }

   /**
    * Unqualified stylesheet function names that the generated translets call directly;
    * setupStandardExports qualifies each with the module name.
    */
   private static final String[] s_functionsToExport = new String[] {
      "xdm-namespaces",
      "xdm-node-counter-fields",
      "xdm-names",
      "xdm-types",
      "xdm-uris",
      "xdm-encoding",
      "main",
      "build_keys",
      "FTDCoerce",
      "get-document-adt",
      "setupOutput",
      "whitespaceRules",
      "setupCharacterMaps",
      "get-ns-prefix-counter"
   };

   /**
    * Forces generation of every standard export that exists under moduleName; names with no
    * matching function are skipped, so optional ones such as setupCharacterMaps may be absent.
    */
   public static final void setupStandardExports(String moduleName,
                                                 Program program) {
      for (int i = 0; i < s_functionsToExport.length; i++) {
         Function function = program.getFunction(ModuleImportDirective.translateFunctionName(s_functionsToExport[i], moduleName));
         if (function != null) {
            program.forceFunctionGeneration(function);
         }
      }
   }

   /**
    * Runtime library functions that must be generated even when no stylesheet code calls them.
    */
   private static final String[] RUNTIME_EXPORTS = new String[] {
      "handle-rtf",
      "string-to-sax-event",
      "processSAXEvents-text",
      "playback-sax-events",
   };

   /**
    * Forces generation of each runtime export. Every name must resolve to a function, since there
    * is no null check, and polymorphic functions are not forced.
    */
   protected static final void setupRuntimeLibraryExports(Module runtimeModule,
                                                          Program program) {
      for (int i = 0; i < RUNTIME_EXPORTS.length; i++) {
         Function function = program.getFunction(ModuleImportDirective.translateFunctionName(RUNTIME_EXPORTS[i], runtimeModule));
         if (!function.isPolymorphic()) {
            program.forceFunctionGeneration(function);
         }
      }
   }

   /**
    * For every function signature of the functor, adds a program function named prefix$name with
    * parameters x0 to xn that forwards to the module function call prefix.name; for example, f
    * with two parameters under prefix s_ becomes s_$f(x0, x1) calling s_.f(x0, x1).
    */
   protected static final void createFunctorInstantiationWrappers(Program program, Module module, String prefix, Functor functor) {
      for (FunctionSignature fs : (Collection<FunctionSignature>) functor.getSignature().m_functionSignatures.values()) {
         com.ibm.xylem.Type[] paramTypes = fs.getParameterTypes();
         Binding[] bindings = new Binding[paramTypes.length];
         Instruction[] vars = new Instruction[paramTypes.length];
         for (int i = 0; i < bindings.length; i++) {
            bindings[i] = new Binding("x"+i, paramTypes[i]);
            vars[i] = new IdentifierInstruction("x"+i);
         }
         program.addFunction(new Function(prefix+"$"+fs.getFunctionName(), bindings,
                  new ModuleFunctionCallInstruction(prefix,
                           fs.getFunctionName(), vars)));
      }
   }

   /**
    * Links several stylesheet modules against one functor into a single program and generates Java
    * source for all of them. Each stylesheet is applied to the functor under its name plus an
    * underscore, gets forwarding wrappers and standard exports, and contributes its main as an
    * optimization root. The modules' xdm tables are merged into the functor body before
    * flattening. modules must hold at least one entry, because the first one names the base class.
    */
   public static final void compileProgram(Functor functor, Module[] modules,
                                           Module runtimeModule, XSLTLinkerSettings settings)
                throws Exception
   {
      ModuleSignature mainSignature = new ModuleSignature("");
      Program program = new Program(mainSignature);

      program.addModule(runtimeModule);
      program.addFunctor(functor);

      HashSet main = new HashSet();

      for (int i = 0; i < modules.length; i++) {
         Module stylesheet = modules[i];
         program.addModule(stylesheet);

         String stylesheetClassName = stylesheet.getName()+"_";
         // The directive instantiates the functor with this stylesheet as its argument under the
         // name stylesheetName_, which the wrappers and exports below use as their prefix.
         program.addModuleImportDirective(new FunctorApplicationDirective(stylesheetClassName, functor.getSignature(),
                  functor.getName(), new String[] { stylesheet.getName() }));

         createFunctorInstantiationWrappers(program, stylesheet, stylesheetClassName, functor);

         setupStandardExports(stylesheetClassName, program);

         main.add(stylesheetClassName+"$main");
      }

      // Tables are merged before flattening, so each module is still separate when its index
      // references are remapped.
      consolidateXDMTables(modules, functor.getBody());

      ModuleLinker.flattenModules(program);

      setupRuntimeLibraryExports(runtimeModule, program);
      program.typeCheckReduced();
      program.removeFunctionDerivativeInformation();
      program.removeDeadFunctions();

      // Every stylesheet's main is a root, so each one survives dead-code removal and is
      // optimized.
      OptimizationRegimen optimizer = new StandardOptimizationRegimen();

      optimizer.doOptimizations(settings, program, main
                              , settings.getOutputDir(), modules[0].getName(), modules[0]);

      String baseClassName = modules[0].getName()+"_Common";

      // Create file
      File baseFile = new File(settings.getOutputDir(), baseClassName+".java");
      // This path always writes Java source, whatever target language the settings name.
      FileWriter fout = new FileWriter(baseFile);

      PrintWriter writer = new PrintWriter(fout);

      s_logger.debug("generating translet header");
      DataFlowCodeGenerationHelper cgh = new DataFlowCodeGenerationHelper(
               baseClassName, settings.getCodeGenerationSettings());
      generateTransletHeader(settings, cgh, program, writer,
                            baseClassName, modules[0]);

      MemoryEfficientBuffer mem
      = MemoryEfficientBuffer.obtainBuffer();
      program.generateCodeBasedOnDataFlow(cgh, writer, mem);

      // As in compileProgram2, the base class is closed before the buffered text is released.
      writer.write("}\n");
      mem.releaseAndWriteOut(writer);

      writer.close();
      fout.close();

      ArrayList javaFiles = new ArrayList();

      File basePath = baseFile.getParentFile();
      javaFiles.add(baseFile.getName());

      for (int i = 0; i < modules.length; i++) {
         Module stylesheet = modules[i];
         // Each stylesheet gets its own translet class at partition index 0 with no explicit class
         // name, so each is named after its module.
         File[] javaCodeFilenames = generateSpecificTranslet(settings, "", baseClassName,
                  stylesheet.getName()+"_$", stylesheet, program.getFunction(stylesheet.getName()+"_$main")
                  , cgh, 0, null, null);
         for (int j = 0; j < javaCodeFilenames.length; j++) {
            File javaFile = javaCodeFilenames[j];
            javaFiles.add(javaFile.getName());
         }
      }

      s_logger.info("Guard Functions: " + SerializationHelper.getGuardCountDesc());

      // Call javac here..
      int errors = JavaC.compile(basePath, (String[]) javaFiles.toArray(new String[0]),
               settings.getOutputDir(), null, settings.getCodeGenerationSettings().getJavaCSettings());
      // javac failures are only logged here; no exception reaches the caller.
      if (errors != 0) {
         s_logger.error("javac failed");
      }
   }

   /**
    * Writes the opening of the abstract common base class, which extends className_Partition0; the
    * caller writes the closing brace. For 1.0 it declares the reusable buffer, an empty topLevel,
    * recycle delegation and one null NodeCounter field per name from xdm-node-counter-fields. For
    * other versions it emits the converter helpers from TranslatorUtilities instead.
    */
   protected static void generateTransletHeader(XSLTLinkerSettings settings,
         DataFlowCodeGenerationHelper cgh, Program program, PrintWriter writer,
         String className, Module module)
   {
      program.setClassName(className);
      if (settings.getVersion().equals("1.0")) {
         writer.println("abstract class " + className + " extends "
                  + className + "_Partition0 {\n"
                  + "char[] m_reusableBuffer = new char[32768];\n");
         writer.println("public void topLevel(com.ibm.xtq.xml.xdm.XDMCursor cursor, "
               + "org.apache.xml.serializer.SerializationHandler sh)\n"
               + "   throws com.ibm.xtq.xslt.runtime.TransletException {\n}\n"
               + "static public final void __xylem_postStatic() {}\n"
               + "public void recycle() {\n"
               + "   __xylem_recycle();\n"
               + "}\n");

         String[] fieldNames = retrieveXDMStringArray(program.getFunction(module.getName()+
                  "$xdm-node-counter-fields"));
         for (int i = 0; i < fieldNames.length; i++) {
            writer.println("com.ibm.xtq.xslt.runtime.NodeCounter " + fieldNames[i] + " = null;\n");
         }
      } else {
         program.setClassName(className);
         writer.println("abstract class " + className + " extends "
                  + className + "_Partition0 {\n"
                  + "static public final void __xylem_postStatic() {}\n"
                  + "public void recycle() {\n"
                  + "   __xylem_recycle();\n"
                  + "}\n"
                  );
         Function df;
         // When the program defines xslt1$base-prefixes with a body, its string content is passed
         // to the SAX-event converter; otherwise the converter is generated with no prefixes.
         if ((df = program.getFunction("xslt1$base-prefixes")
                 ) != null && df.getBody() != null) {
            TranslatorUtilities.generateSAXEventToSerializationHandlerConverter(
                     writer, ((StreamInstruction) df.getBody()).getStringContent());
         } else {
            TranslatorUtilities.generateSAXEventToSerializationHandlerConverter(writer);
         }

         TranslatorUtilities.generateCursorToStreamConverter(writer);
         TranslatorUtilities.generateCheckNamespaceNodes(writer);
         TranslatorUtilities.generatePopulateElement(writer, cgh);
         TranslatorUtilities.generatePopulateDocumentFragment(writer, cgh);
      }
   }

   // return the generated files
   protected static  File[] generateSpecificTranslet(XSLTLinkerSettings settings,
         String uniqueID, String baseClassName, String stylesheetClassName,
         Module module, Function rootFunction, DataFlowCodeGenerationHelper cgh,
         int partitionIndex, String outputClassName, String rootClassName)
   throws Exception {
      boolean rtf          = !settings.isStreamResultOnly();

      ArrayList transletGeneratedFiles = new ArrayList();

      File outputDir = settings.getOutputDir();

      String outputClassName2 = module.getName();
      if (outputClassName != null) {
         outputClassName2 = outputClassName;
      } else if (settings.isOverlapDetection()) {
         outputClassName2 += "_"+partitionIndex;
      }

      // sb holds the version constant and banner main. It is printed into whichever class is
      // written first and then emptied, so with a proxy the _Proxied class gets neither.
      StringBuffer sb = new StringBuffer();

      sb.append(" public static final String XYLEM_RTLIB_VERSION=\"Gustav-Mon-Jan-22-06:03:25-EST-2007\";\n");
      sb.append(" public static void main(String[] args) {\n");
      sb.append("   System.err.println(\"XSLT generated translet '"+outputClassName2+"'\");\n");
      // Double quotes in the version text become single quotes and backslashes become slashes, so
      // the generated string literal stays valid Java.
      sb.append("   System.err.println(\""+ RuntimeLibrary.verboseVersionWithCopyright().replace('"', '\'').replace('\\', '/') + "\");\n");
      sb.append(" }\n");

      String realClassName = outputClassName2;

      // Only 1.0 stylesheets get a proxy. The proxy keeps the public class name, and the real
      // translet becomes name_Proxied.
      if (settings.isGenerateClassLoadingProxy() && settings.getVersion().equals("1.0")) {
         File proxyTranslet = new File(outputDir, outputClassName2+".java");
         FileWriter fout2 = new FileWriter(proxyTranslet);
         PrintWriter writer2 = new PrintWriter(fout2);

         writer2.println("final public class " + outputClassName2 + " extends com.ibm.xtq.xslt.runtime.ProxyTranslet \n");
         if (settings.isOverlapDetection()) {
            writer2.println("implements "+IFunctorTranslet.class.getName());
         }
         writer2.println("{");
         writer2.println("static {");
         writer2.println("try {");
         // The generated static block loads the constants partition classes from the highest index
         // down to 0 and ignores any that are missing; for index 2 it loads Partition2,
         // Partition1, then Partition0.
         for (int i = cgh.getConstantClassIndex(); i >= 0; i--) {
            writer2.println("Class.forName(\"" + cgh.getConstantsClassPrefix()
                     + "Partition" + i + "\");");
         }
         writer2.println("} catch (ClassNotFoundException e) {} ");
         // The proxy constructor instantiates name_Proxied by reflection, copies its tables, and
         // checks the library version; any of the three reflection failures becomes a
         // RuntimeException naming the class.
         writer2.println("}\npublic "+outputClassName2+"() {\n"
                  + "try {\n"
                  + TRANSLET_BASE_CLASS+" p = ("+TRANSLET_BASE_CLASS+")(Class.forName(\""
                  + outputClassName2 +"_Proxied"+ "\").newInstance());\n"
                  + "proxied = p;\n"
                  + "namesArray = p.getNamesArray();\n"
                  + "urisArray = p.getUrisArray();\n"
                  + "typesArray = p.getTypesArray();\n"
                  + "namespaceArray = p.getNamespaceArray();\n"
                  + "transletVersion = XDM_SUPPORT_VERSION;\n"
                  + "} catch (ClassNotFoundException e) {e.printStackTrace(); throw new RuntimeException(\"Error Loading "+outputClassName2
                  + "\");} catch(InstantiationException e){e.printStackTrace(); throw new RuntimeException(\"Error Loading "+outputClassName2
                  + "\");} catch(IllegalAccessException e) {e.printStackTrace(); throw new RuntimeException(\"Error Loading "+outputClassName2
                  + "\");}//Not sure what to properly do with these\n"
                  + RuntimeLibrary.class.getName() + ".checkVersion(XYLEM_RTLIB_VERSION);\n"
                  + "}\n");
         writer2.print(sb.toString());
         sb.setLength(0);
         if (settings.isOverlapDetection()) {
            writer2.println("public static String getMainFacadeName() { return \""+rootClassName+"\"; }");
            writer2.println("public static int getFacadeFunctorIndex() { return "+partitionIndex+"; }");
            // delegate to the proxied class
            writer2.println("public void setFunctorIndex(int index) { proxied.setFunctorIndex(index); }");
         }
         writer2.println("}\n");

         writer2.close();
         fout2.close();

         transletGeneratedFiles.add(proxyTranslet);

         realClassName = outputClassName2+"_Proxied";
      }

      // Create file
      File translet = new File(outputDir, realClassName+".java");
      FileWriter fout2 = new FileWriter(translet);
      PrintWriter writer2 = new PrintWriter(fout2);

      // Create class header and constructor
      writer2.println("final public class " + realClassName + " extends " + baseClassName);
      if (settings.isOverlapDetection()) {
         writer2.println("implements "+IFunctorTranslet.class.getName());
      }
      // The static initializer builds a throwaway instance to pass as the $RT argument to the xdm
      // table functions. The constructor then copies the tables and the base class's
      // XDM_SUPPORT_VERSION, and appends the settings' constructor code buffer.
      writer2.println(" {\nstatic String[] s_xdm_names;\nstatic String[] s_xdm_uris;\nstatic int[] s_xdm_types;\nstatic String[] s_xdm_namespaces;\n"
            + "static {\n"
            + "final "+realClassName+" junk = new "+realClassName+"();\n"
            + "s_xdm_names = "
            + Function.generateFunctionName(cgh, stylesheetClassName+"xdm-names")
            + "(junk);\n"
            + "s_xdm_uris = "
            + Function.generateFunctionName(cgh, stylesheetClassName+"xdm-uris")
            + "(junk);\n"
            + "s_xdm_types = "
            + Function.generateFunctionName(cgh, stylesheetClassName+"xdm-types")
            + "(junk);\n"
            + "s_xdm_namespaces = "
            + Function.generateFunctionName(cgh, stylesheetClassName+"xdm-namespaces")
            + "(junk);\n"
            + "}\n"
            + "char[] m_reusableBuffer = new char[32768];\n"
            + "public "+realClassName+"() {\n"
            + "namesArray = s_xdm_names;\n"
            + "urisArray = s_xdm_uris;\n"
            + "typesArray = s_xdm_types;\n"
            + "namespaceArray = s_xdm_namespaces;\n"
            + "transletVersion = XDM_SUPPORT_VERSION;\n"
            + (Object) settings.getConstructorCodeBuffer()
            + (module.getFunctionSignature(XSLTLinker.SETUP_OUTPUT_FUNC) == null
                ? "// needs "+XSLTLinker.SETUP_OUTPUT_FUNC+"\n"
                : "outputFormatName2Properties = "
                   + Function.generateFunctionName(cgh, stylesheetClassName+XSLTLinker.SETUP_OUTPUT_FUNC)
                   + "(this"+(settings.isOverlapDetection() ? (", " + partitionIndex) : "")+");\n")
            + (module.getFunctionSignature(XSLTLinker.WHITESPACE_RULES_FUNC) == null
                ? "// needs "+XSLTLinker.WHITESPACE_RULES_FUNC+"\n"
                : "m_whitespaceRules = "
                   + Function.generateFunctionName(cgh, stylesheetClassName+XSLTLinker.WHITESPACE_RULES_FUNC)
                   + "(this"+(settings.isOverlapDetection() ? (", " + partitionIndex) : "")+");\n")
            + (module.getFunctionSignature(XSLTLinker.SETUP_CHARACTERMAPS_FUNC) == null
               ? "// needs "+XSLTLinker.SETUP_CHARACTERMAPS_FUNC+"\n"
               : "m_charMapManager = "
               + Function.generateFunctionName(cgh, stylesheetClassName+XSLTLinker.SETUP_CHARACTERMAPS_FUNC)
               + "(this"+(settings.isOverlapDetection() ? (", " + partitionIndex) : "")+");\n")
            + (module.getFunctionSignature("get-ns-prefix-counter") == null
                ? "// no get-ns-prefix-counter function\n"
                : ("setNSPrefixCounter("
                   + Function.generateFunctionName(cgh, stylesheetClassName+"get-ns-prefix-counter")
                   + "(this"+(settings.isOverlapDetection() ? (", " + partitionIndex) : "")+"));\n"))
            + "}\n"
      );

      writer2.print(sb.toString());
      sb.setLength(0);
      if (settings.isOverlapDetection()) {
         writer2.println("public static String getMainFacadeName() { return \""+rootClassName+"\"; }");
         writer2.println("public static int getFacadeFunctorIndex() { return "+partitionIndex+"; }");
         // Each class starts with m_functorIndex set to its own partition index, and
         // setFunctorIndex can change it later.
         writer2.println("private int m_functorIndex = "+partitionIndex+";");
         writer2.println("public void setFunctorIndex(int index) { m_functorIndex = index; }");
      }

      // Create method header

      writer2.println("public void transform(com.ibm.xtq.xml.xdm.XDMCursor documentCursor, "
         + "org.apache.xml.serializer.SerializationHandler[] handlers)\n"
                + "   throws com.ibm.xtq.xslt.runtime.TransletException {\n}\n");

      // In stylesheet-specific SAX mode, the Source argument is cast to StreamSource and named
      // __current__, so main can receive it through that parameter name.
      String extraStatement = "";
      if (settings.isStylesheetSpecificSAX()) {
         extraStatement = "   javax.xml.transform.stream.StreamSource __current__ = (javax.xml.transform.stream.StreamSource)source;\n";
      }
      // In stylesheet-specific SAX mode, the cursor-based transform always throws
      // UnsupportedOperationException, and only the Source-based transform does work.
      if (settings.getVersion().equals("1.0")) {
         writer2.print((settings.isStylesheetSpecificSAX() ? ("public void transform("
         + "com.ibm.xtq.xml.xdm.XDMCursor documentCursor, "
         + "com.ibm.xtq.xml.xdm.XDMCursor cursor, "
         + "org.apache.xml.serializer.SerializationHandler sh)\n"
         + "   throws com.ibm.xtq.xslt.runtime.TransletException {"
            + " throw new UnsupportedOperationException(); }"
         + "\n\npublic void transform(javax.xml.transform.Source source, "
         + "org.apache.xml.serializer.SerializationHandler sh)\n"
         + "   throws com.ibm.xtq.xslt.runtime.TransletException {\n"
         + extraStatement) :
               ("public void transform("
               + "com.ibm.xtq.xml.xdm.XDMCursor documentCursor, "
               + "com.ibm.xtq.xml.xdm.XDMCursor cursor, "
               + "org.apache.xml.serializer.SerializationHandler sh)\n"
               + "   throws com.ibm.xtq.xslt.runtime.TransletException {\n"
               + "   com.ibm.xtq.xml.xdm.XDMCursor __current__ = cursor;\n"))

               + "   try {\n"
               + (rtf ? (
                     "      sh.startDocument();\n"
                     + "      "+ Function.generateFunctionName(cgh, stylesheetClassName+"main")
                     + "(" + getMainParamList(settings, rootFunction)
                     + "); sh.endDocument(); sh.flushPending();\n")
                     :
                        ("      sh.startDocument();\n      m_reusableBuffer = "
                                            + Function.generateFunctionName(cgh, stylesheetClassName
                                            + "main") + "$stream(" + getMainParamList(settings, rootFunction)
                                            + ", m_reusableBuffer, 0);\n"
                                            + "      sh.getWriter().write("
                                            + "m_reusableBuffer, 0, m_tls_stream_size); sh.getWriter().flush(); \n"))
             + (cgh.getSettings().isFunctionCallTracing()
             ? "m_reusableBuffer = new char[32768];\n"
             : "")
               + "   } catch (Exception e) { throw new com.ibm.xtq.xslt.runtime.TransletException(e); }\n"
               + "}\n");
      } else {
         // For versions other than 1.0, the class reports whether input type annotations are
         // preserved, keeps an in-scope schema model shared by all instances, and computes the
         // context position and size from the root cursor before calling main.
         writer2.print(("public boolean getShouldTypeAnnotateTree(){ return "
                  + (module.getPreserveInputTypeAnnotations() ? "true" : "false") + "; }"));

         writer2.print("private static org.apache.xerces.xs.XSModel s_inScopeSchemaModel;\n");
         writer2.print("public static void setInScopeSchemaModel(org.apache.xerces.xs.XSModel model) {\n    s_inScopeSchemaModel = model;\n}\n");
         writer2.print("public org.apache.xerces.xs.XSModel getInScopeSchemaModel() {\n    return s_inScopeSchemaModel;\n}\n");
         writer2.print(("public void transform("
                  + "com.ibm.xtq.xml.xdm.XDMCursor documentCursor, "
                  + "com.ibm.xtq.xml.xdm.XDMCursor cursor, "
                  + "org.apache.xml.serializer.SerializationHandler sh)\n"
                  + "   throws com.ibm.xtq.xslt.runtime.TransletException {\n"
                  + "   com.ibm.xtq.xml.xdm.XDMCursor __rootcursor__;\n"
                  + "   __rootcursor__ = cursor;\n"
                  + "   int __contextposition__ = com.ibm.xtq.xslt.runtime.BasisLibrary.positionF(__rootcursor__);\n"
                  + "   int __contextlast__ = __rootcursor__.getLength();\n"
                  + "   try {\n")
                  +
                  (rtf ? (
                        "      playbackSAXEvents("+ Function.generateFunctionName(cgh, stylesheetClassName+"main")
                        + "(this, __rootcursor__, __contextposition__, __contextlast__), sh);\n")
                        :
                           ("      sh.startDocument(); sh.endDocument(); sh.getWriter().write("
                           + Function.generateFunctionName(cgh, stylesheetClassName+"main") + "(this, __rootcursor__, __contextposition__, __contextlast__)); sh.getWriter().flush(); \n"))
                           + "   } catch (Exception e) { throw new com.ibm.xtq.xslt.runtime.TransletException(e); }\n"
                           + "}\n");
      }
      writer2.print("}\n");
      writer2.close();
      fout2.close();

      transletGeneratedFiles.add(translet);

      return (File[])transletGeneratedFiles.toArray(new File[0]);
   }

   /**
    * Builds the argument text for the generated call to main: this, then m_functorIndex under
    * overlap detection, then the remaining parameter names of rootFunction. Under overlap
    * detection the first parameter is skipped because m_functorIndex takes its place; for example,
    * parameters [idx, __current__] give "this, m_functorIndex, __current__". Parameter names are
    * emitted as Java identifiers, so they must name variables in scope in the generated transform,
    * such as __current__.
    */
   private static String getMainParamList(XSLTLinkerSettings settings,
                                          Function rootFunction) {
      StringBuffer sb = new StringBuffer("this");

      int pindex  = 0;
      if (settings.isOverlapDetection()) {
         sb.append(", m_functorIndex");
         pindex ++;
      }

      while (pindex < rootFunction.m_parameters.length) {
         sb.append(", ");
         sb.append(rootFunction.m_parameters[pindex].getName());
         pindex ++;
      }

      return sb.toString();
   }

   /**
    * Evaluates a constant table function with a fresh Environment and no debugger; its body must
    * yield an IStream whose every item is a String or null. The array is sized from size().
    */
   public static final String[] retrieveXDMStringArray(Function function) {
      IStream s = (IStream) function.getBody().evaluate(new Environment(), function,
               null, false);
      String[] result = new String[s.size()];
      Iterator iterator = s.iterator();
      int i = 0;
      while (iterator.hasNext()) {
         result[i++] = (String) iterator.next();
      }
      return result;
   }

   /**
    * Evaluates the function body and casts the result to String, for constant values such as the
    * xdm encoding.
    */
   public static final String retrieveXDMString(Function function) {
      return (String) function.getBody().evaluate(new Environment(), function, null, false);
   }

   /**
    * The body must evaluate to a non-null Boolean, which is unboxed.
    */
   public static final boolean retrieveXDMBoolean(Function function) {
       return ((Boolean) function.getBody().evaluate(new Environment(), function, null, false)).booleanValue();
   }

   /**
    * Like retrieveXDMStringArray, except that each item must be a non-null Integer.
    */
   public static final int[] retrieveXDMIntArray(Function function) {
      IStream s = (IStream) function.getBody().evaluate(new Environment(), function,
               null, false);
      int[] result = new int[s.size()];
      Iterator iterator = s.iterator();
      int i = 0;
      while (iterator.hasNext()) {
         result[i++] = ((Integer) iterator.next()).intValue();
      }
      return result;
   }

   /**
    * Null-aware equality: two nulls are equal, one null never matches, and otherwise a.equals(b)
    * decides; for example, (null, null) gives true and ("x", null) gives false.
    */
   public static boolean areStringRefsEqual(Object a,String b) {
      if(a==null && b==null){
         return true;
      } else if(a==null && b!=null) {
         return false;
      } else if (a!=null && b==null) {
         return false;
      } else {
         return a.equals(b);
      }
   }

   /*
    * Merges the xdm name/uri/type tables of the given modules into the
    * tables of baseModule, remapping each module's indices.
    */
   public static void consolidateXDMTables(Module[] stylesheets, Module baseModule) {
      ArrayList names   = new ArrayList();
      ArrayList uris    = new ArrayList();
      ArrayList types   = new ArrayList();
      XDMTypeUpdater updater = new XDMTypeUpdater();

      for (int index = -1; index < stylesheets.length; index++) {
         Module stylesheet = index == -1 ? baseModule : stylesheets[index];

         String[] stylesheetNames = retrieveXDMStringArray(stylesheet.getFunction("xdm-names"));
         String[] stylesheetUris  = retrieveXDMStringArray(stylesheet.getFunction("xdm-uris"));
         int[]    stylesheetTypes = retrieveXDMIntArray(stylesheet.getFunction("xdm-types"));
         // newIndex maps each position in this module's tables to its merged position; the updater
         // applies that map to the module's code through optimize.
         int[]    newIndex = new int[stylesheetNames.length];

         for (int i = 0; i < stylesheetNames.length; i++) {
            newIndex[i] = -1;
            // A linear search over the merged tables, so the cost grows with the product of the
            // table sizes.
            for (int j = 0; j < names.size(); j++) {
               if (areStringRefsEqual(names.get(j),stylesheetNames[i]) &&
                   areStringRefsEqual(uris.get(j),stylesheetUris[i]) &&
                   types.get(j).equals(new Integer(stylesheetTypes[i]))) {
                  newIndex[i] = j;
                  break;
               }
            }
            if (newIndex[i] == -1) {
               newIndex[i] = names.size();
               names.add(stylesheetNames[i]);
               uris.add(stylesheetUris[i]);
               types.add(new Integer(stylesheetTypes[i]));
            }
         }
         updater.m_newIndices = newIndex;
         stylesheet.optimize(updater);
      }
      String[] f_names = new String[names.size()];
      names.toArray(f_names);
      String[] f_uris  = new String[uris.size()];
      uris.toArray(f_uris);

      // Only the name, URI and type tables of baseModule are replaced with the merged ones; the
      // namespace tables are not merged.
      baseModule.getFunction("xdm-names").setBody(XSLTLinker.makeStringArrayBody(f_names));
      baseModule.getFunction("xdm-uris").setBody(XSLTLinker.makeStringArrayBody(f_uris));
      baseModule.getFunction("xdm-types").setBody(XSLTLinker.makeIntArrayBody(types));
   }

   /**
    * Turns a list of Integer values into an int stream literal; each element must be an Integer.
    */
   public static final Instruction makeIntArrayBody(List arg1Array) {
      Instruction[] arg1Insts = new Instruction[arg1Array.size()];
      for (int j = 0; j < arg1Insts.length; j++) {
         arg1Insts[j] = LiteralInstruction.integerLiteral( (Integer)arg1Array.get(j) );
      }

      StreamInstruction s1 = new StreamInstruction(IntType.s_intType, arg1Insts);

      return s1;
   }

   /**
    * Builds a Java-string stream expression from an array. Each element is referenced by an
    * identifier xj bound in a let: a null element binds xj to a null string literal, while any
    * other element binds xj_ to a char-stream literal and xj to its conversion to a Java string.
    * For ["a", null], x0_ holds "a", x0 converts it, and x1 is null. reconstructLets wraps the
    * lets around the stream of identifiers.
    */
   public static final Instruction makeStringArrayBody(String[] arg1Array) {
      Instruction[] arg1Insts = new Instruction[arg1Array.length];
      List lets = new ArrayList();
      for (int j = 0; j < arg1Insts.length; j++) {
         String s = arg1Array[j];
         String name = "x"+j;
         arg1Insts[j] = new IdentifierInstruction(name);

         if (s == null) {
            // Set var to null
            LiteralInstruction li1 = new LiteralInstruction(JavaObjectType.s_javaStringType, null);
            lets.add(new LetInstruction(name, li1, null));
         } else {
            LetInstruction li5 =
               new LetInstruction(name+"_",
                  StreamInstruction.charStreamLiteral(s), null);
            lets.add(li5);

            CharStreamToJavaStringInstruction ctjs = new CharStreamToJavaStringInstruction(
                        new IdentifierInstruction(name+"_"));

            li5 =
               new LetInstruction(name, ctjs, null);
            lets.add(li5);
         }
      }
      StreamInstruction s1 = new StreamInstruction(JavaObjectType.s_javaStringType, arg1Insts);

      Instruction result = OptimizerUtilities.reconstructLets(s1, lets, false);

      return result;
   }

   public static final Instruction generateRuntimeFunctionCall(Module runtimeModule,
                                                               String functionName,
                                                               Instruction[] args) {
      // Once modules are flattened into a Program, runtime functions are called by their qualified
      // name xslt1$name; before that, they are called through the xslt1 module.
      if (runtimeModule instanceof Program) {
         return new FunctionCallInstruction("xslt1$"+functionName, args);
      } else {
         return new ModuleFunctionCallInstruction("xslt1", functionName, args);
      }
   }

   /**
    * Appends a Java statement that builds the whitespace rule array from each rule's generated
    * constructor text, separated by commas; an empty vector gives an empty array initializer.
    */
   public static void setupInput(Vector inputStrings, StringBuffer sb) {
      sb.append("setWhitespaceRules(new com.ibm.xtq.xslt.translator.WhitespaceHelper.WhitespaceRule[] {");
      for (int i = 0; i < inputStrings.size(); i++) {
         WhitespaceHelper.WhitespaceRule rule = (WhitespaceHelper.WhitespaceRule) inputStrings.get(i);
         if (i > 0) {
            sb.append(", ");
         }
         sb.append(rule.getGeneratedConstructor());
      }
      sb.append("});\n");
   }

   /**
    * Runs the 2.0 cleanup optimizers in a fixed order: repeated-expression elimination,
    * current-node-list filtering, and partial evaluation rooted at func with a fresh identifier
    * consolidator. Dead parameters and dead functions are removed afterwards. When dump is true,
    * numbered and final snapshots are written. Any Throwable leads to a program dump named
    * outputName.exception, and a StaticError is thrown.
    */
   public static void optimizeXSLTCode(String outputName, Program program, Function func, boolean dump) {
      try {
         int i = 0;
         program.optimize(new RepeatedExpressionOptimizer());
         program.optimize(new CurrentNodeListFilterOptimizer());
         XSLTPartialEvaluationOptimizer pe = new XSLTPartialEvaluationOptimizer(Collections.singleton(func.getName()));
         pe.m_ic = new IdentifierConsolidator();
         program.optimize(pe);

         s_logger.info("xslt optimizing converted code:"+i);
         DeadParameterEliminatorOptimizer.eliminateDeadParameters(program);
         program.removeDeadFunctions();

         if (dump) Program.dumpXylemFile(program,   null, outputName+".optimized."+i++);
         s_logger.info("xslt optimizing converted code:"+i);
         if (dump) Program.dumpXylemFile(program,   null, outputName+".optimized."+i++);
         s_logger.info("xslt optimizing converted code:"+i);
         if (dump) Program.dumpXylemFile(program,   null, outputName+".optimized."+i++);
         if (dump) Program.dumpXylemFile(program,   null, outputName+".optimized");
         s_logger.info("done.");
      } catch (Throwable e) {
         s_logger.error("error optimizing converted code (dumping program to "
                      + outputName + ".exception.xylem)", e);
         Program.dumpXylemFile(program, null, outputName + ".exception");
         throw new StaticError("ERR_SYSTEM", "error optimizing converted code");
      }
   }

   /**
    * Loads a .xylem program and links it under its own name with default 1.0 settings; null means
    * loading or compiling failed.
    */
   public static final String compileXylemFile(URL xylemURL) {
      try {
         Program p = loadXylemFile(xylemURL);

         if(p == null)
            return null;

         String className = p.getName();
         XSLTCompilerSettings css = new XSLTCompilerSettings();
         css.setVersion("1.0");
         XSLTLinkerSettings settings = new XSLTLinkerSettings(css);
         // A Program is passed with a null runtime module, which analyzeAndOptimizeProgram skips,
         // so the loaded file must already be complete.
         compileProgram(p, null, 1, Collections.singletonList(className), settings);

         return className;
      } catch(Exception ex) {
         s_logger.error("Error occurred compiling stylesheet " + xylemURL, ex);
         return null;
      }
   }

   /**
    * Same as the single-argument form, but uses the caller's link settings.
    */
   public static final String compileXylemFile(URL xylemURL, XSLTLinkerSettings settings) {
      try {
         Program p = loadXylemFile(xylemURL);

         if(p == null)
            return null;

         String className = p.getName();
         compileProgram(p, null, 1, Collections.singletonList(className), settings);

         return className;
      } catch(Exception ex) {
         s_logger.error("Error occurred compiling stylesheet " + xylemURL, ex);
         return null;
      }
   }

   /**
    * Parses and prepares a .xylem file. Imported modules are resolved from the current directory,
    * and forms and types are registered before parsing. If the program has no name, one is taken
    * from the URL's file part; for example, /a/b/test.xylem gives test. Every function is
    * exported, type-checked and reduced. Parse, URL and type-check errors are logged and give
    * null, while any other exception propagates.
    */
   private static Program loadXylemFile(URL xylemURL) {
      String fname = xylemURL.toString();

      s_logger.debug("loading .xylem file=" + xylemURL);

      // Only the URL text's suffix is checked; any other suffix is rejected before the file is
      // opened.
      if(!fname.endsWith(".xylem")) {
         s_logger.error("input specified is not a .xylem file: " + fname);
         return null;
      }

      try {
         LinkedList moduleSearchPath = new LinkedList();
         moduleSearchPath.addFirst((new File(".")).toURL());
         Parser parser = new Parser(new SearchPathSourceResolver(moduleSearchPath),
                  new ParserSource(xylemURL));

         FormHandler formHandler = new FormHandler();
         formHandler.registerForms(parser);

         TypeHandler typeHandler = new TypeHandler();
         typeHandler.registerTypes(parser);

         Program program = parser.parseProgram();

         s_logger.debug("parsed input .xylem successfully");

         String moduleName = program.getName();
         if(null == moduleName || moduleName.length() == 0) {
            moduleName = xylemURL.getFile();
            if(moduleName.lastIndexOf("/") > 0)
               moduleName = moduleName.substring(moduleName.lastIndexOf("/") + 1);
            if(moduleName.lastIndexOf(".xylem") > 0)
               moduleName = moduleName.substring(0, moduleName.lastIndexOf(".xylem"));
            program.setName(moduleName);
         }

         program.exportAllFunctions();
         program.typeCheck();
         program.reduce();

         return program;
      } catch(ParserException ex) {
         s_logger.error("loadXylemFile(): failed to parse " + fname, ex);
      } catch(MalformedURLException ex) {
         s_logger.error("loadXylemFile(): failed to load " + fname, ex);
      } catch(TypeCheckException ex) {
         s_logger.error("loadXylemFile(): failed to typeCheck " + fname, ex);
      }

      return null;
   }

   /**
    * Names of the stylesheet setup functions that the interpreter looks up and the generated
    * constructors call; the character-map function is the one treated as optional.
    */
   public static final String SETUP_OUTPUT_FUNC        = "setupOutput",
                              WHITESPACE_RULES_FUNC    = "whitespaceRules",
                              SETUP_CHARACTERMAPS_FUNC = "setupCharacterMaps";
}
