package com.ibm.xylem.parser;

import com.ibm.xylem.ITypeStore;
import com.ibm.xylem.Instruction;

/**
 * Parses the forms it registers with a Parser. parseForm is called after the opening paren and
 * the form name have been read; it consumes the rest of the form with its closing paren.
 */
public interface IFormHandler {
    Instruction parseForm(String form, Parser parser, ITypeStore typeStore) throws ParserException;

    void registerForms(Parser parser);
}
