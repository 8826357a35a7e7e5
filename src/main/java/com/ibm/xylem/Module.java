/*
 * Represents one compilation unit of a program: a tree of nested modules, each holding functions,
 * functors, module-import directives and the type tables it inherits from AbstractTypeStore, plus
 * a ModuleSignature that lists what it exports. Each compilation pass (reduce, type check,
 * polymorphic instantiation, optimization, alias expansion, clearing types) recurses into nested
 * modules first and then works on this module's own functors and functions. Name lookups for
 * constructors, compound types, aliases and type lambdas search the module's own tables, then its
 * signature, then the signatures reached through its import directives. Compiled modules are
 * persisted as a pair of files: the module body in ".cxo" and the signature in ".cxi". Loading
 * reads the signature first, registers it in a ModuleSignatureStore, then reads the body, which
 * resolves that signature by name.
 */
package com.ibm.xylem;

import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.ClassType;
import com.ibm.xylem.types.CompoundType;
import com.ibm.xylem.types.TypeLambda;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.types.VirtualDataTypeMap;
import com.ibm.xylem.utils.XylemError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The inherited tables (ADTs, constructors, compound types, generic ADTs, type lambdas, aliases,
 * classes) hold types defined locally; exported types live in m_signature instead.
 */
public class Module extends AbstractTypeStore implements Serializable {
	
	static final Logger s_logger = Logger.getInstance(Module.class); 

	private static final long serialVersionUID = 3362968532062637990L;

	// maps function-name to function (may include both exported and unexported functions)
	protected HashMap m_functions = new HashMap();
	// maps module-name to module
	protected HashMap m_modules = new HashMap();
	/**
	 * Names of nested modules in the order they were added. Passes that must visit submodules in a
	 * fixed order iterate this list and look each name up in m_modules, because HashMap iteration
	 * order is unspecified.
	 */
	protected ArrayList m_moduleDefinitions = new ArrayList();
	/**
	 * Pending call fix-ups, each an Object[2] of {FunctionCallInstruction, calling Function}.
	 * Filled by addToFixupList and drained by typeCheck.
	 */
	protected ArrayList m_fixup = new ArrayList();
	public ILUBResolver m_lubResolver;
	// don't confuse this with the module name
	public ModuleSignature m_signature;
	/**
	 * Set by addModule; getProgram walks this chain upward to find the enclosing Program.
	 */
	protected Module m_parent;
	/**
	 * Keyed by the directive's local name, so adding a directive with an existing local name
	 * replaces the earlier one.
	 */
	protected HashMap m_moduleImportDirectives = new HashMap();
	protected HashMap m_functors = new HashMap();
	protected VirtualDataTypeMap m_vdtmap = new VirtualDataTypeMap();
	/**
	 * When true, an import directive without a signature makes compound-type and alias lookups
	 * throw instead of silently skipping it.
	 */
	public boolean m_flatTypeNamespace;
	private boolean m_preserveInputTypeAnnotations = false;
	/**
	 * Maps a module name to a Set. It is only stored and returned here; setPartialInformation
	 * overwrites any earlier set for the same name.
	 */
	private HashMap m_partialInformation = new HashMap();
	/**
	 * optimize refuses to run while this is false; expandTypeAliases sets it back to true.
	 */
	boolean typeAliasesExpanded = true;
	
	public void setPartialInformation(String module, Set values){
		m_partialInformation.put(module, values);
	}
	
	public Set getPartialInformation(String module){
		return (Set)m_partialInformation.get(module);
	}
	
	/**
	 * Leaves name, signature and parent null. read() fills in m_name and m_signature when a module
	 * is rebuilt from a stream.
	 */
	public Module() {
	}
	
	/**
	 * Creates a new module with an empty, unnamed signature.
	 */
	public Module(String name, Module parent) {
		this(name, parent, new ModuleSignature(""));
	}
	
	public Module(String name, Module parent, ModuleSignature signature) {
		m_name = name;
		m_signature = signature;
		m_parent = parent;
	}
	
	/**
	 * Registers a nested module under its name, makes this module its parent and adds a local
	 * import directive for it. That directive lets getModuleSignature and the lookup methods reach
	 * the submodule's exports through the import path.
	 */
	public void addModule(Module module) {
		if (module == this)
			throw new XylemError("ERR_SYSTEM", "can't add '" + getName() + "' to self");
		
		m_moduleDefinitions.add(module.getName());
		m_modules.put(module.getName(), module);
		module.m_parent = this;
		addModuleImportDirective(new LocalModuleImportDirective(module.getName(), module.m_signature));
	}
	
	public void addModuleImportDirective(ModuleImportDirective directive) {
		m_moduleImportDirectives.put(directive.getLocalName(), directive);
	}
	
	public Object evaluate() {
		return evaluate(new Environment(), null);
	}
	
	public Object debug(IDebuggerInterceptor interceptor) {
		return evaluate(new Environment(), interceptor);
	}
	
	/**
	 * Runs the body of the function named "main" in the given environment. A null interceptor
	 * means plain evaluation; debug passes a real one. A missing main is an error, not a null
	 * result.
	 */
	public Object evaluate(Environment environment, IDebuggerInterceptor interceptor) {
		Function main = getFunction("main");
		if (main == null)
			throw new XylemError("ERR_SYSTEM", "not found 'main'");
		return main.getBody().evaluate(environment, main, interceptor, false);
	}

	public void addFunctor(Functor functor) {
		m_functors.put(functor.getName(), functor);
	}
	
	public Collection getFunctors() {
		return m_functors.values();
	}
	
	public Functor getFunctor(String name) {
		return (Functor)m_functors.get(name);
	}
	
	public VirtualDataTypeMap getVDTMap() {
		return m_vdtmap;
	}

	public void setVDTMap(VirtualDataTypeMap vdtMap) {
		m_vdtmap = vdtMap;
	}

	/**
	 * Re-adding the identical Function object does nothing. A different function with the same
	 * name replaces the old one; warnIfExists only controls whether that replacement is logged as
	 * an error.
	 */
	public void addFunction(Function function, boolean warnIfExists) {
		s_logger.debug("adding function " + function.getName());
		Object o = m_functions.get(function.getName());
		if (o == function)
			return;
		if (o != null && warnIfExists)
			s_logger.error("function with name " + function.getName() + " already exists");
		m_functions.put(function.getName(), function);
	}
	
