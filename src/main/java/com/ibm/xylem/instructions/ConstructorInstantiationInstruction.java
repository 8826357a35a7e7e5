/*
 * Builds a value of an algebraic data type by applying one named constructor to argument
 * instructions. Type checking looks the name up in the module and unifies each argument's type
 * with the constructor's declared parameter types. For parametrised data types it uses a fresh
 * copy of the named type, and the result is kept in m_namedType. After that, the interpreter wraps
 * the evaluated arguments in an AbstractDataObject, and code generators emit source text or BCEL
 * bytecode that allocates the implementation class and fills its fields, optionally feeding one
 * stream-typed field straight from an input stream. As a match pattern it is desugared into nested
 * match instructions. Methods that use m_constructor need typeCheck, typeCheckReduced or
 * typeCheckDestruction to have run first, because the constructors and read set only the name.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/** Instruction for instantiating a constructor */
public class ConstructorInstantiationInstruction extends NaryPrimopInstruction implements IStreamInADTOptimizationInstruction, IMatchDestructable {

    /**
     * The name is the only identity of the constructor that is serialized and copied by the clone
     * methods; it is looked up in the module each time the instruction is type checked.
     */
    protected String m_constructorName;
    /**
     * Null until a type-check method resolves m_constructorName; the clone methods and read leave
     * it null in the new instance.
     */
    protected AbstractDataType.Constructor m_constructor;
    /**
     * Result type of the construction. For a parametrised data type this is a per-instance copy
     * whose child types are unified with the argument types. It is exposed as the single type
     * parameter and is written and read with the instruction.
     */
    protected NamedType m_namedType;

    /**
     * Two plus two per argument, so three arguments give 8.
     */
    public int byteCodeSize() {
        return 2 + 2 * m_parameters.length;
    }

    // constructor for deserialization
    public ConstructorInstantiationInstruction ( )
    {

    }

    /**
     * Only the name is stored; the constructor is resolved later during type checking.
     */
    public ConstructorInstantiationInstruction(String constructorName, Instruction[] parameters) {
        super(parameters);
        m_constructorName = constructorName;
    }

    /**
     * Only the constructor's name is kept, so m_constructor stays null until type checking looks
     * the name up again.
     */
    public ConstructorInstantiationInstruction(AbstractDataType.Constructor constructor, Instruction[] parameters) {
        super(parameters);
        m_constructorName = constructor.getName();
    }

    /**
     * Ignores both environments and returns the type fixed by type checking, read or
     * setTypeParameter; null before any of them.
     */
    public Type getType(TypeEnvironment environment, BindingEnvironment bindingEnvironment) {
        return m_namedType;
    }

    /** @return the constructor called by this instruction */
    public AbstractDataType.Constructor getConstructor() {
        return m_constructor;
    }

    public String getConstructorName() {
        return m_constructorName;
    }

    /** Set a new constructor
     * @param newConstructor the constructor
     */
    public void setConstructor(AbstractDataType.Constructor newConstructor) {
        m_constructor = newConstructor;
        m_constructorName = m_constructor.getName();
        // The cached type becomes the data type's shared named type, while m_namedType keeps
        // whatever it held before.
        setCachedType(m_constructor.getAbstractDataType().getNamedType());
    }

