package com.ibm.xylem.annot.meta;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.annot.AnnotationEnvironment;
import com.ibm.xylem.annot.AnnotationTable;
import com.ibm.xylem.annot.ConversionEngine;
import com.ibm.xylem.annot.IAnnotation;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.utils.XylemError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the annotation for a true Stream. This means that the stream is an
 * actual stream of values. Contrarily, {@link EmptyStreamMetaAnnotation} has
 * the particularity to have a lazy unification with the actual stream when it
 * exists.
 */
public class StreamMetaAnnotation extends MetaAnnotation {
	private Type m_originalType;
	private IAnnotation m_atomicAnnotation;
	private StreamMetaAnnotation m_base;

	public static IAnnotation newStream(StreamInstruction i, AnnotationEnvironment ae, AnnotationTable at) {
		return null;
	}

	/**
	 * 
	 * @param originalType      is the type associated to the variable without its
	 *                          annotations
	 * @param atomicAnnotation  is the value annotation associated to the stream
	 *                          itself
	 */
	private StreamMetaAnnotation(Type originalType, IAnnotation atomicAnnotation) {
		m_originalType = originalType;
		// A passthru clone of the atomic annotation is stored, not the caller's object.
		m_atomicAnnotation = atomicAnnotation.clonePassthru();
		m_base = null;
	}

	/**
	 * clone a stream meta annotation
	 */
	private StreamMetaAnnotation(StreamMetaAnnotation base) {
		// The clone links back to base, and insertAnnotationOperation then passes the base's
		// bindings through.
		m_base = base;
		m_originalType = base.m_originalType;
		m_atomicAnnotation = base.m_atomicAnnotation.clonePassthru();
	}

	/**
	 * Update the relationship/dependencies of the annotation encoded in the stream
	 * and the given stream
	 * 
	 * @param i input annotation
	 * @return true if anything changed
	 */
	@Override
	public boolean propagateDependancies(IAnnotation i) {
		if (!(i instanceof StreamMetaAnnotation)) {
			// A non-stream annotation goes straight to the atomic annotation. For a stream, the
			// atomic annotations are linked to each other.
			return m_atomicAnnotation.propagateDependancies(i);
		}
		return m_atomicAnnotation.propagateDependancies(((StreamMetaAnnotation)i).m_atomicAnnotation);
	}

	/**
	 * if the annotation is passed an empty stream, we need to handle the streams,
	 * then pass them to the atomic annotations
	 */
	@Override
	public boolean equals(Object o) {
		// All ReturnValueMetaAnnotation layers are unwrapped before comparing.
		while (o instanceof ReturnValueMetaAnnotation) {
			o = ((ReturnValueMetaAnnotation)o).getReturnAnnotation();
		}
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}

