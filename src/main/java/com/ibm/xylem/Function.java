package com.ibm.xylem;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Represents a function definition.
 * After this instance has been type-checked, it holds the type environment
 * covering the type variables used in the function and the binding environment
 * containing the variables bound in it.
 */
public final class Function implements Serializable, IContext
{
  private static final long serialVersionUID = -7216470938089112997L;

  private static final char ESCAPE_DELIM_CHAR = '$';
	public String m_comment;
	
	public HashMap m_resolvedConstraintTypes = new HashMap();
	
	/**
	 * name of the function
	 */
	protected String m_name;
	
	/**
	 * function body
	 */
	protected Instruction m_body;
	
	/**
	 * List of function parameters
	 */
	public Binding[]              m_parameters;
	public String[]               m_defaultValues;
	
	/**
	 * Type environment for function body
	 */
	private TypeEnvironment       m_typeEnvironment;
	
	/**
	 * Binding environment for body
	 */
	public BindingEnvironment     m_bindingEnvironment;
	
	/**
	 * Return type of function from inference (when m_typeEnvironment != null)
	 * The initial type of the function declared in a module file (when m_typeEnvironment == null)
	 */
	protected Type                m_returnType;

	private HashSet               m_constraints;
	
	/**
	 * Functions derived from this function, keyed by their derivation key
	 */
	
	protected HashMap             m_derivatives = new HashMap();
	
	/**
	 * If a function is derivative, this field contains the function from which it was derived
	 * If the original function itself is polymorphic, then specific variations of it could be
	 * cached in the "m_derivatives" field
	 */
	protected Function            m_original = null;

	/**
	 * If a function is derivative, this field contains the key
	 * under which it is stored in the m_original.m_derivatives map
	 */
	protected Object              m_derivationKey = null;
	
	protected boolean             m_memoizeResult = false;
	protected boolean             m_inlineHint = false;
	protected boolean             m_impure = false;

	protected TypeEnvironment     m_inProgressTypeEnvironment;
	
	public boolean                m_supportsStreamOptimization = false;
	public boolean                m_checkedStreamOptimization = false;
	public boolean                m_inSupportsStreamCall = false;                
	
	public boolean                m_supportsStreamInADTOptimization = false;
	public boolean                m_supportsStreamInObjectlessADT = false;
	public boolean                m_checkedStreamInADTOptimization = false;
	public boolean                m_inSupportsStreamInADTCall = false;  
  
	/** Line number where function was declared */
  public int m_definitionLineNumber;
  
  /** module/file in which function was declared */
  public URL m_definitionURL;
  
  public boolean m_isClassMethod = false;
 
  private boolean hasTryCatchInstruction=false;
  private InstructionHandle exceptionHandle=null;

  static final Logger s_logger = Logger.getInstance(Function.class);

  private boolean m_checkedRecursiveness = false;
  private boolean m_isRecursiveF = false;

  public Function()
  {
  }

  /**
   * Returns a boolean value indicating whether the body of this function contains a try catch clause 
   * @return true if there is a try catch expression
   */
  public boolean getTryFlag() {
	return hasTryCatchInstruction;
  }
  /**
   * Sets the flag indicating whether the body of this function has a try catch clause
   * @param hasTryCatchInstruction true if there is a try catch expression
   */
  public void setTryFlag(boolean hasTryCatchInstruction) {
	this.hasTryCatchInstruction = hasTryCatchInstruction;
  }
  /**
   * Returns the labeled instruction that starts the exception handler code.  This value will be 
   * null if there is not try catch expression in this function.
 * @return the exceptionHandle
 */
public InstructionHandle getExceptionHandle() {
	return exceptionHandle;
}
/**
 * Sets the labeled instruction exception handler block.  Call this method if you wrap a block of 
 * code with a try catch clause and want to associate it with a specific function.  This is later
 * used by the BCEL generation code to correctly add the exception handler expressions.
 * 
 * @param exceptionHandle the exceptionHandle to set
 */
public void setExceptionHandle(InstructionHandle exceptionHandle) {
	this.exceptionHandle = exceptionHandle;
}
  public URL getDefinitionURL()
  {
    return m_definitionURL;
  }
  
  public int getDefinitionLineNumber()
  {
    return m_definitionLineNumber;
  }  
	
  /**
   * Pushes the given Function onto the given LinkedList representing
   * the stack of functions currently form which type operations are being performed.
   */
  public static void pushFunction(Function f, LinkedList stack)
  {
    stack.add(f);
  }

  /**
   * Find out if a given function is part of a mutually recursive
   * cycle as defined by the given stack of unresolved
   * function typed operations.
   * If the function is in a cycle, return a sub LinkedList 
   * containing the list of subsequent functions in the stack. 
   * Otherwise, return null.
   *
   * Note that a mutually recursive cycle refers to any cycle
   * in the function calling graph.  A special case is a function
   * that calls itself directly.
   */
  public static LinkedList isInCycle(Function f, LinkedList stack)
  {
    // The list is restarted at every occurrence of f, so it holds the functions pushed after f's
    // most recent entry. For example, stack [A, B, C, B, D] with f = B gives [D]. It is empty when
    // f is on top and null when f is absent.
    Iterator it = stack.iterator();
    LinkedList l = null;
    while (it.hasNext()) {
      Function f2 = (Function) it.next();
      if (f2 == f) {
        l = new LinkedList();
      }
      else if (l != null) {
        l.add(f2);
      }
    }
    return l;
  }

  /**
   * Returns whether this function is recursive, that is if it is
   * part of a mutually recursive cycle.
   */
  public boolean isRecursive()
  {
    // The answer is computed once and cached. The check is whether the body calls a function with
    // this function's current name; later changes to the body or name are not seen.
    if (m_checkedRecursiveness) {
      return m_isRecursiveF;
    }
    HashSet hs = new HashSet();
    getBody().accumulateFunctionsCalled(hs);
    if (!hs.contains(getName())) {
      // this function does not directly call itself
      m_isRecursiveF = false;
    }
    else {
      m_isRecursiveF = true;
    }
    m_checkedRecursiveness = true;
    return m_isRecursiveF;
  }