	public void addFunction(Function function) {
		addFunction(function, true);
	}
	
	/**
	 * Returns the function with the given name defined in this module.
	 */
	public Function getFunction(String name) {
		return (Function)m_functions.get(name);
	}

	/**
	 * Returns a function only if its name is listed in the signature. A function defined here but
	 * not exported yields null.
	 */
	public Function getPublicFunction(String name) {
		if (m_signature.containsFunction(name))
			return getFunction(name);
		else
			return null;
	}
	
	public FunctionSignature getFunctionSignature(String name) {
		return m_signature.getFunctionSignature(name);
	}
	
	/**
	 * Returns the module with the given name defined within this module.
	 */
	public Module getModule(String name) {
		return (Module)m_modules.get(name);
	}
	
	/**
	 * Returns the modules <i>defined</i> within this module. Does not
	 *  include modules which are not <i>defined</i> within this module
	 *  but which are <i>visible</i>.
	 * @return a collection of <tt>Module<tt>s
	 */
	public Collection getModules() {
		return m_modules.values();
	}
	
	public ModuleImportDirective getModuleImportDirective(String name) {
		return (ModuleImportDirective)m_moduleImportDirectives.get(name);
	}
	
	/**
	 * Returns the module-import directives for this module.
	 */
	public Collection getModuleImportDirectives() {
		return m_moduleImportDirectives.values();
	}
	
	/**
	 * Search first for a module definition with the
	 *  given <tt>moduleName</tt>, and then for an
	 *  qualified-module-import directive.
	 */
	public ModuleSignature getModuleSignature(String moduleName) {
		Module module = getModule(moduleName);
		if (module != null)
			return module.m_signature;
		
		ModuleImportDirective directive = (ModuleImportDirective)m_moduleImportDirectives.get(moduleName);
		if (directive == null) {
			// search the signatures of the imported modules
			for (Iterator i = m_moduleImportDirectives.values().iterator(); i.hasNext();) {
				ModuleSignature sig = ((ModuleImportDirective)i.next()).getSignature().
					getModuleSignature(moduleName);
				if (sig != null)
					return sig;
			} 
			
			return null;
		}
		else
			return directive.getSignature();
	}
	
	public Module getParent() {
		return m_parent;
	}
	
	/**
	 * Starts with this module itself, so a Program returns itself. Throws if no ancestor is a
	 * Program.
	 */
	public Program getProgram() {
		Module module = this;
		do {
			if (module instanceof Program)
				return (Program)module;
			module = module.getParent();
		} while (module != null);
		
		throw new XylemError("ERR_SYSTEM", "modules must be descended from a program");
	}

	/**
	 * Return an array of functions whose names contain <tt>namePart</tt>
	 *  but not <tt>namePart</tt> followed by "s".
	 */
	public Function[] getSimilarFunctions(String namePart) {
		List list = new LinkedList();
		for (Iterator iterator = m_functions.keySet().iterator(); iterator.hasNext();) {
			String name = (String)iterator.next();
			if (-1 != name.indexOf(namePart) && -1 == name.indexOf(namePart + "s"))
				list.add(m_functions.get(name));
		}

		Function[] functions = new Function[list.size()];
		list.toArray(functions);
		return functions;
	}
	
	/**
	 * The entry is removed under the old name before m_name changes, because m_functions is keyed
	 * by name. Re-adding does not warn, so an existing function already called newName is silently
	 * replaced.
	 */
	public void renameFunction(Function function, String newName) {
		m_functions.remove(function.getName());
		function.m_name = newName;
		addFunction(function, false);
	}
	
	public Collection getFunctions() {
		return m_functions.values();
	}

	public Set getFunctionNames() {
		return m_functions.keySet();
	}
	
	/**
	 * Forces a monomorphic function to be output as part of the module.
	 * (To force a polymorphic function to be instantiated, just instantiate it.)
	 * @param function
	 */
	public void forceFunctionGeneration(Function function) {
		if (function.isPolymorphic())
			throw new IllegalArgumentException("Cannot force function "+function.getName()+" to be generated because it is polymorphic");
		m_signature.addFunctionSignature(new FunctionSignature(function));
	}
	
	/**
	 * Submodules are reduced first (in definition order), then functors, then this module's
	 * functions.
	 */
	public void reduce() {
		s_logger.debug("reducing module");
		for (Iterator iterator = m_moduleDefinitions.iterator(); iterator.hasNext();)
			((Module)m_modules.get(iterator.next())).reduce();

		for (Iterator iterator = m_functors.values().iterator(); iterator.hasNext();)
			((Functor)iterator.next()).reduce();
		
		// reduce all the functions, in alphabetical order
		ArrayList functions = new ArrayList(m_functions.values());
		sortFunctionList(functions);
		for (int i = 0; i < functions.size(); i++) {
			Function function = (Function)functions.get(i);
			function.reduce();
		}
	}
	
	public void clearTypeInformation() {
		clearTypeInformation(true);
	}
	
	/**
	 * isPre is forwarded to nested modules and functions; functors take no flag.
	 */
	public void clearTypeInformation(boolean isPre) {
		for (Iterator iterator = m_moduleDefinitions.iterator(); iterator.hasNext();)
			((Module)m_modules.get(iterator.next())).clearTypeInformation(isPre);
		
		for (Iterator iterator = m_functors.values().iterator(); iterator.hasNext();)
			((Functor)iterator.next()).clearTypeInformation();
		
		for (Iterator iterator = m_functions.values().iterator(); iterator.hasNext();)
			((Function)iterator.next()).clearTypeInformation(isPre);
	}
	
	/**
	 * Queues a call so typeCheck can retry it after the exported functions have been checked, when
	 * more return-type information is available.
	 */
	public void addToFixupList(FunctionCallInstruction instruction, Function function) {
		m_fixup.add(new Object[] { instruction, function });
	}
	
