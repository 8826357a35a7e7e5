package com.ibm.xylem.annot.meta;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.annot.AnnotationEnvironment;
import com.ibm.xylem.annot.ConversionEngine;
import com.ibm.xylem.annot.IAnnotation;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.utils.XylemError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This represents an unknown first-class stream. Its type could unify with
 * anything, but the behavior is that it propagates unions and constraints to
 * its model. Note that it would only be possible as a stream if the parameter
 * were stream deferred during inference. This is the <em>base annotation</em>.
 */
public class EmptyStreamMetaAnnotation extends MetaAnnotation {
	private EmptyStreamMetaAnnotation m_base;
	private Type m_originalType;
	/**
	 * The defined flag is kept apart from the model because a defined stream may still have a null
	 * model, meaning it has none.
	 */
	private boolean m_isDefined;
	private StreamMetaAnnotation m_model;

	/**
	 * Store all links and info for an empty stream (i.e., before prop. through
	 * merges)
	 */
	EmptyStreamMetaAnnotation(Type originalType) {
		this.m_originalType = originalType;
	}

	/**
	 * Clone an empty stream (while stopping recursion on m_base)
	 */
	EmptyStreamMetaAnnotation(EmptyStreamMetaAnnotation pred) {
		// The clone shares the model reference and has its own flag; a later define on the
		// clone is passed on to its base.
		this.m_base = (pred.m_base == null) ? pred : pred.m_base;
		this.m_originalType = pred.m_originalType;
		this.m_model = pred.m_model;
		this.m_isDefined = pred.m_isDefined;
	}

	/**
	 * Nothing is done for an empty stream.
	 * 
	 * @param incoming
	 * @return false
	 */
	@Override
	public boolean propagateDependancies(IAnnotation incoming) {
		// This always reports no change, so the base-propagation step of
		// MetaAnnotation.propagateDependancies never runs through here.
		return false;
	}

	/**
	 * Return the type of the stream as an empty collection. The collection element
	 * can then be annotated
	 */
	public Type getOriginalType() {
		return m_originalType;
	}

	/**
	 * @return the atomic annotation of the model, or null if there is no model
	 */
	public IAnnotation getAtomicModel() {
		if (m_model == null) {
			return null;
		}
		return m_model.getAtomicAnnotation();
	}

	/**
	 * If one of the annotation is still undefined, match anything. If both
	 * annotations models are defined, try a deep check.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// An undefined stream matches null. A defined one matches null only when it was defined
		// with no model.
		if (o == null) {
			if (m_isDefined) {
				return m_model == null;
			} else {
				return true;
			}
		}
		// call equals from large to small
		if (o instanceof ReturnValueMetaAnnotation) {
			return o.equals(this);
		}
		if (o instanceof StreamMetaAnnotation) {
			// Comparing has a side effect: an undefined stream becomes defined by the stream it is
			// compared with and then reports equal.
			if (m_isDefined) {
				return o.equals(m_model);
			} else {
				define((StreamMetaAnnotation)o);
				return true;
			}
		}
		if (o instanceof EmptyStreamMetaAnnotation) {
			// empty streams: so much work
			if (m_isDefined && ((EmptyStreamMetaAnnotation)o).m_isDefined) {
				if (m_model == null) {
					return ((EmptyStreamMetaAnnotation)o).m_model == null;
				} else {
					return m_model.equals(((EmptyStreamMetaAnnotation)o).m_model);
				}
			} else if (m_originalType.equals(((EmptyStreamMetaAnnotation)o).getOriginalType())) {
				if (m_isDefined) {
					((EmptyStreamMetaAnnotation)o).define(m_model);
				} else if (((EmptyStreamMetaAnnotation)o).m_isDefined) {
					define(((EmptyStreamMetaAnnotation)o).m_model);
				}
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Match the definition of the stream. If no model is known, just return the
	 * stream parameter (i.e., an empty stream, just a Stream(type))
	 */
	public List getBindingList(Object variable, IAnnotation annotation, ConversionEngine engine) {
		if (m_model != null) {
			return m_model.getBindingList(variable, annotation, engine);
		}
		// With no model there is a single binding of the variable to the original type.
		return Collections.singletonList(new Binding(variable, m_originalType));
	}

