package com.ibm.j9ddr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a generated pointer class method that reads one field of its structure: the structure
 * class field holding the field's offset and the field's type as declared in the VM's source.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GeneratedFieldAccessor {
	String offsetFieldName();

	String declaredType();
}