	/**
	 * Typechecks the exported functions (so all the unexported functions
	 *  used by exported ones get typechecked) then removes the dead functions.
	 */
	public void typeCheck() throws TypeCheckException {
		typeCheck(true);
	}	
	
	/**
	 * Checks nested modules and functors first. It then checks each exported function in name
	 * order and retries queued call fix-ups until they resolve. Dead-function removal is optional,
	 * and type standardization runs last. Passing false keeps functions that no export reaches.
	 */
	public void typeCheck(boolean typeCheckDeadFunctions) throws TypeCheckException {
		s_logger.debug("type checking module " + m_name);
		for (Iterator iterator = m_moduleDefinitions.iterator(); iterator.hasNext();)
			((Module)m_modules.get(iterator.next())).typeCheck(typeCheckDeadFunctions);

		for (Iterator i = m_functors.values().iterator(); i.hasNext();)
			((Functor)i.next()).typeCheck();
		
		// Cleared so that only calls queued during this pass are retried.
		m_fixup.clear();
		
		// One recursion stack is shared by all exported functions and by the fix-up retries. It
		// records which functions are currently being checked, so recursive calls are not checked
		// again.
		LinkedList recursionSet = new LinkedList();

		for (Iterator iterator = exportedFunctionsIterator(); iterator.hasNext();) {
			Object object = iterator.next();
			// exportedFunctionsIterator yields the bare name String when the signature lists a
			// function that m_functions lacks.
			if (object instanceof String) {
				// the signature contains a function signature, 
				//  but the module does not contain the function
				throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", 
						"Function " + object + " in module " + m_name + 
						" is required by the module signature but was not defined"), null);
			}
			Function function = (Function)object;
			// A function already checked as a callee of an earlier export is not checked again.
			if (!function.hasBeenTypeChecked()) {
				s_logger.debug("pretype checking function " + function.getName());
				function.typeCheck(this, null/* signature */, recursionSet);
				s_logger.debug("posttype checking function " + function.getName());
			}
		}
		
		s_logger.debug("Finished type checking functions for module " + m_name + ", going on to fixup");

		// Each round retries every pending fix-up against a snapshot of the queue. An entry is
		// dropped when fixupPartiallySpecializedFunctions returns true or when its caller is
		// polymorphic. Survivors go back on the queue, together with any entries queued during the
		// round. The loop stops when the queue is empty or after 100 rounds.
		int numIterations = 0;
		// go through the fixup calls, and try to get return type information for each call
		for (;!m_fixup.isEmpty() && numIterations < 100; numIterations++) {
			// fixups may be added while iterating, so work on a copy
			ArrayList fixup = new ArrayList(m_fixup);
			m_fixup.clear();
			for (Iterator i = fixup.iterator(); i.hasNext();) {
				Object[] list = (Object[])i.next();
				FunctionCallInstruction call = (FunctionCallInstruction)list[0];
				Function callingFunction = (Function)list[1];
				// push the calling function on the stack of calling functions, 
				// so we can avoid recursive typechecking
				Function.pushFunction(callingFunction, recursionSet);
				if (call.fixupPartiallySpecializedFunctions(callingFunction)
					 || callingFunction.isPolymorphic()) {
					i.remove();
				}				
				Function.popFunction(callingFunction, recursionSet);
			}
			
			// now put the unresolved ones back on the list.
			m_fixup.addAll(fixup);
		}
		
		// Reaching the 100-round cap is reported as one exception listing each remaining call with
		// its caller's name and signature.
		if (numIterations >= 100) {
			StringBuffer failedFixups = new StringBuffer();
			for (Iterator i = m_fixup.iterator(); i.hasNext();) {
				Object[] tuple = (Object[])i.next();
				FunctionCallInstruction call = (FunctionCallInstruction)tuple[0];
				Function callingFunction = (Function)tuple[1];
				if (failedFixups.length() > 0)
					failedFixups.append(", ");
				failedFixups.append(call);
				failedFixups.append(" in function ");
				failedFixups.append(callingFunction.getName() + " : " + 
					new FunctionSignature(callingFunction));
			}
			
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", 
				"Unable to infer types for function calls: " + failedFixups), 
				null);
		}

		s_logger.debug("Finished fixing up functions for module " + m_name + ", going on to remove unused functions");
		
		
		// Must run after fix-ups, since fixing calls can change which functions are reached.
		if (typeCheckDeadFunctions) {
			removeDeadFunctions();
			
			s_logger.debug("Finished removing unused and un-type-specialized functions for module " + m_name);
		}

		// Only functions that were actually type checked are standardized; unchecked ones (for
		// example when dead functions are kept) are left as they are.
		for (Iterator iterator = m_functions.values().iterator(); iterator.hasNext();) {
			Function function = (Function)iterator.next();
			if (function.hasBeenTypeChecked())
				function.standardizeTypes(true);
		}
	}
	
	/**
	 * Typechecks the reduced exported functions of this module
	 *  and of its submodules.
	 */
	public void typeCheckReduced() throws TypeCheckException {
		// bottom-up
		for (Iterator iterator = m_moduleDefinitions.iterator(); iterator.hasNext();)
			((Module)m_modules.get(iterator.next())).typeCheckReduced();
	
		LinkedList functionStack = new LinkedList();
		for (Iterator iterator = exportedFunctionsIterator(); iterator.hasNext();) {
			Object object = iterator.next();
			if (!(object instanceof Function)) {
				Program.dumpXylemFile(this, null, getName());
				s_logger.warn("unimplemented exported function (dumped to " + getName() + ".xylem)" + object);
				continue;
			}
			Function function = (Function)object;
			s_logger.debug("typeChecking function "+function.getName()+" ("+object.getClass()+")");
			if(!function.hasBeenTypeChecked()){
				function.typeCheckReduced(this, functionStack);
			}
		}
	}
	
	/**
	 * Works as a worklist. The first round processes the exported functions in name order.
	 * Instantiating each function collects newly created derivative functions into
	 * nextIterationDerivatives, and each later round processes only those. Derivatives are type
	 * checked in reduced form before instantiation. Afterwards their parameter types are unified
	 * with the derivation key's original type variables. The loop ends when a round produces no
	 * new derivatives; recursionSet persists across rounds.
	 */
	public void instantiateReducedPolymorphicFunctions() {
		for (Iterator iterator = m_moduleDefinitions.iterator(); iterator.hasNext();)
			((Module)m_modules.get(iterator.next())).instantiateReducedPolymorphicFunctions();
		
		HashSet recursionSet = new HashSet();

		Iterator functionIterator = exportedFunctionsIterator();
		
		boolean pass1 = false;

		for (;;) {
			HashSet nextIterationDerivatives = new HashSet();

			for (; functionIterator.hasNext(); ) {
				Function function = (Function)functionIterator.next();			
				
				if(pass1) {
					try {
						function.typeCheckReduced(this, new LinkedList());
					} catch (TypeCheckException e) {
						e.printStackTrace();
						// A type error here is printed and turned into an unchecked exception, so
						// callers need not declare TypeCheckException.
						throw new RuntimeException();
					}
				}		
				function.instantiateReducedPolymorphicFunctions(nextIterationDerivatives, new HashSet(), recursionSet);
				
				// The return type is recomputed from the body, because instantiation can make it
				// more specific.
				function.m_returnType = function.getBody().getType(function.getTypeEnvironment(), 
						function.getBindingEnvironment());
					
				if (pass1) {
					// unify the parameter binding types with the original type variables of the derivation
					TypeSpecializationDerivative derivationKey = (TypeSpecializationDerivative)function.getDerivationKey();
					
					// Parameter i is paired with m_originalTypeVariables[i], so the derivation key
					// must carry at least one type variable per parameter.
					for (int i = 0; i < function.m_parameters.length; i ++) {
						try {
							function.getTypeEnvironment().unify(function.m_parameters[i].getBindingType(),
								derivationKey.m_originalTypeVariables[i], null);
						} catch (TypeCheckException e) {
							e.printStackTrace();
							throw new RuntimeException();
						}
					}
				}
		
				function.standardizeTypes(true);
			}
			
			if (nextIterationDerivatives.isEmpty())
				break;
			
			functionIterator = nextIterationDerivatives.iterator();
			pass1 = true;
		}
	}

	/**
	 * Mark-and-sweep. The marking phase collects the name of every exported function and every
	 * function transitively called from one. The sweep removes all other functions through the
	 * iterator. A removed function that is a derivative is also taken out of its original
	 * function's derivatives, keyed by its derivation key.
	 */
	public void removeDeadFunctions() {
		HashSet set = new HashSet();
		// start from the exported functions and work down the structure of the program
		for (Iterator i = exportedFunctionsIterator(); i.hasNext();) {
			Function function = (Function)i.next(); 
			set.add(function.getName());
			accumulateCalledFunctions(set, function.getBody());
		}
		
		// remove the unused ones
		for (Iterator i = m_functions.values().iterator(); i.hasNext();) {
			Function function = (Function)i.next();
			if (!set.contains(function.getName())) {
				s_logger.debug("function " + function.getName() + " is not being called; removing");
				i.remove();
				if (function.getOriginalFunction() != null)
					function.getOriginalFunction().m_derivatives.remove(function.getDerivationKey());
			}
		}
	}
	
	/**
	 * Depth-first walk over call bodies. Each name is added before its body is explored, so
	 * recursion terminates. Example: main calls f, and f calls g and f. With set {main}, f is
	 * added and its body explored; its children {g, f} add only g, since f is already present.
	 * Every called name must be defined in this module's m_functions.
	 */
	protected void accumulateCalledFunctions(HashSet set, Instruction instruction) {
		HashSet children = new HashSet();
		instruction.accumulateFunctionsCalled(children);
		for (Iterator i = children.iterator(); i.hasNext();) {
			String name = (String)i.next();
			if (!set.contains(name)) {
				set.add(name);
				accumulateCalledFunctions(set, ((Function)m_functions.get(name)).getBody());
			}
		}
	}
	
	/**
	 * Covers only this module's own functions; nested modules are not visited.
	 */
	public void removeFunctionDerivativeInformation() {
		s_logger.debug("removing function derivative information from program");
		// remove derivatives from our functions
		for (Iterator iterator = m_functions.values().iterator(); iterator.hasNext();) {
			Function function = (Function)iterator.next();
			function.removeDerivativeInformation();
		}
	}
	
	protected String innerToString() {
		return "module";
	}
	
	/**
	 * The module tree is printed first; the signatures collected while printing are appended after
	 * it.
	 */
	public void dump(PrintWriter writer) {
		PrettyPrinter printer = new PrettyPrinter(writer);
		toString(printer, 0);
		writer.println(printer.dumpModuleSignatures());
		writer.flush();
	}
	
	/**
	 * Named signatures are collected on the printer instead of printed inline, so dump can emit
	 * them once at the end.
	 */
	public void toString(PrettyPrinter printer, int indentation) {
		printer.printFormOpen(innerToString(), indentation);
		if (getName().length() > 0)
			printer.print(" " + getName());
		
		// print any signatures as well
		if (m_signature != null && m_signature.m_name.length() != 0)
			printer.m_moduleSignatures.add(m_signature);
		
		prettyPrintModuleInternals(printer, indentation);
		printer.printFormClose(indentation);
	}
	
	/**
	 * Prints nested modules, functors, import directives, ADTs, generic ADTs, then the signature's
	 * ADTs and those signature generic ADTs not already printed. Functions follow in name order,
	 * with main always printed last.
	 */
	public void prettyPrintModuleInternals(PrettyPrinter printer, int indentation) {
		for (Iterator i = m_moduleDefinitions.iterator(); i.hasNext();) 
			((Module)m_modules.get(i.next())).toString(printer, indentation + 1);

		for (Iterator i = m_functors.values().iterator(); i.hasNext();) 
			((Functor)i.next()).toString(printer, indentation + 1);

		for (Iterator i = m_moduleImportDirectives.values().iterator(); i.hasNext();) 
			((ModuleImportDirective)i.next()).toString(printer, indentation + 1);

		for (Iterator i = getAbstractDataTypesIterator(); i.hasNext();) 
			((AbstractDataType)i.next()).toString(printer, indentation + 1);
		for (Iterator i = m_genericADTs.values().iterator(); i.hasNext();) 
			((AbstractDataType)i.next()).toString(printer, indentation + 1);

		if (m_signature != null) {
			for (Iterator i = m_signature.getAbstractDataTypesIterator(); i.hasNext();) 
				((AbstractDataType)i.next()).toString(printer, indentation + 1);
			for (Iterator i = m_signature.m_genericADTs.keySet().iterator(); i.hasNext();) {
				Object name = i.next();
				if (!m_genericADTs.containsKey(name)) // a module adds its generic data types to its signature too
					((AbstractDataType)m_signature.m_genericADTs.get(name)).toString(printer, indentation + 1);
			}
		}
		
		// sort these names
		Function[] functions = new Function[0];
		functions = (Function[])m_functions.values().toArray(functions);
		Arrays.sort(functions, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Function)a).getName().compareTo(((Function)b).getName());
			}
		});

		// now dump them
		for (int i = 0; i < functions.length; i++) {
			Function function = functions[i];
			
			// first print non-main functions
			if (!function.getName().equals("main"))
				function.toString(printer, indentation + 1);
		}
		
		// and now print the main function
		if (m_functions.containsKey("main"))
			((Function)m_functions.get("main")).toString(printer, indentation + 1);
	}
	
	/**
	 * use this for printing out the internal program structs
	 */
	public String toString() {
		PrettyPrinter printer = new PrettyPrinter();
		toString(printer, 0);
		return printer.toString();
	}

	// constructs a list of function objects (or names) then sorts them on name
	protected Iterator exportedFunctionsIterator() {
		ArrayList functions = new ArrayList();
		for (Iterator iterator = m_signature.m_functionSignatures.keySet().iterator(); iterator.hasNext();) {
			Object functionName = iterator.next();
			Function function = (Function)m_functions.get(functionName);
			functions.add(function != null ? (Object)function : functionName);
		}

		sortFunctionList(functions);
		
		return functions.iterator();
	}
	
	/**
	 * Converts all of the functions in this module into <i>exported functions</i>.
	 */
	public void exportAllFunctions() {
		for (Iterator iterator = m_functions.values().iterator(); iterator.hasNext();)
			m_signature.addFunctionSignature(new FunctionSignature((Function)iterator.next()));
	}
	
	/**
	 * Converts all of the functions in this module into <i>exported functions</i>.
	 * Also exports the ADT's, classes, generic ADT's, type lambdas and
	 *  module-import directives of the module.
	 */
	public void exportAllSymbols() {
		exportAllFunctions();

		for (Iterator iterator = getAbstractDataTypesIterator(); iterator.hasNext();) {
			AbstractDataType abstractDataType = (AbstractDataType)iterator.next();
			m_signature.addAbstractDataType(abstractDataType);
		}
		clearADTs();

		for (Iterator iterator = m_classes.values().iterator(); iterator.hasNext();)
			m_signature.addClass((ClassType)iterator.next());
		m_classes.clear();
		
		for (Iterator iterator = m_genericADTs.keySet().iterator(); iterator.hasNext();) {
			String name = (String)iterator.next();
			AbstractDataTypeLambda type = (AbstractDataTypeLambda)m_genericADTs.get(name);
			m_signature.addGenericAbstractDataType(name,
				type.getTypeParameters(), type.m_constructors);
		}
		m_genericADTs.clear();
		
		for (Iterator iterator = m_typeLambdas.keySet().iterator(); iterator.hasNext();) {
			String name = ((String)iterator.next());
			m_signature.addTypeLambda(name, ((TypeLambda)m_typeLambdas.get(name)));
		}
		m_typeLambdas.clear();
		
		// and now export the module import directives
		for (Iterator iterator = m_moduleImportDirectives.values().iterator(); iterator.hasNext();) {
			ModuleImportDirective directive = (ModuleImportDirective)iterator.next();
			m_signature.addModuleImportDirective(directive);
		}
	}
	
	/**
	 * Nested modules are optimized first. Optimizing a function may add new functions, so the work
	 * repeats in rounds: each round optimizes, in name order, every function name not yet
	 * finished. Example: start with {a, b}; if optimizing b adds b1, the next round handles {b1},
	 * and the loop ends when no unfinished names remain.
	 */
	public void optimize(Optimizer optimizer) {
		if(!typeAliasesExpanded){
			throw new XylemError("ERR_SYSTEM","Internal compiler error: type aliases must be expanded before transforming code");
		}
		s_logger.debug("running optimizer " + optimizer);
		for (Iterator i = m_modules.values().iterator(); i.hasNext();)
			((Module)i.next()).optimize(optimizer);

		// optimize the functions, then repeat for any functions added meanwhile
		TreeSet newFunctionNames = new TreeSet();
		newFunctionNames.addAll(m_functions.keySet());
		int iteration = 0;
		HashSet finishedFunctionNames = new HashSet();
		
		for (;;) {
			for (Iterator i = newFunctionNames.iterator(); i.hasNext();) {
				Object name = i.next();
				optimizer.optimizeFunction((Function)m_functions.get(name));
				finishedFunctionNames.add(name);
				iteration++;
			}

			TreeSet newerFunctionNames = new TreeSet();
			newerFunctionNames.addAll(m_functions.keySet());
			newerFunctionNames.removeAll(finishedFunctionNames);

			if (newerFunctionNames.isEmpty())
				break;
			
			newFunctionNames = newerFunctionNames;
		}
	}
	
	/**
	 * Names the signature and stores, for every exported function signature, the return type of
	 * the matching function resolved in that function's type environment. Every signature entry
	 * must have a defined function here.
	 */
	public void formalizeSignature(String name) {
		m_signature.setName(name);

		for (Iterator i = m_signature.m_functionSignatures.values().iterator(); i.hasNext();) {
			FunctionSignature fs = (FunctionSignature)i.next();

			Function function = getFunction(fs.getFunctionName());
			fs.m_returnType = function.getReturnType().resolveType(function.getTypeEnvironment());
		} 
	}
	
	/**
	 * String elements are compared as themselves and Function elements by their name, so the mixed
	 * lists from exportedFunctionsIterator sort by name.
	 */
	public static void sortFunctionList(List functions) {
		Collections.sort(functions, new Comparator() {
			public int compare(Object a, Object b) {
				return ((a instanceof String) ? (String)a : ((Function)a).getName()).compareTo(
					(b instanceof String) ? (String)b : ((Function)b).getName());
			}
		});
	}
	
	/**
	 * Writes the name, the type tables, the import directives, the functions and the type aliases,
	 * each collection preceded by its count. read() consumes exactly this order.
	 */
	protected void write(ObjectOutput output) throws IOException {
		WriteObjectFileHelper objectHelper = new WriteObjectFileHelper(this, output);
		objectHelper.writeString(m_name);
		writeTypes(this, objectHelper);
		
		// imports
		objectHelper.writeInt(m_moduleImportDirectives.size());
		for (Iterator oi = m_moduleImportDirectives.values().iterator(); oi.hasNext();)
			((ModuleImportDirective)oi.next()).write(objectHelper);
		
		// functions
		Collection functions = getFunctions();
		objectHelper.writeInt(functions.size());
		for (Iterator oi = functions.iterator(); oi.hasNext();)
			((Function)oi.next()).write(objectHelper);
		
		// type aliases!
		Collection typeAliases = getTypeAliases();
		objectHelper.writeInt(typeAliases.size());
		// Alias names and alias types are walked in parallel, which relies on both collections
		// iterating in the same order.
		for (Iterator oi = typeAliases.iterator(), ti = getTypeAliasNames().iterator(); oi.hasNext();) {
			objectHelper.writeString((String)ti.next());
			objectHelper.writeType((Type)oi.next());
		}
	}

	/**
	 * A null store is replaced by an empty one. The ".cxi" signature is read and registered under
	 * moduleName, then the ".cxo" body is read. The signature read here overrides whatever the
	 * body resolved. The result is type checked in reduced form before it is returned.
	 */
	public static Module loadCompiled(File moduleDirectory, String moduleName, ModuleSignatureStore store) 
		throws Exception {
		if (store == null)
			store = new ModuleSignatureStore(new ArrayList());
		
		// load the signature
		File cxiFile = new File(moduleDirectory, moduleName + ".cxi");
		FileInputStream cxiFileInputStream = new FileInputStream(cxiFile);
		ModuleSignature signature = new ModuleSignature();
		try {
			ObjectInputStream cxiInputStream = new ObjectInputStream(cxiFileInputStream);
			signature.read(cxiInputStream, store);
		} finally {
			cxiFileInputStream.close();
		}
		
		// Registration must come before reading the body, since read() resolves the module's
		// signature from the store by name.
		store.registerModuleSignature(moduleName, signature);
		
		// load the module
		File cxoFile = new File(moduleDirectory, moduleName + ".cxo");
		FileInputStream cxoFileInputStream = new FileInputStream(cxoFile);
		
		Module module;
		try {
			module = readModule(new ObjectInputStream(cxoFileInputStream), store);
			// set the correct signature - don't rely on the module to keep it around
			module.m_signature = signature;
		} finally {
			cxoFileInputStream.close();
		}
		module.typeCheckReduced();
		
		return module;
	}

	/**
	 * The file name before its last ".cxo" becomes the module name. For example, "/lib/foo.cxo"
	 * loads module "foo" from "/lib". A name without ".cxo" makes substring throw, because
	 * lastIndexOf returns -1.
	 */
	public static Module loadCompiled(URL url, ModuleSignatureStore store) throws Exception {
		File file = new File(url.getPath());
		String fileName = file.getName();
		int index = fileName.lastIndexOf(".cxo");
		fileName = fileName.substring(0, index);
		return loadCompiled(file.getParentFile(), fileName, store);
	}

	public static void saveCompiled(Module module, URL url) throws Exception {
		File file = new File(url.getPath());
		String fileName = file.getName();
		int index = fileName.lastIndexOf(".cxo");
		fileName = fileName.substring(0, index);
		saveCompiled(module, file.getParentFile(), fileName);
	}
	
	/**
	 * The inverse of loadCompiled: the body goes to "<name>.cxo" via writeModule and the signature
	 * to "<name>.cxi". Each file stream is closed in a finally block even if writing fails.
	 */
	public static void saveCompiled(Module module, File moduleDirectory, String moduleName) 
		throws Exception {
		File cxoFile = new File(moduleDirectory, moduleName + ".cxo");
		FileOutputStream cxoFileOutputStream = new FileOutputStream(cxoFile);
		try {
			ObjectOutputStream cxoOutputStream = new ObjectOutputStream(cxoFileOutputStream);
			writeModule(cxoOutputStream, module);
			cxoOutputStream.flush();
			cxoOutputStream.close();
		} finally {
			cxoFileOutputStream.close();
		}
		s_logger.debug("wrote:" + cxoFile);
		
		File cxiFile = new File(moduleDirectory, moduleName + ".cxi");
		FileOutputStream cxiFileOutputStream = new FileOutputStream(cxiFile);
		try {
			ObjectOutputStream cxiOutputStream = new ObjectOutputStream(cxiFileOutputStream);
			module.m_signature.write(cxiOutputStream);
			cxiOutputStream.flush();
			cxiOutputStream.close();
		} finally {
			cxiFileOutputStream.close();
		}
		s_logger.debug("wrote:" + cxiFile);
	}
	
	/**
	 * The class name written by writeModule chooses which Module subclass to instantiate, so a
	 * saved Program is restored as a Program before its own read() runs.
	 */
	public static Module readModule(ObjectInput input, ModuleSignatureStore sigStore) throws Exception {
		s_logger.debug("reading module or program");
		String className = input.readUTF();
		s_logger.debug(" class = " + className); 
		Module module = (Module)ObjectFactory.newInstance(className, ObjectFactory.findClassLoader(),
						true);
		
		module.read(input, sigStore);
		return module;
	}

	public static void writeModule(ObjectOutput output, Module module) throws IOException {
		output.writeUTF(module.getClass().getName());
		module.write(output);
	}

	/**
	 * m_signature comes from the store under the name just read, so that signature must already be
	 * registered. Every import is rebuilt as a TopLevelModuleImportDirective. Functions are added
	 * with duplicate warnings enabled.
	 */
	protected void read(ObjectInput input, ModuleSignatureStore sigStore) throws Exception {
		ReadObjectFileHelper helper = new ReadObjectFileHelper(this, input, sigStore);
		int count;

		s_logger.debug("reading module");
		
		m_name = helper.readString();
		s_logger.debug("reading module m_name=" + m_name);
		m_signature = sigStore.resolveModuleSignature(getName());
		readTypes(this, helper);
		
		// imports
		count = helper.readInt();
		for (int i = 0; i < count; i++) {
			TopLevelModuleImportDirective directive = new TopLevelModuleImportDirective();
			directive.read(helper);
			addModuleImportDirective(directive);
		}

		// functions
		count = helper.readInt();
		for (int i = 0; i < count; i++) {
			Function function = new Function();
			function.read(helper);
			addFunction(function);
		}

		// type aliases!
		count = helper.readInt();
		for (int i = 0; i < count; i++) {
			addTypeAlias(helper.readString(), helper.readType());
		}
	}
	
	/**
	 * Search order: this module's constructors, its signature, each import's signature, then
	 * nested modules recursively in definition order. Returns null if none has the name.
	 */
	public AbstractDataType.Constructor getConstructor(String constructorName) {
		// first look in our ADT's
		if (m_constructors.containsKey(constructorName))
			return (AbstractDataType.Constructor)m_constructors.get(constructorName);

		AbstractDataType.Constructor constructor = m_signature.getConstructor(constructorName);
		if (constructor != null)
			return constructor;
		
		for (Iterator i = getModuleImportDirectives().iterator(); i.hasNext();) {
			ModuleImportDirective directive = (ModuleImportDirective)i.next();
			constructor = directive.getSignature().getConstructor(constructorName);
			if (constructor != null)
				return constructor;
		}

		for (int i = 0; i < m_moduleDefinitions.size(); i++) {
			Module module = (Module)m_modules.get(m_moduleDefinitions.get(i));
			constructor = module.getConstructor(constructorName);
			if (constructor != null)
				return constructor;
		}
		
		return null;
	}

	/**
	 * This is the authoritative function for looking up compound types associated
	 *  with qualified names. Do <i>not</i> inherit and use <tt>TypeStore.lookupCompoundType</tt>
	 *  to look up qualified names.
	 */
	public CompoundType lookupCompoundType(String moduleName, String localCompoundTypeName) {
		// A module name other than this module's own must resolve through getModuleSignature; that
		// lookup returning null leads to a NullPointerException here.
		return matchesName(moduleName) ? lookupCompoundType(localCompoundTypeName) :
			getModuleSignature(moduleName).lookupCompoundType(localCompoundTypeName);
	}
	
	/**
	 * Looks up a compound type, searching in order:
	 * <ol>
	 * <li> our ADT's
	 * <li> the module signature
	 * <li> our import statements
	 * </ol>
	 */
	public CompoundType lookupCompoundType(String localCompoundTypeName) {
		CompoundType compoundType;
		
		compoundType = super.lookupCompoundType(localCompoundTypeName);
		if (compoundType != null)
			return compoundType;
		compoundType = m_signature.lookupCompoundType(localCompoundTypeName);
		if (compoundType != null)
			return compoundType;
		// look in our module imports
		for (Iterator i = getModuleImportDirectives().iterator(); i.hasNext();) {
			ModuleImportDirective directive = (ModuleImportDirective)i.next();
			if (directive == null) 
				throw new XylemError("ERR_SYSTEM", "Internal compiler error");
			ModuleSignature sig = directive.getSignature(); 
			// A directive with no signature is skipped, unless the type namespace is flat, in
			// which case it is reported as an internal error.
			if (sig != null || m_flatTypeNamespace) {
				if (sig == null) 
					throw new XylemError("ERR_SYSTEM", "Internal compiler error: null signature for module-import directive "
						+ directive.getLocalName() + " while looking for compound type " + localCompoundTypeName);
				compoundType = directive.getSignature().lookupCompoundType(localCompoundTypeName);
				if (compoundType != null)
					return compoundType;
			}
		}

		return null;
	}

	/**
	 * Looks up a type alias in this module, its signature and its imports.
	 */
	public Type lookupTypeAlias(String typeAliasName) {
		if (m_typeAliases.containsKey(typeAliasName))
			return (Type)m_typeAliases.get(typeAliasName);
		Type type = m_signature.lookupTypeAlias(typeAliasName);
		if (type != null)
			return type;
		for (Iterator i = getModuleImportDirectives().iterator(); i.hasNext();) {
			ModuleImportDirective directive = (ModuleImportDirective)i.next();
			if (directive.getSignature() != null || m_flatTypeNamespace) {
				if (directive.getSignature() == null) 
					throw new XylemError("ERR_SYSTEM", "signature not found for module import " + directive.getLocalName() );
				else if (directive.getSignature() != null) {
					type = directive.getSignature().lookupTypeAlias(typeAliasName);
					if (type != null)
						return type;
				}
			} 
		}

		return null;
	}
	
	/**
	 * Registers the generic ADT in both the local store and the signature.
	 * prettyPrintModuleInternals relies on this duplication to avoid printing it twice.
	 */
	public void addGenericAbstractDataType(String name, 
			TypeVariable[] typeParameters, 
			AbstractDataType.Constructor[] constructors) {
		s_logger.debug("[Module.addGenericAbstractDataType] adding generic ADT "+name+" to module "+m_name);
		super.addGenericAbstractDataType(name,typeParameters,constructors);
		m_signature.addGenericAbstractDataType(name,typeParameters,constructors);
	}
	
	public AbstractDataType instantiateGenericADT(String name, Type[] params)
	{
		return instantiateGenericADT(null, name, params);
	}
	
	/**
	 * When namespace names this module, the ADT comes from getGenericADT; otherwise it comes from
	 * the signature of the named module.
	 */
	public AbstractDataType instantiateGenericADT(String namespace, String name,
			Type[] params) {
		s_logger.debug("[Module.instatiateGenericADT] instantiating generic ADT "+namespace+"."+name+" in module "+m_name);
		// look in this module if the namespace is ours, otherwise in the named module signature
		return instantiateGenericADT(matchesName(namespace) ? getGenericADT(name)
				: getModuleSignature(namespace).getGenericADT(name), params);
	}
	
	/**
	 * The two loops only log what is available. The search itself tries the local store, then the
	 * signature, then every nested module recursively in HashMap order, returning the first match
	 * or null.
	 */
	public AbstractDataTypeLambda getGenericADT(String name)
	{
		s_logger.debug("[Module.getGenericADT] getting generic ADT "+name+" from module "+m_name);
		for(Iterator iter = m_genericADTs.values().iterator(); iter.hasNext();)
		{
			AbstractDataTypeLambda lambda = (AbstractDataTypeLambda)iter.next();
			s_logger.debug("[Module.getGenericADT] generic ADT "+lambda.getName()+" is in module "+m_name);
		}
		for(Iterator iter = m_signature.m_genericADTs.values().iterator(); iter.hasNext();)
		{
			AbstractDataTypeLambda lambda = (AbstractDataTypeLambda)iter.next();
			s_logger.debug("[Module.getGenericADT] generic ADT "+lambda.getName()+" is in module signature "+m_signature.getName());
		}
		AbstractDataTypeLambda lambda = super.getGenericADT(name);
		if(lambda != null)
		{
			return lambda;
		}
		lambda = m_signature.getGenericADT(name);
		if(lambda != null)
		{
			return lambda;
		}
		for(Iterator iter = m_modules.values().iterator(); iter.hasNext();)
		{
			Module module = (Module)iter.next();
			lambda = module.getGenericADT(name);
			if(lambda != null)
			{
				return lambda;
			}
		}
		s_logger.debug("[Module.getGenericADT] did not find generic ADT "+name+" in module "+m_name);
		return null;
	}
	
	public TypeLambda lookupTypeLambda(String moduleName, String typeName) {
		s_logger.debug("[Module.lookupTypeLambda] looking for type-lambda "+moduleName+"."+typeName+" in module "+m_name);
		if(matchesName(moduleName))
		{
			return lookupTypeLambda(typeName);
		}
		else
		{
			return lookupTypeLambdaInSig(moduleName, typeName);
		}
	}
	
	/**
	 * A module name with no reachable signature is an error rather than a null result.
	 */
	TypeLambda lookupTypeLambdaInSig(String moduleName, String typeName) {
		ModuleSignature sig = getModuleSignature(moduleName);
		if(sig == null)
		{
			throw new XylemError("ERR_SYSTEM","Module signature "+moduleName+" was null when looking for type-lambda "+typeName+" in "+getName());
		}
		return sig.lookupTypeLambda(typeName);
	}
	
	/**
	 * Falls back to the signature only when the local store has no type lambda of that name;
	 * imports are not searched.
	 */
	public TypeLambda lookupTypeLambda(String typeName) {
		TypeLambda tl = super.lookupTypeLambda(typeName);
		
		if(tl == null) {
			tl = m_signature.lookupTypeLambda(typeName);
		}
		
		return tl;
	}
	
	/**
	 * Nested modules are handled first. Here only the constructor parameter types of generic ADTs
	 * are expanded; the flag is then set so optimize may run.
	 */
	public void expandTypeAliases() {
		for (Iterator iterator = m_modules.values().iterator(); iterator.hasNext();) 
			((Module)iterator.next()).expandTypeAliases();
		
		// expand the type aliases in the constructor parameters of the generic ADT's
		for (Iterator iterator = m_genericADTs.values().iterator(); iterator.hasNext();) {
            AbstractDataTypeLambda adtLambda = (AbstractDataTypeLambda)iterator.next();
            
            for(int c = 0; c < adtLambda.m_constructors.length; ++c) {
                Binding[] parameters = adtLambda.m_constructors[c].m_parameters;
                
                for(int b = 0; b < parameters.length; ++b) {
                    // Each binding's type is replaced in place by its expanded form, resolved
                    // against this module.
                    parameters[b].m_type = parameters[b].m_type.expandTypeAliases(this);
                }
			}
		}
		typeAliasesExpanded = true;
	}
	
	public boolean getPreserveInputTypeAnnotations(){
		return m_preserveInputTypeAnnotations;
	}
	
	public void setPreserveInputTypeAnnotations(boolean preserveInputTypeAnnotations){
		m_preserveInputTypeAnnotations = preserveInputTypeAnnotations;
	}
	/**
	 * duplicate the module (using all the same memory)
	 * - this is a shallow new module. functions are cloned and the type tables are copied,
	 *   but the entries of those tables remain the same.
	 * @return newModule
	 */
	public Module cloneModule() {
		// The parent is cloned recursively too, so the clone hangs off a fresh copy of each
		// ancestor rather than the original parent.
		Module newModule = new Module( this.m_name, 
									   this.m_parent==null?null:this.m_parent.cloneModule(),
			                           this.m_signature==null?null:this.m_signature.cloneModule());
		
		// Each function is cloned individually, so edits to a cloned function's body do not reach
		// the original module.
		for(Iterator iter = this.m_functions.keySet().iterator(); iter.hasNext(); ){
		  	Object key = iter.next();
		  	Function curfunction = (Function)this.m_functions.get(key);
		  	newModule.m_functions.put(key, curfunction.cloneFunction());
		}
		
		newModule.m_adtDefinitions = (ArrayList)this.m_adtDefinitions.clone();
		newModule.m_adts = (HashMap)this.m_adts.clone();
		newModule.m_compoundTypes = (HashMap)this.m_compoundTypes.clone();
		newModule.m_constructors = (HashMap)this.m_constructors.clone();
		newModule.m_moduleImportDirectives = (HashMap)this.m_moduleImportDirectives.clone();
		newModule.m_typeAliases = (HashMap)this.m_typeAliases.clone();
		newModule.m_genericADTs = (HashMap)this.m_genericADTs.clone();
		newModule.m_typeLambdas = (HashMap)this.m_typeLambdas.clone();

		return newModule;
	}
}
