package com.ibm.xylem.annot.meta;

import com.ibm.xylem.Binding;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Module;
import com.ibm.xylem.Program;
import com.ibm.xylem.Type;
import com.ibm.xylem.annot.AnnotationEnvironment;
import com.ibm.xylem.annot.BaseAnnotation;
import com.ibm.xylem.annot.ConversionEngine;
import com.ibm.xylem.annot.IAnnotation;
import com.ibm.xylem.annot.IConverter;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.TupleInstruction;
import com.ibm.xylem.instructions.TupleMatchInstruction;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.utils.XylemError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract class meant to group the basic functionalities and info that an
 * annotation must contain.
 */
public abstract class MetaAnnotation extends BaseAnnotation implements IConverter {
	Logger s_logger = Logger.getInstance(MetaAnnotation.class);

	
	/**
	 * unify needed annotations when their level are compatible
	 * 
	 * @return isModified
	 */
	public boolean propagateDependancies(IAnnotation incoming) {
		// The incoming annotation must be a MetaAnnotation, else ClassCastException. The base is
		// updated only when the incoming state changed something, so an unchanged link ends the
		// walk.
		MetaAnnotation metaIncoming = (MetaAnnotation)incoming;
		if (metaIncoming.propagateDependanciesTo(this)) {
			propagateDependanciesToBase();
			return true;
		}
		return false;
	}

	/**
	 * Transfer state to the previous state in a linked list. Previous means we are
	 * going deeper in the list
	 * 
	 * @param base   is the previous state in the list of annotations
	 * @return isModified is true in case the base state has been updated
	 */
	public boolean propagateDependanciesTo(MetaAnnotation base) {
		return false;
	}

	/**
	 * Go deeper in the list to get to the end and update base.
	 */
	abstract public void propagateDependanciesToBase();

	/**
	 * By default a loop binding is a passthru clone of this annotation.
	 * 
	 * @return loopBinding
	 */
	public IAnnotation getLoopBindingAnnotation() {
		// clonePassthru must return a MetaAnnotation, else ClassCastException.
		return (MetaAnnotation)clonePassthru();
	}

	/**
	 * By default a loop value is an error.
	 * 
	 * @throws XylemError always
	 */
	public IAnnotation getLoopValueAnnotation() {
		throw new XylemError("ERR_SYSTEM", "!");
	}

	/**
	 * Clone the current annotation to the return value. By cloning the current
	 * state to the return value, the links are then broken by blocking
	 * propagation of state from the current type to the stored info.
	 * 
	 * @param returns
	 * @return a clone of the current state
	 */
	public IAnnotation cloneAsFunctionReturn(ArrayList returns) {
		// The returned ReturnValueMetaAnnotation wraps this annotation together with the returns
		// list.
		return new ReturnValueMetaAnnotation(this, returns);
	}

	/**
	 * equal means that the logical shape of the annotation is consistent
	 * 
	 * @param o  is the comparison object
	 * @return true if equal
	 */
	@Override
	abstract public boolean equals(Object o);