  /**
   * Returns the function at the top of the stack currently being
   * processed or null if stack is empty.
   */
  public static Function getCurrentFunction(LinkedList stack)
  {
    if (stack.isEmpty()) {
      return null;
    }
    else {
      return (Function) stack.getLast();
    }
  }

  /**
   * Pops the function at the top of the given LinkedList representing
   * the stack of Functions currently form which type operations are being performed.
   */
  public static void popFunction(Function f, LinkedList stack)
  {
    // Pushes and pops must pair up: the function popped has to be the one pushed last, or this
    // throws. On an empty stack, removeLast throws NoSuchElementException.
    if (stack.removeLast() != f) {
      throw new RuntimeException("Error: function stack is inconsistent");
    }     
  }
  
  private void init(String name, Binding[] parameters, Instruction body, URL definitionURL, int definitionLineNumber)
  {
    m_name = name;
    m_parameters = parameters;
    m_body = body;
    // The return type starts as a fresh type variable, so typeCheck unifies the body type with it
    // instead of adopting the body type directly.
    m_returnType = new TypeVariable();
    m_constraints = new HashSet();
    
    m_definitionURL = definitionURL;
    m_definitionLineNumber = definitionLineNumber;
  }
  
	/**
	 * Constructor
	 * @param name        The name of the function
	 * @param parameters  the parameters of the function
	 * @param body        the body of the function
	 */
	public Function(String name, Binding[] parameters, Instruction body)
	{
	  init(name, parameters, body, null, 0);
	}

  public Function(String name, Binding[] parameters, Instruction body, URL definitionURL, int definitionLineNumber)
{
  init(name, parameters, body, definitionURL, definitionLineNumber);
}
	
  public void setMemoizeResult(boolean isPure)
  {
    m_memoizeResult = isPure;
  }
  
  public boolean getMemoizeResult()
  {
    return m_memoizeResult;
  }
  
  public void setImpurity(boolean isImpure)
  {
    m_impure = isImpure;
  }
  
  public boolean isImpure()
  {
    return m_impure;
  }
  
  public void setInlineHint(boolean isInlineHint)
  {
    m_inlineHint = isInlineHint;
  }
  
  public boolean getInlineHint()
  {
    return m_inlineHint;
  }
  
  public Function cloneFunctionForFixup(final Object derivationKey)
  {
    return cloneFunctionForFixup(derivationKey, true, true, false);
  }
  
  private static int s_fixups = 0;

  public String generateNewFixupName()
  {
    String newName;
    
    synchronized(Function.class) {
      // The counter is guarded by the class lock so names stay unique across threads. For example,
      // the fourth fixup of "f" is "$fixup$3$f".
      newName= "$fixup$" + (s_fixups++) + "$" + m_name;
    }
  
    return newName;
  }
  
  /**
   * Builds a copy under a fresh fixup name and registers it as a derivative of this function under
   * derivationKey. renameTypeVars gives the copy its own type variables. The same typeRenamings
   * map is used for constraints, resolved constraint types and body, so one old variable always
   * maps to one new variable. cloneInstructions false shares the body with this function, and fast
   * uses cloneReduced rather than cloneWithoutTypeInformation.
   */
  public Function cloneFunctionForFixup(final Object derivationKey, boolean renameTypeVars, boolean cloneInstructions, boolean fast)
  {
    Instruction body = null;
    
    String newName = generateNewFixupName();
    Binding[] newParams = new Binding[m_parameters.length];
    for (int i = 0; i < newParams.length; i++) {
      Binding sourceBinding = m_parameters[i];
      // Each parameter gets a new Binding, but it keeps the source binding's type and type
      // environment objects.
      newParams[i] = new Binding(sourceBinding.m_name, sourceBinding.m_type, sourceBinding.m_typeEnvironment);
    }
    if (!cloneInstructions) {
      body = m_body;
    }
    else if (fast) {
      body = m_body.cloneReduced();                              
    }
    else {
      body = m_body.cloneWithoutTypeInformation();
    }
    
    Function newFunction = new Function(newName, newParams, body);
    newFunction.m_comment = m_comment;
    
    // Register the fixup as a derivative of this function, which is
    // recorded as its original.
    
    registerDerivative(derivationKey, newFunction);
    newFunction.setImpurity(isImpure());
    newFunction.m_constraints = new HashSet();
    
    HashMap typeRenamings = new HashMap();
    
    if (m_constraints != null && !m_constraints.isEmpty()) {
      for (Iterator i = m_constraints.iterator(); i.hasNext();) {
        LUBConstraint lubc = (LUBConstraint) i.next();
        
        Iterator j = lubc.m_set.iterator();
        HashSet newSet = new HashSet();
        while (j.hasNext()) {
          Type t = (Type) j.next();
          newSet.add(renameTypeVars ? t.duplicateType(typeRenamings) : t);
        }
        newFunction.m_constraints.add(new LUBConstraint(renameTypeVars ? lubc.m_t.duplicateType(typeRenamings) : lubc.m_t, newSet));
      }
    }
    
    if (!m_resolvedConstraintTypes.isEmpty()) {
      for (Iterator i = m_resolvedConstraintTypes.keySet().iterator(); i.hasNext();) {
        Type t = (Type) i.next();
        newFunction.m_resolvedConstraintTypes.put(renameTypeVars ? t.duplicateType(typeRenamings) : t, m_resolvedConstraintTypes.get(t));
      }
    }

    /* now recursively change all references to the old type variables */
    
    if (!typeRenamings.isEmpty() && renameTypeVars) {
      if (cloneInstructions) {
        newFunction.m_body.replaceTypeVariables(typeRenamings);
      }
      else {
        throw new XylemError("ERR_SYSTEM", "not compatible renameTypeVars && !cloneBody");
      }
    }
    
    return newFunction;
  }

	/**
	 * Sets the comment for this function
	 * Comments are documented in the toString() method.
	 */
	public void setComment(String comment)
	{
	  m_comment = comment;
	}
	
	public String getComment()
	{
	  return m_comment;
	}
	
	/**
	 * Gets the body of this function
	 * @return the body of this function
	 */
	public Instruction getBody()
	{
		return m_body;
	}

	/**
	 * Sets the body of this function
	 * @param body the function body
	 */
	public void setBody(Instruction body)
	{
		m_body = body;
	}

	public boolean hasBeenTypeChecked()
	{
	  return m_typeEnvironment != null;
	}

