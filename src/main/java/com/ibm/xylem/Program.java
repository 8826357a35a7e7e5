package com.ibm.xylem;

import org.apache.bcel.generic.ClassGenException;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalFunctionGenerationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizedFunctionGenerationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.optimizers.SplitFunctions;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.ClassType;
import com.ibm.xylem.types.StreamType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The representation of a program; this is a module that can be
 * code-generated.
 *
 */
public final class Program extends Module {

    private static final long serialVersionUID = 6499428922689211647L;

    protected HashSet m_baseParameters = new HashSet();
    protected String m_generatedBaseClass = null;
    protected String m_className = "";

    static {
        // Static initializers run in text order, so logging is initialized before s_logger is
        // obtained.
        LogManager.initializeLogger();
    }

    static final Logger s_logger = Logger.getInstance(Program.class);

    public Program(ModuleSignature ms) {
        super("", null, ms);
    }

    public Program()
    {
        super();
    }

    protected void generateRequiredFunctions(CodeGeneration gen)
    {
        Iterator i=exportedFunctionsIterator();
        while (i.hasNext()) {
            Function f=(Function) i.next();
            // Class methods are skipped here; only module-level exported functions are queued.
            if (f.m_isClassMethod) continue;
            Type[] parameters=new Type[f.m_parameters.length];
            for (int j=0; j<parameters.length; j++) {
                parameters[j]=f.m_parameters[j].getBindingType();
            }
            Type ret_type=f.getReturnType().resolveType(f.getTypeEnvironment());
            // The conventional style is always queued. The stream-optimized style is added only
            // when the return type is a stream and the body supports that optimization.
            gen.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(f));
            try {
                if (ret_type instanceof StreamType) {
                    Instruction f_body=f.getBody();
                    if (f_body.supportsCodeGenerationOptimization(StreamOptimizationStyle.s_streamOptimizationStyle, f.getTypeEnvironment(), f.getBindingEnvironment())) {

                        gen.requestFunctionGeneration(new StreamOptimizedFunctionGenerationStyle(f));
                    }
                }
            } catch (Exception e) {
                s_logger.error("could not codegen for '"+f.getName()+"' ", e);
            }
        }
    }

    /**
     * Set the name of the generated base class.
     *
     * @param name The name of the generated base class.
     * @see #setClassName
     */
    public void setGeneratedBaseClass(String name) {
        m_generatedBaseClass = name;
    }

    /**
     * Set the name of the generate class.
     *
     * @param name The name of the generated class
     * @see #setGeneratedBaseClass
     */
    public void setClassName(String name) {
        m_className = name;
    }

    /**
     * Create a generate code helper to generate code for the
     * program. The helper will use default settings for the code
     * generation (eg, C++ language).
     */
    public DataFlowCodeGenerationHelper generateCodeBasedOnDataFlow(Writer out, Writer base_cppout) throws IOException {
        return generateCodeBasedOnDataFlow(out, base_cppout, false);
    }

    /**
     * Create a generate code helper to generate code for the
     * program.
     *
     *
     * @param useDynamicCompilation Use dynamic java compilation as
     * opposed to generating C++
     */
    public DataFlowCodeGenerationHelper generateCodeBasedOnDataFlow(Writer out, Writer base_cppout, boolean useDynamicCompilation) throws IOException {
        CodeGenerationSettings cgs = new CodeGenerationSettings();
        if (useDynamicCompilation) {
            cgs.setTargetLanguage(CodeGenerationSettings.TARGET_JAVA);
        }
        DataFlowCodeGenerationHelper helper = new DataFlowCodeGenerationHelper(m_className, cgs);
        generateCodeBasedOnDataFlow(helper, out, base_cppout);
        return helper;
    }

    /**
     * This is the real implementation underlying the two variants of
     * generateCodeBasedOnDataFlow. This does not create the
     * code-generation helper for you, allowing you to create a
     * helper that will help with generating code for a module more
     * complicated than just <code>Program</code>.
     */
    public void generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, Writer out, Writer base_cppout) throws IOException {

        // For class name "Foo" this prefix is "Foo_". With the default empty class name it is just
        // "_".
        helper.m_constantsClassPrefix = m_className + "_";

        // First, make a list of ADTs and generate headers for
        // them. We need to make sure that all of the object types
        // exist before generating code for functions and anything
        // else.
        ArrayList adts = new ArrayList(m_adts.values());
        // Sorting by name makes the output order independent of map iteration order.
        Collections.sort(adts, new Comparator() {
            public int compare(Object a, Object b) {
                AbstractDataType aa = (AbstractDataType) a;
                AbstractDataType bb = (AbstractDataType) b;
                return aa.getName().compareTo(bb.getName());
            }
        });
        // First generate the declarations for the (possibly
        // dynamically-generated) data types and then generate the
        // definitions.
        for (Iterator i = adts.iterator(); i.hasNext();) {
            AbstractDataType adt = (AbstractDataType) i.next();
            try {
                s_logger.debug("Generating adt="+adt);
                adt.generateDeclarationCode(helper);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }

        // For C++ the ADT bodies are generated before the functions. For Java they are generated
        // after them, further below.
        if (helper.isTargetCPP()) {
            for (Iterator i = adts.iterator(); i.hasNext();) {
                AbstractDataType adt = (AbstractDataType) i.next();
                adt.generateCode(helper);
            }
        }

	// Generate code for classes.  We process the classes in
	// sorted order to get some consistency in the generated code.
	{
	    ArrayList classes = new ArrayList(m_classes.values());
	    Collections.sort(classes, new Comparator() {
		    public int compare(Object a, Object b) {
			ClassType aa = (ClassType) a;
			ClassType bb = (ClassType) b;
			return aa.getName().compareTo(bb.getName());
		    }
		});
	    for (Iterator i = classes.iterator(); i.hasNext();) {
		ClassType cls = (ClassType) i.next();
		cls.generateCode(helper, this);
	    }
	}

        // Next, assemble a list of functions that must be generated.

	{
	    HashSet functions_generated = new HashSet();
	    HashMap function_names = new HashMap(63);

	    generateRequiredFunctions(helper);

	    while (!helper.functionGenerationRequestsIsEmpty()) {

		// A fresh iterator is taken on every pass because generating a function can queue further
		// requests. The request is removed before it is generated.
		Iterator i=helper.functionGenerationRequestsIterator();
		FunctionGenerationStyle fgs = (FunctionGenerationStyle) i.next();
		s_logger.debug("gen'ing f="+fgs.getSignature()+" using fgs="+fgs.getClass());
		i.remove();

		// Requests are deduplicated by signature, so a function queued more than once is generated
		// only once.
		if (functions_generated.contains(fgs.getSignature())) continue;

		functions_generated.add(fgs.getSignature());

		Function f=fgs.getFunction();

		// Each function gets an empty name map. A new map is made only when the previous function
		// put names into it.
		if (!function_names.isEmpty()) {
		    function_names = new HashMap(63);
		}

		CodeGenerationTracker tracker = new CodeGenerationTracker(function_names, f);

		helper.startFunction(fgs);

		try {
		    fgs.generateFunctionBasedOnDataFlow(helper, tracker);
		}
		catch (Exception e) {
		    s_logger.error("function generation failed for '"+fgs.getSignature()+" using fgs="+fgs.getClass()+" dumping program to "+m_className+".exception.xylem", e);
                    // A null directory writes the dump relative to the current working directory.
                    // The file is named after the class, e.g. "Foo.exception.xylem".
                    dumpXylemFile(this, (File)null, m_className + ".exception");
		    // Any failure aborts the whole generation, not just this function.
		    throw new Error();
		}

		helper.endFunction();

	    }
	}

        // The ADT declarations were already emitted above, so only the bodies remain.
        if (helper.isTargetJava()) {
	    // If we're generating java, generate the code for the
	    // ADTs after the functions.
            for (Iterator i = adts.iterator(); i.hasNext();) {
                AbstractDataType adt = (AbstractDataType) i.next();
                adt.generateCode(helper);
            }
        }

        helper.generateConstantsSection(out);
        helper.generateMainProgram(out);
        helper.generateRecycleMethod(out);
        helper.generateStaticSection(out);
        helper.generatePostClassSection(m_generatedBaseClass, base_cppout, this);
    }

    public void generateCode(BCELCodeGenerationHelper helper) throws IOException {
        // Make a sorted list of ADTs; their code is generated after
        // the functions.
        ArrayList adts = new ArrayList(m_adts.values());
        Collections.sort(adts, new Comparator() {
                public int compare(Object a, Object b) {
                    AbstractDataType aa = (AbstractDataType) a;
                    AbstractDataType bb = (AbstractDataType) b;
                    return aa.getName().compareTo(bb.getName());
                }
            });

        // Generate code for classes.
        {
	    ArrayList classes = new ArrayList(m_classes.values());
	    Collections.sort(classes, new Comparator() {
		    public int compare(Object a, Object b) {
			ClassType aa = (ClassType) a;
			ClassType bb = (ClassType) b;
			return aa.getName().compareTo(bb.getName());
		    }
		});
	    for (Iterator i = classes.iterator(); i.hasNext();) {
		ClassType cls = (ClassType) i.next();
		cls.generateCode(helper, this);
	    }
        }

        // Next, assemble a list of functions that must be generated.
        {
            HashSet functions_generated = new HashSet();
            HashMap function_names = new HashMap(63);
            InstructionList instrl = new InstructionList();

            generateRequiredFunctions(helper);

            while (!helper.functionGenerationRequestsIsEmpty()) {
                Iterator i=helper.functionGenerationRequestsIterator();
                FunctionGenerationStyle fgs = (FunctionGenerationStyle) i.next();
                s_logger.debug("gen'ing f="+fgs.getSignature()+" using fgs="+fgs.getClass());

                i.remove();

                if (functions_generated.contains(fgs.getSignature())) continue;

                functions_generated.add(fgs.getSignature());

                Function f = fgs.getFunction();

                // The loop is left only by the break after a successful generateFunction or by a
                // rethrown exception. Each split is followed by a fresh attempt at the same
                // function.
                while (true) {
		    // This while(true) loop handles the automatic
		    // splitting of functions.  We try to generate a
		    // function.  If that fails and automatic splitting
		    // is enabled, the function is split and generation
		    // is retried; otherwise the exception is thrown up
		    // and compilation fails.
                    helper.startFunction(fgs);

                    if (!function_names.isEmpty()) {
                        function_names = new HashMap(63);
                    }

                    CodeGenerationTracker tracker = new CodeGenerationTracker(function_names, f);

                    try {
						fgs.generateFunction(helper, tracker, instrl);

                        break;
                    }
                    catch (BCELCodeGenerationHelper.BCELFunctionSizeException e) {
                        CodeGenerationSettings cgs = helper.getSettings();
                        if (cgs.getBCELAutoSplitFunctions()) {
                            s_logger.warn("Automatically splitting function " + f.getName() + " with bcel size " + e.size);
                            helper.setAutoSplitterInvoked(true);
                            // This reads the partial code from the failed attempt. It must happen
                            // here, before the finally block disposes of instrl.
                            InstructionHandle endh = instrl.getEnd();
                            // The estimated code size is the offset of the last instruction plus
                            // that instruction's length.
                            int estimatedPos = (endh.getPosition() + endh.getInstruction().getLength());
                            int split = 1;
                            // Halve the size estimate until half of it is at most 60000, counting
                            // the halvings into split. For example, 250000 gives split 3 (250000
                            // to 125000 to 62500), and anything up to 120001 leaves split at 1.
                            while (estimatedPos/2 > 60000) {
                                split++;
                                estimatedPos /= 2;
                            }
                            new SplitFunctions(this, cgs.getOrderSafeSplit()).splitOnce(f, split);
                        } else {
                            throw e;
                        }
                    }
                    catch (ClassGenException e) {
                        CodeGenerationSettings cgs = helper.getSettings();
                        if (cgs.getBCELAutoSplitFunctions()) {
                            s_logger.warn("Automatically splitting function " + f.getName() + " due to bcel error " + e);
                            helper.setAutoSplitterInvoked(true);
                            // Same split-count estimate as for the size exception above.
                            InstructionHandle endh = instrl.getEnd();
                            int estimatedPos = (endh.getPosition() + endh.getInstruction().getLength());
                            int split = 1;
                            while (estimatedPos/2 > 60000) {
                                split++;
                                estimatedPos /= 2;
                            }
                            new SplitFunctions(this, cgs.getOrderSafeSplit()).splitOnce(f, split);
                        } else {
                            throw e;
                        }
                    } finally {
						// This runs on success, on a split and on a rethrow. It disposes of instrl
						// so each retry starts from an empty list, and it pairs every
						// startFunction with an endFunction.
						f.setTryFlag(false);
                        f.setExceptionHandle(null);
						instrl.dispose();
                        helper.endFunction();
                    }
                }
            }
        }

        // Generate the code for the ADTs after the functions.
        {
            for (Iterator i = adts.iterator(); i.hasNext();) {
                AbstractDataType adt = (AbstractDataType) i.next();
                adt.generateCode(helper);
            }
        }

        helper.finish();
    }

    protected String innerToString() {
        String result="program";
        return result;
    }

    /**
     * Dump a module to a file with the given name.
     *
     * @param mod The module.
     * @param dir The directory in which the file should be written.
     * @param prefix The file name.
     * @param postfix The suffix appended to the file name.
     */
    public static final void dumpXylemFile(Module mod, File dir, String prefix, String postfix)
	{
        // For prefix "p" and postfix "q" the file is "p-q.xylem".
        dumpXylemFile(mod, dir, prefix+"-"+postfix);
    }

    /**
     * Dump a module to a file named after a <code>.cxo</code> file,
     * in that file's directory.
     *
     * @param mod The module.
     * @param f The URL of the <code>.cxo</code> file.
     * @param bug The suffix appended to the file name.
     * @param keepPrefix Unused.
     */
    public static final void dumpXylemFile(Module mod, URL f, String bug, boolean keepPrefix)
	{
        File dir = new File(f.getPath());
        String fname=dir.getName();
        // If the file name has no ".cxo", lastIndexOf returns -1 and substring throws. For
        // example, "/a/x.cxo" with bug "err" writes "/a/x-err.xylem".
        String prefix=fname.substring(0, fname.lastIndexOf(".cxo"));
        dumpXylemFile(mod, dir.getParentFile(), prefix+"-"+bug);
    }

    /**
     * Dump a module to a file.
     *
     * @param mod A module.
     * @param dir The directory in which to write the module.
     * @param name The name of the file.
     */
    public static final void dumpXylemFile(Module mod, File dir, String name)
	{
        try {
            // The ".xylem" extension is always appended to the given name.
            File f=new File(dir, name+".xylem");
            s_logger.debug("Dumping program to file " + f);
            FileWriter fr=new FileWriter(f);
            PrintWriter w=new PrintWriter(fr);
            w.println(";;;; Xylem code; roughly follows -*- Scheme -*- syntax.");
            mod.dump(w);
            // The writer is closed only on the success path.
            w.close();
        }
	catch (IOException ioe) {
            s_logger.error("i/o error", ioe);
        }
    }

    /**
     * Dump a sequence of functions to a file with the given name.
     *
     * @param functions The functions to print.
     * @param dir The directory in which the file should be written.
     * @param prefix The file name.
     * @param postfix The suffix appended to the file name.
     */
    public static final void dumpXylemFunctions(Function[] functions, File dir, String prefix, String postfix)
	{
        dumpXylemFunctions(functions, dir, prefix+"-"+postfix);
    }

    /**
     * Dump a sequence of functions to a file.
     *
     * @param functions An array of functions.
     * @param dir The directory in which to write the module.
     * @param name The name of the file.
     */
    public static final void dumpXylemFunctions(Function[] functions, File dir, String name)
	{
        try {
            File f=new File(dir, name+".xylem");
            s_logger.debug("Dumping functions to file " + f);
            FileWriter fr=new FileWriter(f);
            PrintWriter w=new PrintWriter(fr);
            PrettyPrinter p=new PrettyPrinter(w);
            for (int i=0; i<functions.length; i++) {
                functions[i].toString(p, 0);
            }
            w.close();
        }
	catch (IOException ioe) {
            s_logger.error("i/o error", ioe);
        }
    }

    /**
     * The field order written here must match read exactly. It is name, signature, types, module
     * count, each module's name and signature, each module, the functions, then the type aliases.
     */
    protected void write(ObjectOutput oo) throws IOException {
	WriteObjectFileHelper woofh = new WriteObjectFileHelper(this, oo);
	woofh.writeString(m_name);
	m_signature.write(woofh);

	// That done, we now need to serialize out the types we're exposing.
	writeTypes(this, woofh);

	woofh.writeInt(this.m_modules.size());

	for (Iterator i = this.m_modules.values().iterator(); i.hasNext();) {
	    Module m = (Module) i.next();
	    // read registers each imported signature under this name.
	    woofh.writeString(m.m_signature.getName());
	    m.m_signature.write(woofh);
	}

	// Every signature is written before any module body, so read can register them all before
	// rebuilding modules.
	for (Iterator i = this.m_modules.values().iterator(); i.hasNext();) {
	    Module m = (Module) i.next();
	    writeModule(oo, m);
	}

	// Finally, write out our functions.

	Collection col = getFunctions();
	woofh.writeInt(col.size());

	for (Iterator i = col.iterator(); i.hasNext();) {
	    Function f = (Function) i.next();
	    f.write(woofh);
	}

	Collection coltypes = getTypeAliases();
	woofh.writeInt(coltypes.size());
	Iterator typeints = coltypes.iterator();
	// Alias names and types are walked in parallel, which assumes both collections have the same
	// size and order.
	Iterator namesints = getTypeAliasNames().iterator();
	while (typeints.hasNext()) {
	    String s = (String) namesints.next();
	    Type t = (Type) typeints.next();

	    woofh.writeString(s);
	    woofh.writeType(t);
	}
    }

    protected void read(ObjectInput oi, ModuleSignatureStore mss) throws Exception {
	ReadObjectFileHelper roofh = new ReadObjectFileHelper(this, oi, mss);

	s_logger.debug("reading  program");

	this.m_name = roofh.readString();
	this.m_signature = new ModuleSignature();
	m_signature.read(roofh);
	// The program's own signature is registered before the types and imported modules that may
	// refer to it are read.
	mss.registerModuleSignature(this.m_name, this.m_signature);

	// Now read in the types we export.
	readTypes(this, roofh);

	int n = roofh.readInt();

	s_logger.debug("reading "+n+" signatures");

	// Read in imported module signatures.
	for (int i = 0; i < n; i++) {
	    ModuleSignature ms = new ModuleSignature();
	    String name = roofh.readString();

	    s_logger.debug("reading "+name+" signature");

	    ms.read(roofh);
	    mss.registerModuleSignature(name, ms);
	}

	s_logger.debug("reading "+n+" modules");

	// Now reconstruct imported modules.
	for (int i = 0; i < n; i++) {
	    Module m = Module.readModule(oi, mss);
	    s_logger.debug("read "+m.getName()+" signature");
	    this.addModule(m);
	}

	// Then read in the functions.
	n = roofh.readInt();
	for (int i = 0; i < n; i++) {
	    Function f = new Function();
	    f.read(roofh);
	    this.addFunction(f);
	}

	n = roofh.readInt();
	for (int i = 0; i < n; i++) {
	    this.addTypeAlias(roofh.readString(), roofh.readType());
	}

        // This runs only after all modules, functions and aliases have been added.
        ModuleLinker.reflattenModules(this);
    }

}
