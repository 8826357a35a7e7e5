package com.ibm.xylem;

import java.io.IOException;

/**
 * An object that is stored in compiled module files.
 */
public interface IObjectFilePersistence {
    void write(WriteObjectFileHelper helper) throws IOException;

    void read(ReadObjectFileHelper helper) throws Exception;
}