	/**
	 * The unionValue of a MetaAnnotation is equality. So, a union must be perfect.
	 * This is quite restrictive, but the concrete implementations are not
	 * compatible, so it is necessary. Anything is compatible with an empty stream,
	 * so it is not possible to make in base class for stream.
	 */
	public IAnnotation unionValues(AnnotationEnvironment ae, List values) {
		// Every value must equal this annotation, and the first mismatch throws. An empty list
		// returns this unchanged.
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			IAnnotation a = (IAnnotation)iter.next();
			if (!equals(a)) {
				throw new XylemError("ERR_SYSTEM", "not supported union " + this + " " + a);
			}
		}
		return this;
	}

	public void addConversionSupport(Module program) {
	}

	/**
	 * This convert the instruction for the given variable as an expression of the
	 * current annotation
	 * 
	 * @param i          is the instruction to convert
	 * @param ae         is the current annotations
	 * @param engine_in  is the conversion engine running the conversion
	 * @return a new instruction which is an expression of the given instruction in
	 *         the new coordinates
	 */
	public Instruction convert(Instruction i, AnnotationEnvironment ae, ConversionEngine engine_in) {
		if (i instanceof IdentifierInstruction) {
			IAnnotation ra = ae.get(i);
			// The identifier must be annotated with exactly this annotation object in the
			// environment.
			if (ra != this) {
				throw new XylemError("ERR_SYSTEM", "?");
			}
			return getValueExpression(ra, engine_in);
		} else {
			return engine_in.convertInstructionAsCopy(i);
		}
	}

	/**
	 * get the identifier list of the top of the stack
	 * 
	 * @param consumedValue   the variable of the bindings
	 * @param pushedVariable  the push variable
	 * @param engine_in       conversion's engine
	 * @return a list of instructions
	 */
	public List getIdentifierList(Object consumedValue, IAnnotation pushedVariable, ConversionEngine engine_in) {
		List bs = getBindingList(consumedValue, pushedVariable, engine_in);
		Iterator i = bs.iterator();
		// One identifier is made per binding, in binding order.
		ArrayList al = new ArrayList(bs.size());
		while (i.hasNext()) {
			al.add(new IdentifierInstruction(((IBinding)i.next()).getName()));
		}
		return al;
	}

	/**
	 * return the type of the union of all values
	 * 
	 * @param pushedVariable  used to get all bindings
	 * @param engine_in       conversion's engine
	 * @return the type of the single binding, or a tuple type of all bindings
	 */
	public Type getValueType(IAnnotation pushedVariable, ConversionEngine engine_in) {
		// Each element of the binding list must be a Binding, or toArray throws
		// ArrayStoreException.
		Binding[] bs = (Binding[])getBindingList(pushedVariable.getVariable(), pushedVariable, engine_in).toArray(new Binding[0]);
		// A single binding gives its own type. Any other count gives a tuple type, e.g. bindings
		// a:int, b:string give a tuple of (int, string); zero bindings give an empty tuple.
		if (bs.length == 1) {
			return bs[0].getBindingType();
		} else {
			Type[] ts = new Type[bs.length];
			for (int i = 0; i < bs.length; i++) {
				ts[i] = bs[i].getBindingType();
			}
			return new TupleType(ts);
		}
	}

	/**
	 * return an instruction that can be used in place of the variable
	 * 
	 * @param pushedVariable  used to get all bindings
	 * @param engine_in       conversion's engine
	 * @return an instruction or a tuple if needed
	 */
	public Instruction getValueExpression(IAnnotation pushedVariable, ConversionEngine engine_in) {
		Instruction[] is = (Instruction[])getIdentifierList(pushedVariable.getVariable(), pushedVariable, engine_in).toArray(new Instruction[0]);
		// This mirrors getValueType: one identifier is returned bare, while zero or several are
		// wrapped in a tuple.
		if (is.length != 1) {
			return new TupleInstruction(is);
		} else {
			return is[0];
		}
	}

	/**
	 * default pre-conversion function that does nothing.
	 */
	public void preConversion(Program program) {
	}

	/**
	 * insert a passthru bindings for the given annotation.
	 * 
	 * @param finalI     is the annotation owning the binding
	 * @param i          is the annotation for which the binding should be created
	 * @param ae         is the annotation environment of the call
	 * @param engine_in  is the conversion's engine
	 */
	protected void insertPassthru(IAnnotation finalI, IAnnotation i, AnnotationEnvironment ae, ConversionEngine engine_in) {
		// Only the annotation that owns the binding may insert it.
		if (finalI != this) {
			throw new XylemError("ERR_SYSTEM", "!");
		}
		// Both lists come from this annotation and differ only in the variable, so they are walked
		// in parallel. Each of this annotation's bindings is bound to the identifier of the
		// matching binding of i. If i's list were longer, myOK.next would throw
		// NoSuchElementException.
		Iterator iOK = getBindingList(i.getVariable(), this, engine_in).iterator();
		Iterator myOK = getBindingList(getVariable(), this, engine_in).iterator();
		while (iOK.hasNext()) {
			IdentifierInstruction ii = new IdentifierInstruction(((IBinding)iOK.next()).getName());
			engine_in.insertBinding(((IBinding)myOK.next()).getName(), ii);
		}
	}

	public void insertLoopBinding(IAnnotation finalI, IAnnotation i, AnnotationEnvironment ae, ConversionEngine engine_in) {
		// Only this annotation may insert its loop binding.
		if (i != this) {
			throw new XylemError("ERR_SYSTEM", "!");
		}
		Iterator iOK = getBindingList(finalI.getVariable(), this, engine_in).iterator();
		Iterator myOK = getBindingList(getVariable(), this, engine_in).iterator();
		while (iOK.hasNext()) {
			// Loop items are referenced by the binding name plus "$item", e.g. binding x is bound
			// to identifier x$item.
			IdentifierInstruction ii = new IdentifierInstruction(((IBinding)iOK.next()).getName() + "$item");
			engine_in.insertBinding(((IBinding)myOK.next()).getName(), ii);
		}
	}

	/**
	 * At this point, the conversion engine must have computed a variable to an
	 * instruction. We basically assign each of the annotation variable to the
	 * instruction through a binding.
	 */
	public void insertValueDecomposition(Object innVar, IAnnotation i, AnnotationEnvironment ae, ConversionEngine engine_in) {
		IBinding[] bs = (IBinding[])getBindingList(i.getVariable(), i, engine_in).toArray(new Binding[0]);
		IdentifierInstruction ii = new IdentifierInstruction(innVar);
		// A single binding takes the value directly. Several bindings each take one tuple slot,
		// e.g. three bindings use TupleMatchInstruction indices 0, 1 and 2, matching the tuple
		// built by getValueExpression.
		if (bs.length == 1) {
			engine_in.insertBinding(bs[0].getName(), ii);
		} else {
			for (int idx = 0; idx < bs.length; idx++) {
				engine_in.insertBinding(bs[idx].getName(), new TupleMatchInstruction(ii, bs.length, idx));
			}
		}
	}
}