	/**
	 * Type checks this function.
	 * <p>Specifically, sets the type of this function based on the type inferred by type checking the body.
	 *    Creates a new type environment filling it in with the types the parameters and body.
	 *    Store this environment here and unbinds the parameters from this environment leaving a binding
	 *    environment which will be used at runtime.</p>
	 * @param prog The program in which this function resides
	 * @param user The instruction (or function) that invoke this function so that a suitable error message can be given
	 * @param stack The stack of function types currently being processed
	 */
	public void typeCheck(final Module prog, Instruction user, final LinkedList stack) throws TypeCheckException
	{
		// A function is type checked at most once. clearTypeInformation resets m_typeEnvironment
		// so it can be checked again.
		if (m_typeEnvironment != null)
		{
      throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Function " + m_name + " has already been type checked"), user);
		}
		
    // If this function is already on the stack, this is a recursive call. Functions pushed after
    // it form the cycle. Their in-progress environments are merged into this one and redirected to
    // it, and the method returns without setting m_typeEnvironment, so the outer call still
    // completes type checking.
    LinkedList inCycle = isInCycle(this, stack);
    if (inCycle != null) {
      // m_returnType can be null here after clearTypeInformation(true).
      if (m_returnType == null) {
        m_returnType = new TypeVariable();
      }
      Iterator it = inCycle.iterator();
      while (it.hasNext()) {
        Function f = (Function) it.next();
        m_inProgressTypeEnvironment.incorporate(f.m_inProgressTypeEnvironment);
        // later we redirect all accesses to the f's in-progress type environment
        // such as by previous instantiations of the function to this in-progress environment
        f.m_inProgressTypeEnvironment.redirectFrom(m_inProgressTypeEnvironment);
      }
    }
    else {
      if(!m_body.typeAliasesExpanded) {
        m_body.expandTypeAliases(prog);
      }
      
  		s_logger.debug("type checking function " + m_name);
  		s_logger.debug(m_name + " has " + m_parameters.length + " parameters.");

  		FunctionSignature fsig = prog.getFunctionSignature(m_name);
      if (fsig != null) {
        // Signature types are alias-expanded before any unification against the parameters and
        // return type.
        fsig.m_parameterTypes = Type.map(new Type.Mapping() { public Type apply(Type t) { return t.expandTypeAliases(prog); } }, fsig.m_parameterTypes);
        fsig.m_returnType = fsig.m_returnType.expandTypeAliases(prog);
      }
      
      BindingEnvironment be = new BindingEnvironment();
      m_inProgressTypeEnvironment = new TypeEnvironment(prog);
      
      for (int j=0; j<m_parameters.length;j++)
      {
        m_parameters[j].m_type = m_parameters[j].m_type.expandTypeAliases(prog);
        // Every parameter is tied to the new in-progress environment, which later becomes
        // m_typeEnvironment.
        m_parameters[j].m_typeEnvironment = m_inProgressTypeEnvironment;
        // Parameter names must be unique within the function. A repeated name is rejected.
        IBinding b = be.getVariableBinding(m_parameters[j].getName());
        if (b != null)
        {
          throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Parameter name " + m_parameters[j].getName() + " is used more than once"), user);
        }
        be.setVariableBinding(m_parameters[j]);
        
        // The signature's parameter types are read by position j, so the signature must list at
        // least as many parameters as the function.
        if (fsig != null) {
          try {
            m_inProgressTypeEnvironment.unify(m_parameters[j].getBindingType(), fsig.getParameterTypes()[j], null);
          }
          catch (TypeCheckException tce) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Parameter " + m_parameters[j].getName() + "@" + m_parameters[j].getBindingType() + " of function " + m_name + " does not match the type@"+fsig.getParameterTypes()[j] + " given in the module signature " + fsig.getFunctionName()), null);  
          }
        }
        
      }
      
      // The function is pushed before its body is checked so that a recursive call reaching
      // typeCheck finds it via isInCycle.
      pushFunction(this, stack);
      try {
        m_body.typeCheck(m_inProgressTypeEnvironment, be, stack);
      }
      catch (Exception e) {
        s_logger.error("exception in typecheck of " + getName() + " dumping program to errors.xylem.", e);
        // Before rethrowing, the whole program is dumped to an "errors" file.
        Program.dumpXylemFile(prog, null, "errors");
        
        if (e instanceof TypeCheckException) {
          throw (TypeCheckException) e;
        }
        
        throw new Error("TCE");
      }
      
      // This is true unless the type was cleared. The fresh variable from init also takes this
      // branch.
      if (m_returnType != null) {
        // the user specified a return type
        try {
          m_inProgressTypeEnvironment.unify(m_returnType, m_body.getCachedType(), null);
        }
        catch (TypeCheckException e) {
          throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "The return type " + m_body.getCachedType().resolveType(m_inProgressTypeEnvironment) + " of function " + m_name + " does not match the type " + m_returnType + " given in the module signature"), null);
        }
      }
      else {
        m_returnType = m_body.getCachedType();
      }
      
      // fill return type from module signature if declared in module signature
      
      if (fsig != null && fsig.getReturnType() != null) {
        try {
          m_inProgressTypeEnvironment.unify(m_returnType, fsig.getReturnType(), null);
        }
        catch (TypeCheckException e) {
          throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "The return type " + m_returnType + " of function " + m_name + " does not match the type " + fsig.getReturnType() + " given in the module signature"), null);
        }
      }
      
      popFunction(this, stack);

        // Remember for use elsewhere.

        m_typeEnvironment = m_inProgressTypeEnvironment;
        m_bindingEnvironment = be;
        
        // Apply the previously resolved constraint types.
        Iterator i = m_resolvedConstraintTypes.keySet().iterator();
        while (i.hasNext()) {
          Type src = (Type) i.next();
          Type target = (Type) m_resolvedConstraintTypes.get(src);
          
          m_typeEnvironment.unify(src, target, null);
        }
        
        if (m_constraints != null) {
          // The call passes true for its exception argument. Resolved constraints are recorded in
          // m_resolvedConstraintTypes, and m_constraints is then set to null, so
          // resolveConstraints later returns true without work.
          m_typeEnvironment.resolveLUBConstraints(m_constraints, prog.m_lubResolver, true);
          recordLUBConstraintResults(m_typeEnvironment);
          m_constraints = null;
        }
        
        standardizeTypes(false);
    }
	}
	
	/**
	 * One visitedTypes set is shared across the parameters, the return type and the body. alsoBody
	 * false leaves the body's types unresolved.
	 */
	public void standardizeTypes(boolean alsoBody)
	{
	  HashSet visitedTypes = new HashSet();
	  for (int i = 0; i < m_parameters.length; i++) {
	    Type t = m_parameters[i].getBindingType().resolveTypeAsMuchAsPossible(m_typeEnvironment, visitedTypes);
	    m_parameters[i].setType(t);
	  }
	  
	  m_returnType = m_returnType.resolveTypeAsMuchAsPossible(m_typeEnvironment, visitedTypes);
	  
	  if (alsoBody) {
	    m_body.standardizeTypes(visitedTypes, m_typeEnvironment);
	  }
	}

  /**
   * Reduced type checking of function. All type variables are reused
   * rather than renamed.
   */
  public void typeCheckReduced(Module prog, LinkedList stack)
    throws TypeCheckException
  {	  
    LinkedList inCycle = isInCycle(this, stack);
    if (inCycle != null) {
      if (m_returnType == null) {
        m_returnType = new TypeVariable();
      }
      Iterator it = inCycle.iterator();
      while (it.hasNext()) {
        Function f = (Function) it.next();
        m_inProgressTypeEnvironment.incorporate(f.m_inProgressTypeEnvironment);
        f.m_inProgressTypeEnvironment.redirectFrom(m_inProgressTypeEnvironment);
      }
    }
    else {

    // This reduced variant performs no alias expansion and no duplicate-parameter check.
    // Return-type mismatches with the signature at 650 are not rewrapped.
    FunctionSignature fsig = prog.getFunctionSignature(m_name);

    BindingEnvironment be = new BindingEnvironment();
    // This is called before any parameter is bound.
    be.prepareHashMap();
    m_inProgressTypeEnvironment = new TypeEnvironment(prog);
    for (int j = 0; j < m_parameters.length; j++) {
      m_parameters[j].m_typeEnvironment = m_inProgressTypeEnvironment;
      be.setVariableBinding(m_parameters[j]);

        if (fsig != null) {
          try {
              m_inProgressTypeEnvironment.unify(m_parameters[j].getBindingType(), fsig.getParameterTypes()[j], null);
          }
          catch (TypeCheckException tce) {
              s_logger.error(tce);
              throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Parameter '" + m_parameters[j].getName() + "' of function '" + m_name + "' does not match the type given in the module signature ("+tce+")"), null);  
          }
        }
    }
    
    pushFunction(this, stack);
    try {
      m_body.typeCheckReduced(this.m_inProgressTypeEnvironment, be, stack);
    }
    catch (Exception e) {
      s_logger.error("Error type-checking body of " + getName(), e);
      s_logger.error(this);
      throw new Error("TCE");
    }
    TypeEnvironment innerTypeEnv = m_inProgressTypeEnvironment;
    
    if (m_returnType != null) {
      // the user specified a return type
      try {
        this.m_inProgressTypeEnvironment.unify(m_returnType, m_body.getType(innerTypeEnv, be), null);
      }
      catch (TypeCheckException e) {
        String msg = XylemMsg.createXylemMessage("ERR_SYSTEM", "The return type " + m_body.getType(innerTypeEnv, be).resolveType(this.m_inProgressTypeEnvironment) + " of function " + m_name + " does not match the type " + m_returnType + " given in the module signature");
        s_logger.error(msg, e);
        throw new TypeCheckException(msg, null);
      }
    }
    else {
      m_returnType = m_body.getType(innerTypeEnv, be);
    }
    
    if (fsig != null && fsig.getReturnType() != null) {
      this.m_inProgressTypeEnvironment.unify(m_returnType, fsig.getReturnType(), null);
    }
    
    popFunction(this, stack);
    
    m_typeEnvironment = m_inProgressTypeEnvironment;
    m_bindingEnvironment = be;
    
    standardizeTypes(false);
    }
  }
  
  public Type getReturnType()
  {
    return m_returnType;
  }
	
  public void setReturnType(Type returnType)
  {
    m_returnType = returnType;
  }
  
	/**
	 * Gets the name of this function
	 * @return the name of this function
	 */
	public String getName()
	{
		return m_name;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	/**
	 * Gets the list of function parameters
	 * @return the list of function parameters
	 */
	public Binding[] getParameters()
	{
		return m_parameters;
	}

	public void unifyParameter(TypeEnvironment te, BindingEnvironment be, Type argType, Instruction[] parameters, int i, FunctionCallInstruction user, boolean typeReduction) throws TypeCheckException
  {
    unifyParameter(te, be, argType, m_parameters[i].getBindingType(), parameters, i, user, typeReduction);
  }
  
  /**
   * Unify the argument type with (some possibly
   * derivative of) the type of the parameter of
   * the function.
   * 
   * 
   * Also unifies the specified arg type with the specified formal parameter in
   * the case where the formal parameters has been reduced.
   * 
   */
  public void unifyParameter(TypeEnvironment te, BindingEnvironment be, Type argType, Type formalType, Instruction[] parameters, int i, FunctionCallInstruction user, boolean typeReduction) throws TypeCheckException
  {
    // A null argument type is rejected with an unchecked exception.
    if (argType == null) {
      throw new RuntimeException();
    }
    Type[] actualTypes = new Type[parameters.length];
    for (int j = 0; j < parameters.length; ++j) {
      Type at = (typeReduction) ? parameters[j].getType(te, be) : parameters[j].getCachedType();
      Type resolvedAT = at.resolveType(te);
      if (resolvedAT != null) {
        actualTypes[j] = resolvedAT;
      }
    }
    // Only argType and formalType are unified, and into the call site's environment te.
    te.unify(argType, formalType, user);
  }
  
	/**
	 * Instantiate this function with the given parameters at the given call site (user),
	 * and fail coherently upon unification failure. Upon success, the returned
	 * datastructure includes the instantiated argument types, and the
	 * instantiated return type. Note that this function may have side-effects on
	 * the specified type environment. Note also that the original function will
	 * not be modified, in order to properly instantiate at the correct call site.
	 * So, before returning the instantiation result, this function may first make
	 * a type-specialized version of it.
	 * 
	 * @param te TypeEnvironment of call site. Note this function may have
	 *           side-effects on this mutable type environment, in order to unify
	 *           argument types of instantiation with (possibly a derivative of)
	 *           argument type of original function.
	 * @param be BindingEnvironment of call site.
	 * @param parameters actual argument instructions of the user Function.
	 * @param user the call site.
	 * @return the result of the instantiation.
	 * @throws TypeCheckException when unification leads to failure.
	 */
	public FunctionInstantiation instantiate(TypeEnvironment te, BindingEnvironment be, Instruction[] parameters, FunctionCallInstruction user, LinkedList stack, boolean typeReduction)
	throws TypeCheckException
	{
		// The arity must match exactly. Default values are not applied here.
		if (parameters.length != m_parameters.length)
		{
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Incorrect number of parameters to " + m_name + "\n  expected " + m_parameters.length + ", found " + parameters.length), user);
		}

		Function f = this;
		
		// One map is used for all parameters, so a type variable appearing in two parameters maps
		// to the same fresh copy. For example, f(a@T, b@T) unifies both arguments with a single
		// T'.
		HashMap derivative = new HashMap();
		
    Type[] actualTypes = new Type[parameters.length];
    for (int j = 0; j < parameters.length; ++j) {
      Type at = (typeReduction) ? parameters[j].getType(te, be) : parameters[j].getCachedType();
      Type ft = f.getParameters()[j].m_type;
      
      Type rft = null;
      if (f.getParameters()[j].m_typeEnvironment != null) {
        rft = ft.resolveType(f.getParameters()[j].m_typeEnvironment);
      }
      
      if (rft != null) {
        ft = rft;
      }
      
      if (!typeReduction) {
		  unifyParameter(te, be, at, ft.duplicateType(derivative), parameters, j, user, typeReduction);
	      actualTypes[j] = (typeReduction) ? parameters[j].getType(te, be) : parameters[j].getCachedType();
	      
	      Iterator i = f.m_resolvedConstraintTypes.keySet().iterator();
	      while (i.hasNext()) {
	        Type src = (Type) i.next();
	        Type target = (Type) f.m_resolvedConstraintTypes.get(src);
	        
	        te.unify(src.duplicateType(derivative), target, null);
	      }            
      } 
    }
		
	  // A polymorphic callee is specialized to the resolved argument types. This is skipped when
	  // this function already is the specialization for exactly those types. The call site is
	  // redirected to the new function, which is added to the module.
	  if (f.isPolymorphic()) {
	    Type[] tmp = new Type[parameters.length];

	    for (int i = 0; i < parameters.length; i++) {
	      tmp[i] = ((typeReduction) ? parameters[i].getType(te, be) : parameters[i].getCachedType()).resolveType(te);
	    }
	      
	    TypeSpecializationDerivative tsk = new TypeSpecializationDerivative(tmp);
	    if (!tsk.equals(f.m_derivationKey)) {
	      Function nf = TypeSpecializationDerivative.specializeTypes(this, tmp);
	      user.setFunction(nf.getName());
	      f = nf;
	      
	      Module mg = te.getModule();
	      f = nf;
	      mg.addFunction(nf);
	    }
	  }

    // A call to a still-polymorphic function is queued for fixup when it is made from top level
    // (no current function) or from a monomorphic function. Inside another polymorphic function,
    // it is resolved when that caller is itself specialized.
    Function currentFunction = getCurrentFunction(stack);
    if (f.isPolymorphic()) {
      if (currentFunction == null) {
        te.getModule().addToFixupList(user, currentFunction);
      }
      else if (!currentFunction.isPolymorphic()) {
        te.getModule().addToFixupList(user, currentFunction);
      }
    }

    // make sure the instantiated function has been type checked
		if (!f.hasBeenTypeChecked()) {
			// The specialized function may not have been checked yet. It is checked with the same
			// stack, so cycles through it are detected.
			if (!typeReduction) {
			  f.typeCheck(te.getModule(), user, stack);
			} else {
				f.typeCheckReduced(te.getModule(), stack);
			}
		}
		
    // This second pass uses a fresh map and the possibly specialized, now type-checked function,
    // whose parameter types may have changed.
    derivative = new HashMap();
		actualTypes = new Type[parameters.length];
		for (int j = 0; j < parameters.length; ++j) {
      Type at = (typeReduction) ? parameters[j].getType(te, be) : parameters[j].getCachedType();
	    Type ft = f.getParameters()[j].m_type;
	    
	    Type rft = null;
	    if (f.getParameters()[j].m_typeEnvironment != null) {
	      rft = ft.resolveType(f.getParameters()[j].m_typeEnvironment);
	    }
	  
	    if (rft != null) {
	      ft = rft;
	    }
	    
	    if (!typeReduction) {
      unifyParameter(te, be, at, ft.duplicateType(derivative), parameters, j, user, typeReduction);
      actualTypes[j] = (typeReduction) ? parameters[j].getType(te, be) : parameters[j].getCachedType();

      Iterator i = f.m_resolvedConstraintTypes.keySet().iterator();
      while (i.hasNext()) {
        Type src = (Type) i.next();
        Type target = (Type) f.m_resolvedConstraintTypes.get(src);
        
        te.unify(src.duplicateType(derivative), target, null);
      }           
	    }
		}
		
		// The return type is resolved in the callee's environment and then duplicated with the
		// same map as the parameters, so it shares their fresh variables.
		Type rt = f.m_returnType;
		if (f.m_typeEnvironment != null) {
		  Type trt = rt.resolveType(f.m_typeEnvironment);
		  if (trt != null) {
		    rt = trt;
		  }
		}
    
    if (!typeReduction) {
      rt = rt.duplicateType(derivative);
    }
		
    // A return type that is not fully specified is resolved later through the fixup list.
    if (!rt.isFullySpecified()) {
      te.getModule().addToFixupList(user, currentFunction);
    }

		return new FunctionInstantiation(f, actualTypes, rt, derivative, te, user, be);
	}	
	
  /**
   * Each call of a polymorphic function gets fresh copies of its parameter and return types, so
   * the unifications at one call site do not bind the function's own variables.
   */
  public Type instantiateReduced(TypeEnvironment te, BindingEnvironment be, FunctionCallInstruction user, LinkedList stack)
  throws TypeCheckException
  {

    Function f = this;
    
    if (!f.hasBeenTypeChecked()) {
      f.typeCheckReduced(te.getModule(), stack);
    }

    if (f.isPolymorphic()) {
      HashMap mappings = new HashMap();
      
      Instruction[] parameters = user.m_parameters;
      for (int j = 0; j < f.m_parameters.length; ++j) {
        Type ft = f.m_parameters[j].getBindingType();
        Type at = parameters[j].getType(te, be);
        ft = ft.duplicateType(mappings);
        te.unify(at, ft, user);
      }
      
      return f.m_returnType.duplicateType(mappings);
    }

    return f.m_returnType;
  }
	
	public Type instantiateReduced(TypeEnvironment te, BindingEnvironment be, Instruction[] parameters, FunctionCallInstruction user, Set newFunctions, Set left, Set done)
	{
		Function f = this;
		
		if (isPolymorphic()) {
			// we know this user is fully specified from the preanalysis
			
			Type[] tmp = new Type[parameters.length];
			
			// A clone is used so that unifying argument types does not bind this function's own
			// type environment.
			TypeEnvironment gte = (TypeEnvironment) m_typeEnvironment.clone();
			
			for (int j = 0; j < parameters.length; ++j) {
				Type t = parameters[j].getType(te, be).resolveTypeAsMuchAsPossible(te, new HashSet());
				try {
					gte.unify(t, m_parameters[j].getBindingType(), user);
				} catch (TypeCheckException e) {
					e.printStackTrace();
					throw new RuntimeException();
				}
				tmp[j] = t;
			}
			
			for (int j = 0; j < parameters.length; ++j) {
				tmp[j] = tmp[j].resolveType(gte);
				// Every argument type must resolve completely; otherwise specialization is
				// impossible and an error is raised.
				if (tmp[j] == null) {
					throw new XylemError("ERR_SYSTEM", "Some type could not be inferred in " + this);
				} else {
				  try 
          {
            te.unify(tmp[j], parameters[j].getType(te, be), user);
          }
          catch (TypeCheckException e) 
          {
            e.printStackTrace();
            throw new RuntimeException();
          }
				}
			}

			Function nf = TypeSpecializationDerivative.specializeTypes(this, tmp);
			
			user.setFunction(nf.getName());
			f = nf;
			
			Module mg = te.getModule();
			mg.addFunction(nf);
			
			if (!nf.hasBeenTypeChecked()) {
			  try {
    			  s_logger.debug("Function:instantiateReduced() type-checking new function '" + nf.getName() + "'");
					// The new function is checked on an empty stack, its parameter types are
					// pinned to the argument types, and polymorphic calls inside it are then
					// specialized in turn.
					nf.typeCheckReduced(te.getModule(), new LinkedList());
					newFunctions.add(nf);
					for (int j = 0; j < parameters.length; ++j) {
						Type ft = m_parameters[j].getBindingType();
						nf.m_typeEnvironment.unify(ft, tmp[j], user);
					}
					
					nf.standardizeTypes(true);
					
					nf.instantiateReducedPolymorphicFunctions(newFunctions, left, done);
				} catch (Exception e) {
				  s_logger.error(""+e,e);
					throw new RuntimeException(""+e);
				}
			}
			
			Type rt = nf.m_returnType;
      
      Type nrt = rt.resolveType(gte);
      
      rt = nrt;
      
			if (rt == null) {
			  throw new XylemError("ERR_SYSTEM", "An error occurred trying to process function " + nf.getName());
			}
			
			return rt;
		}
		else {
			// left holds the functions whose bodies are being walked right now. Skipping them
			// stops endless recursion through call cycles.
			if (!left.contains(f)) {
				f.instantiateReducedPolymorphicFunctions(newFunctions, left, done);
			}
		}
		
		return f.m_returnType.resolveType(f.m_typeEnvironment);
		
	}		
	
	/*
	 * Returns the type environment used to type check this function
	 */
	public TypeEnvironment getTypeEnvironment()
	{
		return m_typeEnvironment;
	}
	
	/**
	 * Returns the binding environment of this function
	 * i.e. the bindings to its local (actual) parameters
	 */
	public BindingEnvironment getBindingEnvironment()
	{
		return m_bindingEnvironment;
	}

	public String toString()
	{
		PrettyPrinter pw = new PrettyPrinter();
		toString(pw, 0);
		return pw.toString();
	}
	
	public void toString(PrettyPrinter pw, int indent) {
	  pw.printComment("============================================", indent);
	  
    if (null != m_comment) {
      pw.printComment(m_comment, indent);
    }
    
	  pw.printFormOpen("function", indent);
	  if (m_memoizeResult) {
	    pw.printToken("memoize", indent);
	  }
	  
	  if (m_impure) {
	    pw.printToken("impure", indent);
	  }
	  
	  if (m_inlineHint) {
	    pw.printToken("inline", indent);
	  }
	  
    pw.printToken("(" + m_name, indent+1);
    // The return type is printed only once type checking has run, or when it was declared as
    // something other than a bare type variable.
    if (m_returnType != null && (this.m_typeEnvironment != null || !(this.m_returnType instanceof TypeVariable))) {
      Type t = m_returnType;
      
      if (this.m_typeEnvironment != null) {
        t = t.resolveTypeAsMuchAsPossible(this.m_typeEnvironment, new HashSet());
      }
      pw.print("@");
      pw.print(t.prettyPrint());
    }
    
    for (int i = 0; i < m_parameters.length; i++)
    {
      pw.println("");
      pw.print("      ");
      pw.printIdentifier(m_parameters[i].getName(), indent+2);
      Type t = m_parameters[i].getBindingType();
      if (t != null) {
        if (this.m_typeEnvironment != null) {
          t = t.resolveTypeAsMuchAsPossible(this.m_typeEnvironment, new HashSet());
        }
        pw.print("@");
        pw.print(t.prettyPrint());
      }
    }
    
    // This may appear on the same line as the previous parameter; no
    // line break before it.
    pw.printFormClose(indent+1);
		
    m_body.toString(pw, indent+1);
		pw.printFormClose(indent);
	}
	
	public String generateFunctionName(CodeGeneration cg) {
	  return generateFunctionName(cg, getName());
	}
	
  /**
   * Characters that cannot appear in a Java identifier, and the '$' delimiter itself, are written
   * as "$0x<hex>$". For example, "a-b" becomes "a$0x2d$b" and "$x" becomes "$0x24$x". Because '$'
   * is always escaped, a literal "$0x2d$" in a name cannot be mistaken for an escaped '-'. An
   * empty name throws at charAt(0).
   */
  public final static String generateFunctionName(CodeGeneration cg, String name) {
	  
	  // Keep the entire string escaped or obfuscated in a single unit.
	  
	  if (cg.getSettings().isObfuscateFunctionNames()) {
	    return cg.getObfuscatedFunctionName(name);
	  }
	  
	  StringBuffer buffer = new StringBuffer();
	  int length = name.length();
	  
	  // Since we can't parse the name here, make sure to append an undescore if
	  // it starts with a non-alphabetic character (other than an underscore, which
	  // is a legit start)
	  //
	  char firstChar = name.charAt(0);
	  if (!Character.isLetter(firstChar) && firstChar != '_') {
	    buffer.append('_');
	  }
	  
	  for (int i = 0; i < length; i++) {
	    char c = name.charAt(i);
	    
	    if (c != ESCAPE_DELIM_CHAR) {
	      if (Character.isJavaIdentifierStart(c) || Character.isJavaIdentifierPart(c)) {
	        buffer.append(c);
	        continue;
	      }
	    }
	    
	    // need to escape the character, including the escape delimiter itself
	    
	    buffer.append(ESCAPE_DELIM_CHAR).
		  	  append("0x").append(Integer.toHexString(c)).
		  	  append(ESCAPE_DELIM_CHAR);
	  }
	  
	  return buffer.toString();
	}
	
	/**
	 * This resets the function so typeCheck can run again. Only a return type that is still a type
	 * variable is dropped; a declared concrete return type is kept and is unified with the body
	 * type on the next check.
	 */
	public void clearTypeInformation(boolean clearReturnType)
	{
    m_bindingEnvironment = null;
    m_typeEnvironment = null;
    
    m_body.clearTypeInformation();
    
    if (clearReturnType && m_returnType != null && m_returnType instanceof TypeVariable) {
      m_returnType = null;
    }
    
    for (int i=0; i < m_parameters.length; i++) {
      m_parameters[i].m_typeEnvironment = null;
    }
    
    m_inProgressTypeEnvironment = null;
  }
  
  public void clearTypeInformation()
  {
    clearTypeInformation(true);
  }
  
  /**
   * Unlike clearTypeInformation, this leaves the body's type information in place.
   */
  public void clearReducedTypeInformation()
  {
    m_bindingEnvironment = null;
    m_typeEnvironment = null;
    if (m_returnType != null && m_returnType instanceof TypeVariable) {
      m_returnType = null;
    }
    
    for (int i=0; i < m_parameters.length; i++) {
      m_parameters[i].m_typeEnvironment = null;
    }
    
    m_inProgressTypeEnvironment = null;
  }	
  
  public void reduce()
  {
    // This does nothing on a function that has not been type checked.
    if (m_typeEnvironment == null) {
      return;
    }
    
    m_bindingEnvironment = new BindingEnvironment();
    m_bindingEnvironment.prepareHashMap();
    // Parameters are detached from their type environment and rebound in a fresh binding
    // environment before the body is reduced.
    for (int i = 0; i < m_parameters.length; i++) {
      m_parameters[i].m_typeEnvironment = null;
      m_bindingEnvironment.setVariableBinding(m_parameters[i]);
    }
    
    m_body = new ReductionHelper(m_typeEnvironment).reduce(m_body, m_bindingEnvironment);
  }
  
  public void determineDataDependencies(Binding[] contextBindings, HashMap af)
  {
    determineDataDependencies(contextBindings, af, getBindingEnvironment());
  }

  public void determineDataDependencies(Binding[] contextBindings, HashMap af, BindingEnvironment be)
  {
    try {
      m_body.determineDataDependencies(contextBindings, af, null, -1, be);
    }
    catch (RuntimeException e) {
      s_logger.error("error encountering getting data dependancies for " + getName(), e);
      throw e;
    }
  }
  
  /**
   * Resolved constraints are removed through the iterator while it runs. The key stored is the
   * constraint's unresolved type, which is the form later reapplied by typeCheck and instantiate.
   */
  public void recordLUBConstraintResults(TypeEnvironment env) {
    Iterator i = m_constraints.iterator();
    while (i.hasNext()) {
      LUBConstraint lubc = (LUBConstraint) i.next();
      
      Type t = lubc.m_t.resolveType(env);
      if (t != null) {
        m_resolvedConstraintTypes.put(lubc.m_t, t);
        
        i.remove();
      }
    }    
  }
  
	public Function lookupDerivative(Object derivationKey)
	{
	  return (Function) m_derivatives.get(derivationKey);
	}
	
	/**
	 * A second derivative registered under the same key replaces the first in the map. The first
	 * derivative still points to this function as its original.
	 */
	public void registerDerivative(Object derivationKey, Function derivedFunction)
	{
	  derivedFunction.m_derivationKey = derivationKey;
	  derivedFunction.m_original = this;
	  m_derivatives.put(derivationKey, derivedFunction);
	}
	
	public boolean isDerivative()
	{
	  return (m_derivationKey != null);
	}
	
	public Object getDerivationKey()
	{
	  return m_derivationKey;
	}
	
	public Function getOriginalFunction()
	{
	  return m_original;
	}
	
	/**
	 * Only parameter types count. A function with no parameters is never polymorphic, whatever its
	 * return type.
	 */
	public boolean isPolymorphic()
	{
	  for (int i = 0; i < m_parameters.length; i++) {
	    if (!m_parameters[i].m_type.isFullySpecified()) {
	      return true;
	    }
	  }
	  
	  return false;
	}
  
  public void setConstraints(HashSet s)
  {
    m_constraints = s;
  }

  public HashSet getConstraints()
  {
    return m_constraints;
  }

  public boolean resolveConstraints(boolean exception) throws TypeCheckException
  {
    // Constraints of a polymorphic function are left for its specializations. If constraints
    // remain, this function must already have been type checked, since m_typeEnvironment is used.
    if (isPolymorphic())  {
      return true;
    }
    else {
      if (m_constraints != null) {
        if (m_typeEnvironment.resolveLUBConstraints(m_constraints, m_typeEnvironment.getModule().m_lubResolver, exception)) {
          recordLUBConstraintResults(m_typeEnvironment);
          return true;
        }
        else {
          return false;
        }
      }
      else {
        return true;
      }
    }
  }
  
  // memoization-related code.
  
  /**
   * Name of the memoization variable - a generated member variable, or a thread local variable for BCEL
   */
  protected String m_memoizedVarName;
  protected String m_memoizedCheckVarName;
  
  public String getMemoVarName(DataFlowCodeGenerationHelper helper)
  {
    // The member is declared only once per function. Its type is the resolved return type. When
    // that type's default is "null", a recycle statement clears it.
    if (m_memoizedVarName == null) {
      Type t = m_returnType.resolveType(m_typeEnvironment);
      m_memoizedVarName = helper.generateNewMemberVariableName();
      helper.appendConstantStatement((helper.isTargetJava() ? "protected " : "") + t.getImplementationName(helper) + " " + m_memoizedVarName + ";\n");
      if (t.getDefaultValue().equals("null")) {
        helper.appendRecycleStatement(m_memoizedVarName + " = null;\n");
      }
    }
    return m_memoizedVarName;
  }

  public String getMemoCheckVarName(DataFlowCodeGenerationHelper helper)
  {
    if (m_memoizedCheckVarName == null) {
      m_memoizedCheckVarName = helper.generateNewMemberVariableName();
      // The flag starts false and is reset to false on recycle, so a recycled instance recomputes
      // the memoized value.
      helper.appendConstantStatement((helper.isTargetJava() ? "protected " : "") + "boolean " + m_memoizedCheckVarName + " = false;\n");
      helper.appendRecycleStatement(m_memoizedCheckVarName + " = false;\n");
    }
    return m_memoizedCheckVarName;
  }
  
  public String getMemoVarName(BCELCodeGenerationHelper helper)
  {
    if (m_memoizedVarName == null) {
      Type t = m_returnType.resolveType(m_typeEnvironment);
      m_memoizedVarName = helper.generateNewMemberVariableName();
      // For BCEL, the memoized value is held in a thread-local variable instead of a member.
      helper.allocateThreadLocalVariable(m_memoizedVarName, t.getImplementationType(helper), true);
    }
    return m_memoizedVarName;
  }
  
  public String getMemoCheckVarName(BCELCodeGenerationHelper helper)
  {
    if (m_memoizedCheckVarName == null) {
      m_memoizedCheckVarName = helper.generateNewMemberVariableName();
      helper.allocateThreadLocalVariable(m_memoizedCheckVarName, BasicType.BOOLEAN, true);
    }
    return m_memoizedCheckVarName;
  }  

  public void switchOverTypeEnvironment(TypeEnvironment otherEnv)
  {
    m_typeEnvironment = otherEnv;
  }
  
  /**
   * The field order here must match read exactly. Default values are written as a count followed
   * by a presence flag per entry and, if present, its string.
   */
  public void write(WriteObjectFileHelper os) throws IOException {
    os.writeString(m_name);
    os.writeTypeSpecificBindingSet(m_parameters);
    os.writeBoolean(m_memoizeResult);
    os.writeBoolean(m_impure);
    os.writeBoolean(m_inlineHint);
    
    os.writeInstruction(m_body);
    
    os.writeType(m_returnType);
    
    os.writeBoolean(m_isClassMethod);
    
    os.writeInt(m_defaultValues == null ? 0 : m_defaultValues.length);
    if (m_defaultValues != null) {
      for (int i = 0; i < m_defaultValues.length; i++) {
        os.writeBoolean(m_defaultValues[i] != null);
        if (m_defaultValues[i] != null) {
          os.writeString(m_defaultValues[i]);
        }
      }
    }
  }
  
  public void read(ReadObjectFileHelper os) throws Exception {
    m_name = os.readString();
    m_parameters = os.readTypeSpecificBindingSet();
    m_memoizeResult = os.readBoolean();
    m_impure = os.readBoolean();
    m_inlineHint = os.readBoolean();
    
    m_body = os.readInstruction(null);
    
    m_returnType = os.readType();
    
    m_isClassMethod = os.readBoolean();
    
    int length = os.readInt();
    // A count of zero leaves m_defaultValues null, so an empty array is written and read back as
    // null.
    if (length > 0) {
      m_defaultValues = new String[length];
      
      for (int i = 0; i < m_defaultValues.length; i++) {
        if (os.readBoolean()) {
          m_defaultValues[i] = os.readString();
        }
      }
    }
  }  
  
  public void instantiateReducedPolymorphicFunctions(Set newFunctions, Set left, Set done) {
    // done stops a function from being processed twice. left marks it as in progress while its
    // body is walked.
    if (done.contains(this)) {
      return;
    }
    
    done.add(this);
    
    left.add(this);
    
    m_body.instantiateReducedPolymorphicFunctions(newFunctions, m_typeEnvironment, m_bindingEnvironment, left, done);
    
    left.remove(this);
  }

  public void removeDerivativeInformation() {
    m_derivationKey = null;
    m_original = null;
    m_derivatives = new HashMap();
  } 
  
  /**
   * The copy gets cloned parameters and a body without type information. It shares the return type
   * and default-value array objects. The comment, constraints, resolved constraint types and
   * derivative links are not copied.
   */
  public Function cloneFunction() {
    Function f = new Function();
    
    f.setName(m_name);
    
    f.setBody(m_body.cloneWithoutTypeInformation());
    f.setReturnType(m_returnType);
    f.m_parameters = Binding.cloneBindings(m_parameters);
    f.m_memoizeResult = m_memoizeResult;
    f.m_impure = m_impure;
    f.m_inlineHint = m_inlineHint;
    f.m_isClassMethod = m_isClassMethod;
    f.m_defaultValues = m_defaultValues;
    
    return f;
  }
}