    public Type typeCheck(TypeEnvironment te, BindingEnvironment benv, LinkedList checkList)
            throws TypeCheckException {
        // Base type checking runs before the constructor is resolved.
        super.doDefaultTypeCheck(te, benv, checkList);

        // find the constructor and typecheck it
        m_constructor = te.getModule().getConstructor(m_constructorName);
        if (m_constructor == null) {
            throw new TypeCheckException(
                    XylemMsg
                            .createXylemMessage("ERR_SYSTEM",
                                    "Unknown constructor: " + m_constructorName),
                    this);
        }
        // The arity check comes before unification, so every argument index used below is also
        // valid for m_constructor.m_parameters.
        if (m_parameters.length != m_constructor.m_parameters.length)
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                      "Invalid number of parameters to constructor "
                          + m_constructorName
                          + "\n  expected "
                          + m_constructor.m_parameters.length
                          + ", found "
                          + m_parameters.length), this);
        AbstractDataType adt = m_constructor.getAbstractDataType();
        NamedType namedType;

        if (adt instanceof AbstractDataTypeLambda) {
            AbstractDataTypeLambda adtl = (AbstractDataTypeLambda) adt;
            
            // One map is shared between copying the named type and copying each non-variable
            // parameter type, so a type variable that appears in both is replaced by the same
            // fresh variable in each copy.
            HashMap environment = new HashMap();
            namedType = (NamedType) adt.getNamedType().duplicateType(environment);

            TypeVariable[] tvs = adtl.getTypeParameters();
            Type[] paramTypes = m_constructor.getParameterTypes();
            // A declared parameter type that is itself one of the data type's type variables is
            // matched by identity against getTypeParameters. The argument type is then unified
            // with the child of the fresh named type at that same position: if the second type
            // parameter matches, child 1 is used. Other parameter types are unified with a copy
            // made through the shared map.
            for( int iType = 0 ; iType != paramTypes.length ; ++iType ) {
                Type currentType = paramTypes[iType];
                
                if( currentType instanceof TypeVariable ) {
                    for( int i = 0 ; i != tvs.length ; ++i ) {
                        if( tvs[i] == currentType ) {
                            te.unify(
                              namedType.getChildType(i),
                              m_parameters[iType].typeCheck( te, benv, checkList ), this );
                        }
                    }
                } else {
                    te.unify(
                          m_parameters[iType].typeCheck( te, benv, checkList ),
                          m_constructor.m_parameters[iType].getBindingType().duplicateType(environment), this );
                }
            }
            m_namedType = namedType;
            return setCachedType(namedType);
        } else {
            // No type parameters here, so each argument is unified directly with the declared
            // binding type, and the result is the data type's shared named type.
            for (int i = 0; i < m_parameters.length; i++) {
                    te.unify(m_parameters[i].typeCheck(te, benv, checkList),
                            m_constructor.m_parameters[i].getBindingType(), this);
            }

            namedType = adt.getNamedType();

            m_namedType = namedType;
            return setCachedType(namedType);
        }
    }

    /**
     * Re-resolves the constructor on a reduced tree without the null or arity checks of typeCheck.
     * For a parametrised type it keeps an existing m_namedType, or instantiates one if there is
     * none. It unifies only the type-variable arguments, using getType rather than typeCheck.
     */
    public void typeCheckReduced(TypeEnvironment te, BindingEnvironment benv, LinkedList checkList) {
        super.typeCheckReduced(te,  benv,  checkList);
        
        // find the constructor and typecheck it
        m_constructor = te.getModule().getConstructor(m_constructorName);
        
        AbstractDataType adt = m_constructor.getAbstractDataType();
        if (adt instanceof AbstractDataTypeLambda) {
            AbstractDataTypeLambda adtl = (AbstractDataTypeLambda) adt;

            if( m_namedType == null )
                m_namedType = (NamedType) adt.instantiateNamedType();

            TypeVariable[] tvs = adtl.getTypeParameters();
            Type[] paramTypes = m_constructor.getParameterTypes();
            for( int iType = 0 ; iType != paramTypes.length ; ++iType ) {
                Type currentType = paramTypes[iType];
                
                if( currentType instanceof TypeVariable ) {
                    for( int i = 0 ; i != tvs.length ; ++i ) {
                        if( tvs[i] == currentType ) {
                            try {
                                te.unify(
                                        m_namedType.getChildType(i),
                                        m_parameters[iType].getType( te, benv ), this );
                            }catch (TypeCheckException e) {
                                // A unification failure here is only printed, and the loop goes on
                                // with the remaining parameters.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            m_namedType = adt.getNamedType();
        }
    }

    /**
     * Arguments are deep-cloned, while the name and the m_namedType reference are shared. The
     * clone must be type checked before evaluation or code generation, since its m_constructor is
     * null.
     */
    public Instruction cloneWithoutTypeInformation() {
        Instruction[] clonedParams = new Instruction[m_parameters.length];
        for( int i = 0 ; i != m_parameters.length ; ++i )
            clonedParams[i] = m_parameters[i].cloneWithoutTypeInformation();

        ConstructorInstantiationInstruction clone = new ConstructorInstantiationInstruction(m_constructorName, clonedParams);
        clone.m_namedType = this.m_namedType;

        return clone;
    }

    public Instruction cloneShallow() {
        // A new array holding the same argument instructions.
        Instruction[] clonedParams = m_parameters.clone();

        ConstructorInstantiationInstruction clone = new ConstructorInstantiationInstruction(m_constructorName, clonedParams);
        clone.m_namedType = this.m_namedType;

        return clone;
    }

    /**
     * Construction code comes from the data type itself, which is given the data type's shared
     * named type rather than m_namedType.
     */
    public String generateCodeBasedOnDataFlow( DataFlowCodeGenerationHelper dfcgh, CodeGenerationTracker cgt, String prefix, boolean dataflowRequired) {
        return m_constructor.getAbstractDataType().generateConstructorConstructionCode(
                dfcgh, cgt, m_constructor, m_parameters, m_constructor.getAbstractDataType().getNamedType() );
    }
    
    public void generateCode(BCELCodeGenerationHelper docgh, CodeGenerationTracker cgt,
			String prefix, InstructionHandle result,
			InstructionListBuilder ilb) {
    	m_constructor.getAbstractDataType().generateConstructorConstructionCode(
                docgh, cgt, m_constructor, m_parameters, m_constructor.getAbstractDataType().getNamedType(), ilb );
	}

	/**
	 * Stream-in-ADT form: the argument whose declared binding is inputBinding, matched by
	 * identity, is fed from inputSlotName as a stream. The returned string is a fresh local
	 * variable name.
	 */
	public String generateCodeBasedOnDataFlow( DataFlowCodeGenerationHelper dfcgh, String inputSlotName, Binding inputBinding, CodeGenerationTracker cgt,
             boolean streamInADTRequired, boolean dataflowRequired ) {
        TypeEnvironment te = cgt.m_typeEnvironment;

        if( !(m_constructor.getAbstractDataType() instanceof ConstructorDataType) )
            throw new UnsupportedOperationException("stream in adt optimization only supported for CDTs");

        String ret = dfcgh.generateNewLocalVariableName();

        // In this mode no object is created. Each non-stream field is assigned to its own local
        // named ret, then an underscore, then the qualified field name.
        if( streamInADTRequired ) {
            for( int i = 0 ; i != m_constructor.m_parameters.length ; ++i ) {
                if( m_constructor.m_parameters[i] == inputBinding && inputSlotName != null ) {
                    // for the param which stream in adt is optimizing, can generate
                    // it in the special way
                    cgt.generateAddToStream( m_parameters[i], inputSlotName, (StreamType)m_constructor.m_parameters[i].getBindingType(), dfcgh, false );
                } else {
                    String dep = cgt.generateConventionally( m_parameters[i], dfcgh );

                    dfcgh.appendAssignment(
                            ret + "_" + m_constructor.getConstructorQualifiedFieldName(i, dfcgh),
                            m_constructor.m_parameters[i].getBindingType(),
                            dep, cgt );
                }
            }
        } else {
            // generate construction of a type and assign it to a new local var
            if( dfcgh.isTargetJava() ) {
                dfcgh.appendAssignment( ret, getType(te, cgt.m_bindingEnvironment), "new " + m_constructor.getAbstractDataType().getImplementationName(dfcgh) + "(" + m_constructor.getIndex() + ")", cgt );
            } else {
                dfcgh.appendAssignment( ret, getType(te, cgt.m_bindingEnvironment), "new " + m_constructor.getAbstractDataType().getName() + "_", cgt );
                dfcgh.append(ret + dfcgh.m_dot + "m_type = " + m_constructor.getIndex() + ";\n");
            }

            for( int i = 0 ; i != m_constructor.m_parameters.length ; ++i ) {
                String dep;

                if( m_constructor.m_parameters[i] == inputBinding && inputSlotName != null ) {
                    // generate write into CDT from input stream
                    cgt.generateAddToStream(
                            m_parameters[i],
                            inputSlotName,
                            (StreamType)m_constructor.m_parameters[i].getBindingType(),
                            dfcgh, false );
                    // The field takes the variable named inputSlotName plus "_stream", which the
                    // add-to-stream code just produced.
                    dfcgh.append( ret + dfcgh.m_dot + m_constructor.getConstructorQualifiedFieldName(i, dfcgh) + " = " + inputSlotName + "_stream;\n" );
                } else {
                    // generate the operand
                    dep = cgt.generateConventionally( m_parameters[i], dfcgh );
                    dfcgh.append( ret + dfcgh.m_dot + m_constructor.getConstructorQualifiedFieldName(i, dfcgh) + " = " + dep + ";\n" );
                }
            }
        }

        return ret;
    }

    /**
     * Bytecode form of the stream-in-ADT generation, building the result on the operand stack.
     */
    public void generateCode( BCELCodeGenerationHelper codegenHelper,
                              int[] inputSlotName, Binding inputBinding,
                              CodeGenerationTracker cgt,
                              boolean streamRequired,
                              InstructionHandle result,
                              InstructionListBuilder ilb) {
        if( !(m_constructor.getAbstractDataType() instanceof ConstructorDataType) )
            throw new UnsupportedOperationException("stream in adt optimization only supported for CDTs");

        // With streamRequired, arguments are only generated in order, and no object is allocated
        // or stored into.
        if( streamRequired ) {
            for( int i = 0 ; i != m_constructor.m_parameters.length ; ++i ) {
                if( m_constructor.m_parameters[i] == inputBinding && inputSlotName != null ) {
                    // for the param which stream in adt is optimizing, can generate
                    // it in the special way
                    cgt.generateAddToStream( m_parameters[i], inputSlotName, ilb,
                                             (StreamType)m_constructor.m_parameters[i].getBindingType(),
                                             codegenHelper, null );
                } else {
                    cgt.generateConventionally( m_parameters[i], codegenHelper,
                                                  null, ilb );
                }
            }
        } else {
            // The sequence new, DUP, push index, invoke the int constructor leaves one initialised
            // reference on the stack.
            String classname = m_constructor.getAbstractDataType().getImplementationName(codegenHelper);

            // create the instance
            ilb.appendNew(classname);
            // The duplicate is consumed by the constructor call, so the original reference
            // survives as the result.
            ilb.appendDUP();
            
            // pass the constructor number
            ilb.appendConstant(m_constructor.getIndex());

            ilb.appendInvokeConstructor(classname, BasicType.INT);

            for( int i = 0 ; i != m_constructor.m_parameters.length ; ++i ) {
                if( m_constructor.m_parameters[i] == inputBinding && inputSlotName != null ) {
                    cgt.generateAddToStream( m_parameters[i], inputSlotName, ilb,
                                             (StreamType)m_constructor.m_parameters[i].getBindingType(),
                                             codegenHelper, null );
                    // Each field store first duplicates the object reference, because putfield
                    // consumes a reference and a value. For the stream argument the value is
                    // loaded from the local slot inputSlotName[0].
                    ilb.appendDUP();
                    ilb.appendALoad(inputSlotName[0]);
                    ilb.appendPutField(m_constructor, i, codegenHelper);
                } else {
                    ilb.appendDUP();
                    cgt.generateConventionally( m_parameters[i], codegenHelper,
                                                  null, ilb );
                    ilb.appendPutField(m_constructor, i, codegenHelper);
                }
            }
        }
    }
    
    /**
     * Static only if every argument is static, so a constructor with no arguments is static.
     */
    public boolean isStatic(BindingEnvironment benv) {
        for (int i = 0; i < m_parameters.length; i++) {
            if (!m_parameters[i].isStatic(benv))
                return false;
        }
        return true;
    }

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle optimization, TypeEnvironment te, BindingEnvironment benv) {
        // The stream-in-ADT optimisation is offered only for ConstructorDataType data types, the
        // same condition under which both stream code generators run rather than throw.
        if( optimization instanceof StreamInADTOptimizationStyle ) {
            return m_constructor.getAbstractDataType() instanceof ConstructorDataType;
        }

        return super.supportsCodeGenerationOptimizationInternal( optimization, te, benv );
    }
    public boolean canGenerateObjectless(TypeEnvironment te) {
        return true;
    }

    public Object evaluate(Environment e, Function f,
            IDebuggerInterceptor dbgIntercept, boolean last) {
        if (null != dbgIntercept) {
            dbgIntercept.enter(this, e, f);
        }

        // Arguments are evaluated left to right, and none of them is in tail position.
        Object[] actualParams = new Object[m_parameters.length];
        for (int i = 0; i < m_parameters.length; i++) {
            actualParams[i] = m_parameters[i].evaluate(e, f, dbgIntercept, false);
        }

        return Debugger.leave(dbgIntercept, this, e, f, new AbstractDataObject(m_constructor, actualParams));
    }

    /**
     * Prints a "construct" form holding the constructor name and each argument one indent deeper,
     * closed by ")".
     */
    public void toString(PrettyPrinter pp, int indent) {
        pp.newline();
        pp.printFormOpen("construct", indent);
        pp.printToken(m_constructorName, indent + 1);

        for (int i = 0; i < m_parameters.length; i++) {
            m_parameters[i].toString(pp, indent + 1);
        }

        pp.print(")");
    }

    public boolean equals(Object o) {
        if( !super.equals(o) )
            return false;

        ConstructorInstantiationInstruction other = (ConstructorInstantiationInstruction)o;

        // While either side is unresolved the names are compared; once both are resolved only
        // identity of the constructor objects counts.
        if( m_constructor == null || other.m_constructor == null )
            return m_constructorName.equals(other.m_constructorName);

        return other.m_constructor == m_constructor;
    }

    /**
     * Reads the fields in the same order write emits them, after the base class data.
     * m_constructor stays null until the instruction is type checked again.
     */
    public void read(ReadObjectFileHelper orofh, BindingEnvironment benv)
            throws Exception
    {
        super.read(orofh, benv);

        m_constructorName = orofh.readString();
        m_namedType = (NamedType)orofh.readType();
    }

    public void write( WriteObjectFileHelper wofh ) throws IOException
    {
        super.write(wofh);

        wofh.writeString(m_constructorName);
        wofh.writeType(m_namedType);
    }

    /**
     * For a parametrised data type, the concrete instance type is converted by the desugarer and
     * resolved to a data type. The constructor at the same index is then taken, so index 1 maps to
     * m_constructors[1] of the desugared type.
     */
    public void desugarADTLambdas(TypeEnvironment te, BindingEnvironment benv, PolymorphicADTDesugarer pd) {
        if( (m_constructor.getAbstractDataType() instanceof AbstractDataTypeLambda) ) {
            Type desugaredType = pd.convertType(getType(te, benv));

            AbstractDataType dt = ((NamedType)desugaredType).resolveNameToADT(te);
            int constructorIx = m_constructor.getIndex();

            m_constructor = dt.m_constructors[constructorIx];
            m_constructorName = m_constructor.getName();
            m_namedType = dt.getNamedType();
        }
    }

    public void generateReducedForm(ReductionHelper rh, Instruction[] whereToPutYou, BindingEnvironment benv) {
        // The cached type is resolved as far as possible before reduction, so the reduced
        // instruction carries that resolved type as its type parameter.
        m_namedType = (NamedType)this.getCachedType().resolveTypeAsMuchAsPossible(rh.m_typeEnvironment, new HashSet());
        super.generateReducedForm(rh, whereToPutYou, benv);
    }

    /**
     * The only type parameter is m_namedType, at index 0; other indexes return null or are
     * ignored.
     */
    public int getTypeParameterCount() {
        return 1;
    }

    public Type getTypeParameter(int index) {
        if( index == 0 )
            return m_namedType;

        return null;
    }

    public void setTypeParameter(int index, Type t) {
        if( index == 0 )
            m_namedType = (NamedType)t;
    }

	/**
	 * Pattern use: every argument must itself be a pattern, and the type each one matches is
	 * unified with the declared parameter type. The result is the data type's shared named type.
	 */
	public Type typeCheckDestruction(TypeEnvironment te,
			BindingEnvironment benv) throws TypeCheckException {
		m_constructor = te.getModule().getConstructor(m_constructorName);
        if (m_constructor == null) {
            throw new TypeCheckException(
                    XylemMsg.createXylemMessage("ERR_SYSTEM", "Unknown constructor: "
                                    + m_constructorName), this);
        }
        
        for( int i = 0 ; i != m_parameters.length ; ++i ) {
        	Instruction parameterInstruction = m_parameters[i];
        	
        	if( !(parameterInstruction instanceof IMatchDestructable) )
        		throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", parameterInstruction + " not supported in match2 pattern"), this);
        	
        	te.unify(((IMatchDestructable)parameterInstruction).typeCheckDestruction(te, benv), m_constructor.m_parameters[i].getBindingType(), this);
        }
        
		return m_constructor.getAbstractDataType().getNamedType();
	}

	/**
	 * Builds a single deconstruction match with one fresh identifier per constructor parameter.
	 * trueCode is then wrapped from the last parameter back to the first, so parameter 0's
	 * sub-pattern is tested outermost. With two parameters, the code for parameter 0 succeeds into
	 * the code for parameter 1, which succeeds into the original trueCode.
	 */
	public Instruction desugarDestruction(final Instruction value,
			final ReductionHelper rh, Generator trueCode, final Generator falseCode, final BindingEnvironment benv) {
		Object[] pattern = new Object[m_constructor.m_parameters.length];
		
		for( int i = 0 ; i != pattern.length ; ++i )
			pattern[i] = rh.generateReducedIdentifier("");
		
		MatchInstruction.DeconstructionMatch match = new MatchInstruction.DeconstructionMatch(m_constructor, pattern, null);
		
		final Binding[] realBindings = match.getBindings();
		
		for( int i = realBindings.length-1 ; i >= 0 ; --i ) {
			final IMatchDestructable md = (IMatchDestructable)m_parameters[i];
			final int index = i;
			// The generator currently in trueCode is captured before trueCode is reassigned, so
			// each wrapper chains to the next one.
			final Generator oldTrueCode = trueCode;
			
			// Each fresh binding is registered in benv while the loop runs, before any generator
			// is called.
			benv.setVariableBinding(realBindings[i]);
			trueCode = new Generator() {
				public Instruction generate() {
					// The sub-pattern is matched against an identifier naming the fresh binding,
					// and the resulting tree gets new names through assignNewNames with an empty
					// map.
					return md.desugarDestruction(new IdentifierInstruction(realBindings[index].getName()), rh, oldTrueCode, falseCode, benv).assignNewNames(new HashMap());
				}
			};
		}
		
		// The whole chain of generators runs here, once, to form the handler of the single match.
		match.m_handler = trueCode.generate ();
		
		return new MatchInstruction(value, new MatchInstruction.Match[] {match}, falseCode.generate());
	}
}