		if (o instanceof EmptyStreamMetaAnnotation) {
			// The comparison is delegated so that an undefined empty stream can define itself from
			// this one.
			return o.equals(this);
		}
		if (!(o instanceof StreamMetaAnnotation)) {
			return false;
		}
		// Two streams are equal when their atomic annotations are equal; the original types are
		// not compared.
		return m_atomicAnnotation.equals(((StreamMetaAnnotation)o).m_atomicAnnotation);
	}

	/**
	 * get the bindings of the stream as the bindings of the atomic annotation,
	 * each turned into a stream type
	 * 
	 * @param originalType  variable of the bindings
	 * @param atomicVar     not used
	 * @param engine_in     conversion's engine
	 */
	public List getBindingList(Object originalType, IAnnotation atomicVar, ConversionEngine engine_in) {
		// The bindings returned by the engine are retyped in place, each type T becoming a stream
		// of T.
		List atomicBindings = engine_in.getBindingList(originalType, m_atomicAnnotation);
		for (Iterator it = atomicBindings.iterator(); it.hasNext();) {
			Binding cb = (Binding)it.next();
			cb.setType(StreamType.makeStreamType(cb.getBindingType()));
		}
		return atomicBindings;
	}

	/**
	 * create a stream-related instruction for each binding of the atomic annotation
	 * that is not a stream
	 * 
	 * @param i    is the stream
	 * @param ae   is the annotation environement of the stream
	 * @param engine_in  converter of annotated instruction
	 */
	public void insertAnnotationOperation(IAnnotation i, AnnotationEnvironment ae, ConversionEngine engine_in) {
		if (i != this) {
			throw new XylemError("ERR_SYSTEM", "!");
		}
		if (m_base != null) {
			insertPassthru(this, m_base, ae, engine_in);
		} else {
			// The atomic operation is inserted first so its bindings exist before the streams that
			// reference them.
			engine_in.insertAnnotationOperation(m_atomicAnnotation);
			// Here must create: Stream(binding, next_op_or_rv)
			Iterator ts = getBindingList(getVariable(), this, engine_in).iterator();
			Iterator as = engine_in.getBindingList(m_atomicAnnotation.getVariable(), m_atomicAnnotation).iterator();
			while (ts.hasNext()) {
				Binding t = (Binding)ts.next();
				Binding a = (Binding)as.next();
				// Stream bindings and atomic bindings are walked in parallel. An atomic binding
				// that is already a stream is reused as is. Any other binding is wrapped in a
				// StreamInstruction of its type.
				if (a.getBindingType() instanceof StreamType) {
					engine_in.insertBinding(t.getName(), new IdentifierInstruction(a.getName()));

				} else {
					engine_in.insertBinding(t.getName(), new StreamInstruction(a.getBindingType(), new IdentifierInstruction(a.getName())));
				}
			}
		}
	}

	/**
	 * set the variable of the stream and of its atomic annotation
	 */
	@Override
	public void setVariable(Object v) {
		super.setVariable(v);
		// The variable is set on both so the stream's and the atomic annotation's binding lists
		// use the same variable.
		m_atomicAnnotation.setVariable(v);
	}

	/**
	 * reaches the original type associated to the stream meta annotation.
	 */
	public Type getOriginalType() {
		return m_originalType;
	}

	public IAnnotation cloneAsFunctionParam() {
		// A parameter clone is a fresh stream without a base, built on the atomic annotation's
		// parameter clone.
		return new StreamMetaAnnotation(m_originalType, m_atomicAnnotation.cloneAsFunctionParam());
	}

	public IAnnotation clonePassthru() {
		return new StreamMetaAnnotation(this);
	}

	@Override
	public IAnnotation getLoopBindingAnnotation() {
		// The loop binding is the atomic annotation's, the annotation of one item.
		return m_atomicAnnotation.getLoopBindingAnnotation();
	}

	@Override
	public IAnnotation getLoopValueAnnotation() {
		return clonePassthru();
	}

	@Override
	public void propagateDependanciesToBase() {
		// Any call throws. propagateDependancies is overridden here, so the base class never
		// reaches this method through it.
		throw new XylemError("ERR_SYSTEM", "!");
	}

	@Override
	public boolean propagateDependanciesTo(MetaAnnotation b) {
		// Another stream receives state atomic to atomic, an empty stream receives nothing, and
		// any other annotation receives state from the atomic annotation.
		if (b instanceof StreamMetaAnnotation) {
			return ((StreamMetaAnnotation)b).m_atomicAnnotation.propagateDependancies(m_atomicAnnotation);
		}
		if (b instanceof EmptyStreamMetaAnnotation) {
			return false;
		} else {
			return m_atomicAnnotation.propagateDependancies(b);
		}
	}

	@Override
	public String toString() {
		return "(StreamAnnot " + getVariable() + " base=" + (m_base == null ? "null" : m_base.getVariable()) + " " + m_atomicAnnotation + ")";
	}

	public IAnnotation getAtomicAnnotation() {
		return m_atomicAnnotation;
	}

	/**
	 * union values of the stream. An atomic value must be ok, an empty stream must
	 * define this and be ignored
	 */
	public IAnnotation unionValues(AnnotationEnvironment ae, ArrayList values) {
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			IAnnotation a = (IAnnotation)iter.next();
			while (a instanceof ReturnValueMetaAnnotation) {
				a = ((ReturnValueMetaAnnotation)a).getReturnAnnotation();
			}
			// Empty streams among the values are defined by this stream. Every other value must
			// equal it, or the union throws.
			if (a instanceof EmptyStreamMetaAnnotation) {
				((EmptyStreamMetaAnnotation)a).define(this);
			} else if (!equals(a)) {
				throw new XylemError("ERR_SYSTEM", "not supported " + this + " " + a);
			}
		}
		return this;
	}

	@Override
	public Instruction convert(Instruction i, AnnotationEnvironment ae, ConversionEngine semaphore) {
		// As for empty streams, with no base a stream instruction yields null.
		if (m_base == null && i instanceof StreamInstruction) {
			return null;
		}
		return super.convert(i, ae, semaphore);
	}

}