	/**
	 * This creates a special operator to match the top of the stack
	 */
	public void insertAnnotationOperation(IAnnotation i, AnnotationEnvironment ae, ConversionEngine engine) {
		if (i != this) {
			throw new XylemError("ERR_SYSTEM", "!");
		}
		
		// This is a Stream() called and if the stream has an annotated model at some
		// level of its call
		// we have to create an empty stream at the top of the stack of it
		if (m_model != null) {
			for (Binding p : (List<Binding>)m_model.getBindingList(getVariable(), m_model, engine)) {
				// Each binding type must be an ICollectionType, else ClassCastException. Each
				// binding gets an empty stream of its element type.
				engine.insertBinding(p.getName(), new StreamInstruction(((ICollectionType)p.getBindingType()).getElementType()));
			}
		} else {
			// simple stream with no model
			engine.insertBinding(getVariable(), new StreamInstruction(((ICollectionType)m_originalType).getElementType()));
		}
	}

	/**
	 * Convert the instruction in the context of this struct into the instruction
	 * that should be inserted in the tree. Note: for empty streams, we have to wait
	 * for the model to be known.
	 * 
	 * @param instruction instruction to convert
	 * @param env         annotation environment
	 * @param engine      conversion's engine
	 */
	@Override
	public Instruction convert(Instruction instruction, AnnotationEnvironment env, ConversionEngine engine) {
		// With no base, a stream instruction yields null and is left to the model.
		if (m_base == null && instruction instanceof StreamInstruction) {
			return null;
		}
		return super.convert(instruction, env, engine);
	}

	/**
	 * cloned as a passthru
	 */
	public IAnnotation cloneAsFunctionParam() {
		return clonePassthru();
	}

	/**
	 * This is a passthru cause, so that must be cloned as a passthru
	 */
	public IAnnotation clonePassthru() {
		return new EmptyStreamMetaAnnotation(this);
	}

	/**
	 * The loop binding is probably not useful, so return the model if defined,
	 * otherwise null
	 */
	@Override
	public IAnnotation getLoopBindingAnnotation() {
		if (m_model != null) {
			return m_model.getLoopBindingAnnotation();
		}
		return null;
	}

	/**
	 * we need an empty stream for a loop_value
	 */
	@Override
	public IAnnotation getLoopValueAnnotation() {
		return clonePassthru();
	}

	/**
	 * Defining the empty stream can only occur once. So for the time being, no
	 * merge occurs after defined.
	 * 
	 * @param model
	 * @return true if the stream was defined by this call
	 */
	public boolean define(StreamMetaAnnotation model) {
		boolean isModified = false;
		if (m_isDefined) {
			// if defined already, just check
			if ((m_model == null && model != null) || (m_model != null && !m_model.equals(model))) {
				throw new XylemError("ERR_SYSTEM", "can't unify " + this + " " + model);
			}
		} else {
			m_model = model;
			m_isDefined = true;
			isModified = true;
		}
		// Only the first definition propagates to the base, so repeating define cannot loop.
		if (isModified) {
			propagateDependanciesToBase();
		}
		return isModified;
	}

	/**
	 * pass the dependencies to the next present in the chain
	 * 
	 * @return isModified to true if something changed
	 */
	@Override
	public boolean propagateDependanciesTo(MetaAnnotation next) {
		boolean isModified = false;
		if (next instanceof EmptyStreamMetaAnnotation) {
			// should always be defined by now
			isModified |= ((EmptyStreamMetaAnnotation)next).define(m_model);
		}
		return isModified;
	}

	/**
	 * Passes the model to the base once this stream is defined.
	 */
	@Override
	public void propagateDependanciesToBase() {
		if (m_isDefined && m_base != null) {
			m_base.define(m_model);
		}
	}

	/**
	 * this an empty stream: every stream in the values defines it, every other
	 * value must be equal to it
	 */
	public IAnnotation unionValues(AnnotationEnvironment ae, ArrayList values) {
		EmptyStreamMetaAnnotation ret = this;
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			IAnnotation a = (IAnnotation)iter.next();
			// Only one ReturnValueMetaAnnotation layer is unwrapped here.
			if (a instanceof ReturnValueMetaAnnotation) {
				a = ((ReturnValueMetaAnnotation)a).getReturnAnnotation();
			}
			if (a instanceof StreamMetaAnnotation) {
				// The first stream defines this one. A later, different stream makes define throw.
				ret.define((StreamMetaAnnotation)a);
			} else if (!ret.equals(a)) {
				throw new XylemError("ERR_SYSTEM", "not supported " + this + " " + a);
			}
		}
		return ret;
	}

	/**
	 * create the output string
	 */
	@Override
	public String toString() {
		return "(EmptyStreamAnnot" + (m_isDefined ? "@defined " : "@? ") + getVariable() + " base=" + (m_base == null ? "null" : m_base.getVariable()) + " " + m_model + ")";
	}
}
