/*
 * Builds a node-list filter predicate out of a boolean body that can see four variables this
 * instruction introduces: the context cursor, the current cursor, the context position and the
 * context last. Interpreted evaluation returns an XDMCurrentNodeListFilter whose test binds those
 * four values, evaluates the body and restores the previous values. Both code generators first
 * unwrap a trivial let, then require the body to be a single function call whose arguments are
 * identifiers. They instantiate a generated class named after that function and request its
 * generation with a style that records which formal parameter receives each of the four values.
 * Type checking, reduction, free-binding accumulation and renaming all scope the four bindings
 * over the body alone.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.codegen.CurrentNodeListFilterFunctionGenerationStyle;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CurrentNodeListFilterType;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.ClosureGenerationUtilities;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.IntType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurrentNodeListFilterInstruction extends Instruction implements
      ISpecialForm {

	/**
	 * The four bindings are owned by this instruction and visible only inside m_body; context and
	 * current hold cursors, position and last hold ints.
	 */
	protected Binding m_current;
	protected Binding m_context;
	protected Binding m_contextPosition;
	protected Binding m_contextLast;
	protected Instruction m_body;
	
   public CurrentNodeListFilterInstruction() {
   }
   
   /**
    * Reads the binding names in the order current, context, position, last, then the body; this
    * must mirror write exactly or names land on the wrong bindings.
    */
   public void read(ReadObjectFileHelper helper, BindingEnvironment environment) throws Exception {
      super.read(helper, environment);
      m_current = new Binding(helper.readBindingName(),CursorType.s_cursorType,this);
      m_context = new Binding(helper.readBindingName(),CursorType.s_cursorType,this);
      m_contextPosition = new Binding(helper.readBindingName(),IntType.s_intType,this);
      m_contextLast = new Binding(helper.readBindingName(),IntType.s_intType,this);      
      	m_body = helper.readInstruction(environment);
   }
   
   /**
    * Writes current, context, position and last names, then the body, matching the order read
    * expects, which differs from the constructor's parameter order.
    */
   public void write(WriteObjectFileHelper helper) throws IOException {
      super.write(helper);
      helper.writeBindingName(m_current.getName());
      helper.writeBindingName(m_context.getName());
      helper.writeBindingName(m_contextPosition.getName());
      helper.writeBindingName(m_contextLast.getName());
      		helper.writeInstruction(m_body);
   }
  
	/**
	 * Uses fixed default names for the four bindings; a second nested instance with defaults
	 * reuses the same names until assignNewNames gives fresh ones.
	 */
	public CurrentNodeListFilterInstruction(Instruction body) {
		this(body,"__context__","__current__","__contextposition__","__contextlast__");
	}
	/**
	 * Parameter order is context, current, position, last; the result type is cached up front
	 * because it never depends on the body.
	 */
	public CurrentNodeListFilterInstruction(Instruction body,
			Object contextName,Object currentName,Object contextPositionName,Object contextLastName) {
		m_context = new Binding(contextName, CursorType.s_cursorType, this);
		m_current = new Binding(currentName, CursorType.s_cursorType, this);
		m_contextPosition = new Binding(contextPositionName, IntType.s_intType, this);
		m_contextLast = new Binding(contextLastName, IntType.s_intType, this);
		m_body = body;
		setCachedType(CurrentNodeListFilterType.s_currentNodeListFilterType);
	}

	/**
	 * The type is constant whatever the body is; the body's boolean requirement is enforced in
	 * typeCheck.
	 */
	public Type getType(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment) {
		return CurrentNodeListFilterType.s_currentNodeListFilterType;
	}

	/**
	 * Order is context, current, position, last; getChildInstructionBindings exposes this same
	 * list for the body.
	 */
	public List getBindings() {
		ArrayList result = new ArrayList();
		result.add(m_context);
		result.add(m_current);
		result.add(m_contextPosition);
		result.add(m_contextLast);
		return result;
	}
  
   /**
    * Replaces a body of the form "let x = v in x" by v, so that a let wrapping a single call still
    * exposes the call to code generation. Only one such let is removed, and m_body is changed
    * permanently.
    */
   private void checkForLet() {
      if(m_body instanceof LetInstruction) {
         LetInstruction let = (LetInstruction)m_body;
         if(let.getBody() instanceof IdentifierInstruction &&
            ((IdentifierInstruction)let.getBody()).getVariable().equals(let.getVariable())) {
            m_body = let.getValue();
         }
      }
   }
   
	/**
	 * Bytecode path: leaves on the operand stack a new instance of the generated filter class
	 * built around the body's function call.
	 */
	public void generateCode(BCELCodeGenerationHelper helper,
		      CodeGenerationTracker tracker,
		      String x,
		      InstructionHandle end,
		      InstructionListBuilder il) {
       TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
       BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
         // Generate any needed literals
      tracker.generateFreeBindings(this,
                                   helper,
                                   il,
                                   null);
       // Whatever the body uses apart from the four own bindings must be captured and handed to
       // the generated class's constructor.
       HashSet freeVariables = new HashSet();
       m_body.accumulateFreeBindings(freeVariables,bindingEnvironment);
       freeVariables.remove(m_current);
       freeVariables.remove(m_contextPosition);
       freeVariables.remove(m_contextLast);
       freeVariables.remove(m_context);
     // If this is a trivial wrapper of a function call, then generate an evaluator that passes
     // any arguments (and the current loop var) as parameters to the specialFormFunction
      checkForLet();
      
      // The cast requires that, after checkForLet, the body is a FunctionCallInstruction; any
      // other body raises ClassCastException here.
      FunctionCallInstruction internalFunctionCall = (FunctionCallInstruction)m_body;
      // For a class name T and a generated function name f this gives "T$f$CurrentNodeListFilter".
      String specialFormFunctionName = helper.getClassName() + "$" + Function.generateFunctionName(helper,internalFunctionCall.getFunction()) + "$CurrentNodeListFilter";
      // NEW followed by DUP keeps one reference on the stack after the constructor call consumes
      // the other.
      il.appendNew(specialFormFunctionName);
      il.appendDUP();
      List constructorParams = ClosureGenerationUtilities.generateClosureFunctionCallParameters(
         internalFunctionCall,
         freeVariables,
         tracker,
         helper,
         specialFormFunctionName,
         il);
      // The generation style receives the called function and the constructor parameters so the
      // generated class can route captured values and the four filter arguments to it.
      Function specialFormFunction = typeEnvironment.getModule().getFunction(internalFunctionCall.getFunction());
      CurrentNodeListFilterFunctionGenerationStyle generationStyle = new CurrentNodeListFilterFunctionGenerationStyle(specialFormFunction,constructorParams);
      // Matches actual arguments to formals by position, comparing bindings by identity. Each
      // argument must be an IdentifierInstruction. An argument bound to one of the four own
      // bindings marks its formal as the slot for that value; other arguments are left to the
      // constructor parameters. For a call f(a, __current__), formal 1 becomes m_currentVar.
      for(int i = 0; i < internalFunctionCall.m_parameters.length; i++) {
         IBinding binding = ((IdentifierInstruction)internalFunctionCall.m_parameters[i]).getBinding(bindingEnvironment);
         Binding formal = specialFormFunction.m_parameters[i];
         if(binding == m_current) {
            generationStyle.m_currentVar = formal;
         } else if(binding == m_contextPosition) {
            generationStyle.m_contextPositionVar = formal;
         } else if(binding == m_contextLast) {
            generationStyle.m_contextLastVar = formal;
         } else if(binding == m_context) {
            generationStyle.m_contextVar = formal;
         }
      }
      helper.requestFunctionGeneration(generationStyle);
      
	}
	/**
	 * Source path: appends a Java declaration creating the generated filter object and returns the
	 * name of the local variable holding it.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
		      CodeGenerationTracker tracker,
		      String constantReferenceBase,
		      boolean restrictVarScopeForOpt)
	{
    TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
    BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
         // Generate any needed literals
      tracker.generateFreeBindings(this,
                                   helper);
      String newVariableName = helper.generateNewLocalVariableName(constantReferenceBase);
      // Registers each own binding under its own name so references to them while generating the
      // body resolve to that name.
      tracker.registerExtantBinding(m_context,m_context.getName().toString());
      tracker.registerExtantBinding(m_current,m_current.getName().toString());     
      tracker.registerExtantBinding(m_contextPosition,m_contextPosition.getName().toString());      
      tracker.registerExtantBinding(m_contextLast,m_contextLast.getName().toString());
       HashSet freeVariables = new HashSet();
       m_body.accumulateFreeBindings(freeVariables,bindingEnvironment);
       freeVariables.remove(m_current);
       freeVariables.remove(m_contextPosition);
       freeVariables.remove(m_contextLast);
       freeVariables.remove(m_context);
      checkForLet();
      // A body that is still not a function call after unwrapping cannot be generated here and is
      // reported as a StaticError.
      if(!(m_body instanceof FunctionCallInstruction)) {
         throw new StaticError("ERR_SYSTEM","CurrentNodeListFilter cannot codegen without CurrentNodeListFilterOptimizer");
      }
      FunctionCallInstruction internalFunctionCall = (FunctionCallInstruction)m_body;
      // Emits text such as "final R v = new T.f$CurrentNodeListFilter(", where R is the resolved
      // type; the arguments and ");" are appended next. Source uses "." between class names where
      // the bytecode path uses "$".
      helper.append("final " + tracker.resolveType(this) + " " + newVariableName + " = " + "new " + helper.getClassName() + "." + Function.generateFunctionName(helper,internalFunctionCall.getFunction()) + "$CurrentNodeListFilter(");
      List constructorParams = ClosureGenerationUtilities.generateClosureFunctionCallParameters(
         internalFunctionCall,
         freeVariables,
         tracker,
         helper);
      helper.append(");\n");
      // Same position-based mapping as in generateCode, so both generators route the four values
      // to the same formals.
      Function specialFormFunction = typeEnvironment.getModule().getFunction(internalFunctionCall.getFunction());
      CurrentNodeListFilterFunctionGenerationStyle generationStyle = new CurrentNodeListFilterFunctionGenerationStyle(specialFormFunction,constructorParams);
      for(int i = 0; i < internalFunctionCall.m_parameters.length; i++) {
         IBinding binding = ((IdentifierInstruction)internalFunctionCall.m_parameters[i]).getBinding(bindingEnvironment);
         Binding formal = specialFormFunction.m_parameters[i];
         if(binding == m_current) {
            generationStyle.m_currentVar = formal;
         } else if(binding == m_contextPosition) {
            generationStyle.m_contextPositionVar = formal;
         } else if(binding == m_contextLast) {
            generationStyle.m_contextLastVar = formal;
         } else if(binding == m_context) {
            generationStyle.m_contextVar = formal;
         }
      }
      helper.requestFunctionGeneration(generationStyle);
      return newVariableName;
	}  
  /**
   * Returns the filter object without evaluating the body; the body runs only when the filter's
   * test is called, once per call.
   */
  public Object evaluate(final Environment e, 
                          final Function f,
                          final IDebuggerInterceptor interceptor,
                          boolean tailPosition)
	{
		if (null != interceptor) {
			interceptor.enter(this, e, f);
		}

      return Debugger
         .leave(
            interceptor,
            this,
            e,
            f,
            new XDMCurrentNodeListFilter() {
               public boolean test(
                  XDMCursor context,
                  int contextPosition,
                  int contextLast,
                  XDMCursor current,
                  XDMCursor colleciton)
               {
          		   // Each bind returns the previous value, which is restored after the body so
          		   // repeated or nested tests see the outer bindings. Cursors are wrapped in
          		   // CursorStream and ints are boxed as the environment expects.
          		   Object oldContext = e.bind(m_context,new CursorStream(context));
          		   Object oldContextPosition = e.bind(m_contextPosition,new Integer(contextPosition));
          		   Object oldContextLast = e.bind(m_contextLast,new Integer(contextLast));
          		   Object oldCurrent = e.bind(m_current,new CursorStream(current));
          		   // typeCheck unifies the body with boolean, so the result is unboxed from a
          		   // Boolean; the body is evaluated outside tail position because its value is
          		   // still consumed here.
          		   boolean result = ((Boolean)m_body.evaluate(e,f,interceptor,false)).booleanValue();
          		   e.bind(m_context,oldContext);
          		   e.bind(m_contextPosition,oldContextPosition);
          		   e.bind(m_contextLast,oldContextLast);
          		   e.bind(m_current,oldCurrent);
          		   return result;
              	}});
	}
	  /**
	   * Builds a new instruction, and thus new Binding objects, with the same names around a deep,
	   * untyped copy of the body.
	   */
	  public Instruction cloneWithoutTypeInformation()
	  {
	  	return new CurrentNodeListFilterInstruction(m_body.cloneWithoutTypeInformation(),
         m_context.getName(),
         m_current.getName(),
         m_contextPosition.getName(),
         m_contextLast.getName());
	  }
    
   /**
    * The copy shares the same body instance, so changes to the body through either instruction
    * affect both.
    */
   public Instruction cloneShallow()
   {
      return new CurrentNodeListFilterInstruction(
         m_body,
         m_context.getName(),
         m_current.getName(),
         m_contextPosition.getName(),
         m_contextLast.getName());
   }  
 
  /**
   * The getters below return binding names rather than Binding objects, except getContextBinding.
   */
  public Object getContextLastVar()
  {
    return m_contextLast.getName();
  }

  public Object getContextPositionVar()
  {
    return m_contextPosition.getName();
  }

  public Object getContextVar()
  {
    return m_context.getName();
  }
  
  public IBinding getContextBinding() {
    return m_context;
  }

  public Object getCurrentVar()
  {
    return m_current.getName();
  }

  public Instruction getBody()
  {
    return m_body;
  }

  /**
   * Replaces the body without retyping; callers must type check again if needed.
   */
  public void setBody(Instruction body) {
    m_body = body;
  }
  
      /**
       * Numeric names are prefixed with "#". With context name 3 and current name "__current__"
       * the text begins "current-node-list-filter #3 __current__".
       */
      public String innerToString() {
       String p1 = m_context.getName()instanceof Number?" #":" ";
       String p2 = m_current.getName() instanceof Number?" #":" ";
       String p3 = m_contextPosition.getName()instanceof Number?" #":" ";
       String p4 = m_contextLast.getName()instanceof Number?" #":" ";
		final String name = "current-node-list-filter"+p1+m_context.getName()+p2+m_current.getName()+p3+m_contextPosition.getName()+p4+
      m_contextLast.getName();
		return name;
	}
	  /**
	   * The four bindings go into a child environment, so they are visible to the body but not to
	   * sibling instructions.
	   */
	  public Type typeCheck(TypeEnvironment typeEnvironment,
		                      BindingEnvironment bindingEnvironment,
		                      LinkedList errors) throws TypeCheckException
	  {
	  	super.doDefaultTypeCheck(typeEnvironment,bindingEnvironment,errors);
	  	m_current.setTypeEnvironment(typeEnvironment);
	  	m_context.setTypeEnvironment(typeEnvironment);
	  	m_contextPosition.setTypeEnvironment(typeEnvironment);
	  	m_contextLast.setTypeEnvironment(typeEnvironment);
	  	BindingEnvironment newBindingEnvironment = new BindingEnvironment(bindingEnvironment);
	  	newBindingEnvironment.setVariableBinding(m_current);
	  	newBindingEnvironment.setVariableBinding(m_context);
	  	newBindingEnvironment.setVariableBinding(m_contextPosition);
	  	newBindingEnvironment.setVariableBinding(m_contextLast);	  		  	
	  	Type bodyType = m_body.typeCheck(typeEnvironment,newBindingEnvironment,errors);
	  	typeEnvironment.unify(bodyType,BooleanType.s_booleanType,this);
	  	return CurrentNodeListFilterType.s_currentNodeListFilterType;	  	
	  }
	  /**
	   * The result is this instruction itself, so the reduced body replaces m_body in place.
	   */
	  public void generateReducedForm(ReductionHelper reductionHelper,
	                                  Instruction[] returnInstruction,
	                                  BindingEnvironment bindingEnvironment)
	  {
		  Instruction result = this;
		  // Works on a copy of the helper so upgrading the four own bindings does not affect
		  // reduction outside this instruction.
		  ReductionHelper derivedHelper = (ReductionHelper)reductionHelper.clone();
        derivedHelper.upgradeBinding(m_current);
        derivedHelper.upgradeBinding(m_context);
		  derivedHelper.upgradeBinding(m_contextPosition);
		  derivedHelper.upgradeBinding(m_contextLast);
		  // Unlike typeCheck, the own bindings are added to the caller's environment directly
		  // before the body is reduced.
		  m_bindingEnvironment = null;
        bindingEnvironment.setVariableBinding(m_current);		  
		  bindingEnvironment.setVariableBinding(m_context);
		  bindingEnvironment.setVariableBinding(m_contextPosition);
		  bindingEnvironment.setVariableBinding(m_contextLast);
		  ((CurrentNodeListFilterInstruction)result).m_body = derivedHelper.reduce(m_body,bindingEnvironment);
      returnInstruction[0] = result;   
	  }	  
	  
     /**
      * The body is the only child, at index 0.
      */
     public int getChildInstructionCount()
     {
        return 1;
     }
     public Instruction getChildInstruction(int index)
     {
        switch(index) {
        case 0:
           return m_body;
        default:
           return null;
        }
     }
      
     /**
      * Indices other than 0 are ignored.
      */
     public void setChildInstruction(int index,Instruction i)
     {
        switch(index) {
        case 0: 
           m_body = i;
           break;
        }
     }
      
     /**
      * After the default collection, removes the four own bindings so they never appear free
      * outside this instruction.
      */
     public void accumulateNonLiteralFreeBindings(Set bindings,BindingEnvironment bindingEnvironment)
     {
       super.accumulateNonLiteralFreeBindings(bindings,bindingEnvironment);
       bindings.remove(m_context);
       bindings.remove(m_current);
       bindings.remove(m_contextPosition);
       bindings.remove(m_contextLast);
     }
      
     /**
      * The own bindings are registered before the default check runs so references in the body
      * resolve to them.
      */
     public void typeCheckReduced(TypeEnvironment typeEnvironment,
                                  BindingEnvironment bindingEnvironment,
                                  LinkedList errors)
     {
        bindingEnvironment.setVariableBinding(m_context);
        bindingEnvironment.setVariableBinding(m_current);
        bindingEnvironment.setVariableBinding(m_contextPosition);
        bindingEnvironment.setVariableBinding(m_contextLast); 
        super.typeCheckReduced(typeEnvironment,bindingEnvironment,errors);
     }
     
     /**
      * Same removal as for non-literal bindings; the code generators rely on this to capture only
      * the genuinely outside variables.
      */
     public void accumulateFreeBindings(Set bindings,BindingEnvironment bindingEnvironment)
     {
       super.accumulateFreeBindings(bindings,bindingEnvironment);       
       bindings.remove(m_context);
       bindings.remove(m_current);
       bindings.remove(m_contextPosition);
       bindings.remove(m_contextLast);
     }	
	  
   /**
    * Gives each own binding a fresh name and maps the old name to an identifier with the new one,
    * so renaming the body rewrites its references. The fresh names are then passed to the
    * constructor in its context, current, position, last order.
    */
   public Instruction assignNewNames(Map nameMap,INewNameGenerator newNameGenerator)
   {
      Object newCurrentName = newNameGenerator.getNewName();
      nameMap.put(m_current.getName(),new IdentifierInstruction(newCurrentName));
      Object newContextName = newNameGenerator.getNewName();
      nameMap.put(m_context.getName(),new IdentifierInstruction(newContextName));       
      Object newContextPositionName = newNameGenerator.getNewName();
      nameMap.put(m_contextPosition.getName(),new IdentifierInstruction(newContextPositionName));
       Object newContextLastName = newNameGenerator.getNewName();
       nameMap.put(m_contextLast.getName(),new IdentifierInstruction(newContextLastName));
       return new CurrentNodeListFilterInstruction(
         m_body.assignNewNames(nameMap,newNameGenerator),
         newContextName,
         newCurrentName,
         newContextPositionName,
         newContextLastName);
   }
   
   /**
    * The child is treated as a body scope for the own bindings.
    */
   public boolean isChildInstructionBody(int index) {
      return true;
   }
   
   /**
    * Every child index exposes all four own bindings, in getBindings order.
    */
   public IBinding[] getChildInstructionBindings(int index) {
      return (IBinding[])getBindings().toArray(new Binding[0]);
   }
   
   /**
    * The body is never in tail position because its Boolean result is consumed by the filter's
    * test.
    */
   public boolean isChildInstructionInTailPosition(int index) {
	   return false;
   }
}
