/*
 * Reads the function index of several compiled module files up front, then loads function bodies
 * on a background thread. readFunctions parses each module's header (name tables, function records
 * and the instruction-class table), leaving that module's stream positioned for reading bodies. It
 * then sorts the records by name and starts a Reader thread, which reads batches of bodies into a
 * bounded FunctionStore. Callers take functions out with getFunction, which blocks until the
 * record has been read. A blocked caller makes the reader fetch that record at once through the
 * store's m_required field, and the store's monitor carries every hand-off between the threads.
 */
package com.ibm.xtq.xslt.xylem.autof;

import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionSignature;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.ModuleSignature;
import com.ibm.xylem.ModuleSignatureStore;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class FunctionReader {

    static Logger s_logger = Logger.getInstance(FunctionReader.class);

    private static final boolean VERIFY = false;
    /**
     * Records not yet read, sorted by name once readFunctions has finished; the reader removes
     * each record as it picks it, and an empty list ends the thread.
     */
    List m_functionRecords = new LinkedList();
    /**
     * Maps a module path, as held in a record's m_moduleName, to its ModuleRecord; readFunctions
     * replaces it with the map it is given.
     */
    HashMap m_moduleMap = new HashMap();
    /**
     * Indexed by the module's position in the path array; each entry holds the reader for that
     * module's function bodies.
     */
    ModuleRecord[] m_moduleRecords;

    /**
     * Starting store limit and input buffer size, in the same units as record sizes; the store's
     * limit only grows from this value.
     */
    private static final int INITIAL_HIGH_WATER = 1024*1024;
    /**
     * The reader refills once the stored total falls below a tenth of the limit, e.g. under 104857
     * when the limit is 1048576 (integer division).
     */
    private static final int REFILL_STORE_FACTOR = 10;

    private FunctionStore m_store;
    Thread m_readerThread;
    /**
     * Open module file streams, closed together on failure or once all functions are read.
     */
    private List m_streams = new ArrayList();

    /**
     * Parses every module header before starting the reader thread. If any module fails, the
     * streams already opened are closed and the exception propagates, so no thread is started.
     * functionMap receives each signature mapped to the list of its records across all modules.
     * modulePaths and moduleFiles must match in length and order.
     */
    public void readFunctions(String[] modulePaths, File[] moduleFiles, HashMap functionMap, HashMap moduleMap) throws Exception {

        m_moduleMap = moduleMap;
        m_moduleRecords = new ModuleRecord[modulePaths.length];
        // read in function records
        try {
            for (int i = 0; i < moduleFiles.length; i++) {
                readIndividualModule(i, modulePaths[i], moduleFiles[i], functionMap);
            }
        } catch (Exception e) {
            closeStreams();
            throw e;
        }
        m_store = new FunctionStore(INITIAL_HIGH_WATER);
        // The list must be sorted before the thread starts, since refillStore takes records from
        // its front.
        Collections.sort(m_functionRecords, FunctionComparator.CMP);
        m_readerThread = new Thread(new Reader());
        m_readerThread.start();
    }

    /**
     * Blocks until the reader has stored this record's function and removes it from the store, so
     * each record can be fetched only once. A reader failure or interrupt shows up as a
     * RuntimeException.
     */
    public final Function getFunction(FunctionRecord record) {
        return m_store.getStoredFunction(record);
    }

    /**
     * One reader step: waits until space frees up or a caller needs a record, then takes records
     * from the front of the list while free space lasts. It keeps taking past the limit until a
     * required record is taken. Example: with 1000 free and records sized 600 then 500, the second
     * drives the count to -100, so only the first is read unless a required record lies further
     * on.
     */
    private void refillStore() {
        Object[] result = m_store.waitUntilEmptyOrRequired();
        FunctionRecord required = (FunctionRecord) result[0];
        int store = ((Integer) result[1]).intValue();
        Iterator itr = m_functionRecords.iterator();
        // The per-module batches are allocated once and reused; each is cleared after its
        // functions are read.
        if (m_functionsToRead == null) {
            m_functionsToRead = new ArrayList[m_moduleRecords.length];
            for (int i = 0; i < m_functionsToRead.length; i++) m_functionsToRead[i] = new ArrayList();
        }
        // pick the records to read, per module, until the free store space is used up and the required one is taken
        while (itr.hasNext()) {
            FunctionRecord record = (FunctionRecord) itr.next();
            store -= record.m_size;
            ModuleRecord moduleRecord = (ModuleRecord) m_moduleMap.get(record.m_moduleName);
            // The check comes after the subtraction but before the record is added, so the record
            // that overruns the space is left for a later step unless a required record is still
            // pending.
            if ((store < 0) && (required == null)) break;
            m_functionsToRead[moduleRecord.m_index].add(record);
            if (record == required) required = null;
            itr.remove();
        }
        // Each module's batch is read in list order, one function after another, from that
        // module's stream at its current position.
        for (int i = 0; i < m_moduleRecords.length; i++) {
            ModuleRecord moduleRecord = m_moduleRecords[i];
            for (Iterator itr2 = m_functionsToRead[i].iterator(); itr2.hasNext();) {
                FunctionRecord funcRecord = (FunctionRecord) itr2.next();
                Function function = new Function();
                try {
                    function.read(moduleRecord.m_rofh);
                    FunctionSignature signature = new FunctionSignature(function);
                    signature.setFunctionName(funcRecord.m_signature.getFunctionName());
                }
                catch (Exception e) {
                    s_logger.error("error encountered reading '" + funcRecord + "' : ", e);
                    // Rethrowing ends the reader thread through the catch in Reader.run, which
                    // flags the store so that waiting callers fail.
                    throw new RuntimeException();
                }
                // Storing may wake a caller that is waiting for this exact record.
                m_store.saveFunction(funcRecord, function);
            }
            m_functionsToRead[i].clear();
        }
    }

    private ArrayList[] m_functionsToRead;

    /**
     * Reads one module's header and registers each function record in functionMap, the pending
     * list and the module's name table. The file stream stays open for later body reads and is
     * closed here only if reading the header fails.
     */
    public void readIndividualModule(int moduleIndex, String path, File file, HashMap functionMap) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        boolean opened = false;
        try {
        BufferedInputStream ois = new BufferedInputStream(fis, INITIAL_HIGH_WATER);
        final int[] pos = new int[1];
        DataInputStream dis = new DataInputStream(ois);

        ModuleRecord moduleRecord = new ModuleRecord();
        // m_baseOffset is the first int plus the 4 bytes that the int occupies.
        moduleRecord.m_baseOffset = dis.readInt() + 4;
        ObjectInputStream ois2 = new ObjectInputStream(dis);
        ReadObjectFileHelper hlpr = new ReadObjectFileHelper(new ModuleSignature(), ois2, new ModuleSignatureStore(Collections.EMPTY_LIST));
        // read in module/signature info
        s_logger.debug("reading xdm tables ...");
        moduleRecord.m_names = (String[]) hlpr.readObject();
        moduleRecord.m_uris  = (String[]) hlpr.readObject();
        moduleRecord.m_types = (int[]) hlpr.readObject();
        moduleRecord.m_functionNames = new HashMap();
        int numberOfFunctions = hlpr.readInt();
        s_logger.debug("reading " + numberOfFunctions + " function records ");
        // read in FunctionRecord's (offset, size, original name, exported, signature)
        for (int i = 0; i < numberOfFunctions; i++) {
            FunctionRecord record = new FunctionRecord();
            record.m_offset = hlpr.readInt();
            record.m_size = hlpr.readInt();
            record.m_originalName = hlpr.readString();
            record.m_exported = hlpr.readBoolean();
            record.m_signature = new FunctionSignature();
            record.m_signature.read(hlpr);
            record.m_moduleName = path;
            // Records from different modules with equal signatures share one list.
            ArrayList functionList = (ArrayList) functionMap.get(record.m_signature);
            if (functionList == null) {
                functionList = new ArrayList();
                functionMap.put(record.m_signature, functionList);
            }
            functionList.add(record);
            moduleRecord.m_functionNames.put(record.m_originalName, record.m_signature);
            m_functionRecords.add(record);
        }
        // The instruction table maps the numeric ids used in function bodies to instruction
        // classes; readInstruction below resolves ids through it.
        int numberOfInstructions = ois2.readInt();
        // map instruction ids to their classes
        final HashMap identifiers = new HashMap();
        for (int i = 0; i < numberOfInstructions; i++) {
            Integer number = (Integer) ois2.readObject();
            Class instruction = (Class)  ois2.readObject();
            identifiers.put(number, instruction);
        }
        // A new ObjectInputStream on the same buffered stream reads the function bodies, and its
        // constructor reads a fresh stream header at this point.
        ois2 = new ObjectInputStream(ois);
        moduleRecord.m_rofh = new ReadObjectFileHelper(new ModuleSignature(), ois2, new ModuleSignatureStore(Collections.EMPTY_LIST)) {
            // Builds each instruction from its id: it creates the class with its no-argument
            // constructor, reads the cached type, then lets the instruction read its own fields.
            public Instruction readInstruction(BindingEnvironment environment) throws Exception {
                int id = readInt();
                Class clazz = (Class) identifiers.get(new Integer(id));
                if (clazz == null) {
                    s_logger.error("instruction class not found for " + Integer.toHexString(id) + " at " + Integer.toHexString(pos[0]));
                }
                try {
                    Instruction instruction = (Instruction) clazz.newInstance();
                    Type cachedType = readType();
                    instruction.setCachedType(cachedType);
                    instruction.read(this, environment);
                    return instruction;
                }
                catch (Exception e) {
                    s_logger.error("could not read class " + clazz, e);
                    // A failed instruction read aborts the function read as an Error, which
                    // Reader.run catches as a Throwable.
                    throw new Error();
                }
            }
        };
        moduleRecord.m_index = moduleIndex;
        m_moduleRecords[moduleIndex] = moduleRecord;
        m_moduleMap.put(path, moduleRecord);
        // Left open for the reader thread; closeStreams closes it later.
        m_streams.add(fis);
        opened = true;
        s_logger.debug("done.");
        } finally {
            if (!opened) fis.close();
        }
    }

    private void closeStreams() {
        for (Iterator itr = m_streams.iterator(); itr.hasNext();) {
            try {
                ((FileInputStream) itr.next()).close();
            }
            catch (IOException e) { /* ignore */ }
        }
        m_streams.clear();
    }

    /**
     * Runs when the reader thread has taken every record; it closes all module streams and drops
     * the thread reference, so finish returns at once.
     */
    private void cleanUp() {
        closeStreams();
        if (!m_functionRecords.isEmpty()) {
            m_functionRecords = null;
            m_store = null;
            m_functionsToRead = null;
            m_moduleMap = null;
        }
        m_readerThread = null;
    }

    /**
     * Calls refillStore until every record has been taken. On any failure it marks the store in
     * error and wakes all waiters, so blocked getFunction calls throw instead of waiting forever.
     */
    class Reader implements Runnable {

        public void run() {            
            while (true) {
                try {
                    if (!m_functionRecords.isEmpty()) {
                        refillStore();
                    } else {
                        break;
                    }
                }
                catch(Throwable t) {
                    m_readerThread = null;
                    closeStreams();
                    // Setting m_error under the store's lock makes it visible to the synchronized
                    // store methods.
                    synchronized(m_store) {
                        m_store.m_error = true;
                        m_store.notifyAll();
                    }
                    s_logger.error("exception " + t + " in FunctionReader", t);
                    return;
                }
            }

            s_logger.info("All functions read storeHighWater=" + m_store.m_storeHighWater);
            cleanUp();
        }        
    }

    /**
     * Waits for the reader thread to end; an interrupt while waiting is swallowed.
     */
    public void finish() {
        if (m_readerThread != null && m_readerThread.isAlive()) {
            try {
                m_readerThread.join();
            }
            catch(InterruptedException iex) { /* ignore */ }
        }
    }

    /**
     * If the reader is blocked in the store, the interrupt becomes a RuntimeException there, which
     * Reader.run handles as a failure.
     */
    public void forceFinish() {
        if (m_readerThread != null) m_readerThread.interrupt();
        m_readerThread = null;
    }    

    /**
     * Bounded hand-off buffer between the reader thread and getFunction callers. Every method
     * locks the store and signals through wait and notifyAll, and m_storeSize is the total size of
     * functions read but not yet taken.
     */
    private static class FunctionStore {

        int m_storeSize = 0;
        boolean m_error = false;
        int m_storeHighWater = INITIAL_HIGH_WATER;
        HashMap m_functionStore = new HashMap(m_storeHighWater);
        /**
         * The record a caller is blocked on, or null; getStoredFunction sets it and saveFunction
         * clears it.
         */
        private FunctionRecord m_required = null;

        public FunctionStore(int highWater) {
            m_storeHighWater = highWater;
        }

        public synchronized Function getStoredFunction(FunctionRecord funcRecord) {
            for(Function result;;) {
                result = (Function) m_functionStore.remove(funcRecord);
                if (result != null) {
                    m_storeSize -= funcRecord.m_size;
                    return result;
                }
                // Publishing the request before waiting lets the reader stop waiting for a low
                // fill and read past the limit up to this record.
                m_required = funcRecord;
                if (m_error) throw new RuntimeException();
                try {
                    // Wakes the reader, which may be waiting in waitUntilEmptyOrRequired.
                    this.notifyAll();
                    this.wait();
                }
                catch (InterruptedException iex) {
                    throw new RuntimeException();
                }
            }
        }

        public synchronized void saveFunction(FunctionRecord funcRecord, Function function) {
            // Each record may be stored once; a second put of the same record is a system error.
            if (m_functionStore.put(funcRecord, function) != null) {
                throw new StaticError("ERR_SYSTEM", "added function " + funcRecord + " twice!");
            }
            m_storeSize += funcRecord.m_size;
            // The limit grows to fit whatever is stored, so a batch forced past it for a required
            // record raises the limit for later refills.
            if (m_storeSize > m_storeHighWater) {
                s_logger.debug("expanded store to " + (m_storeSize/1024) + "k to fit " + m_functionStore.size() + " functions");
                m_storeHighWater = m_storeSize;
            }
            if (m_required == funcRecord) {
                m_required = null;
                this.notifyAll();
            }
        }

        public synchronized Object[] waitUntilEmptyOrRequired() {
            while(true) {
                // Returns once a caller needs a record or the fill drops below a tenth of the
                // limit; e.g. with a limit of 1048576 it waits until fewer than 104857 units are
                // stored.
                if ((m_required != null) || (m_storeSize < (m_storeHighWater/REFILL_STORE_FACTOR))) {
                    break;
                }
                if (m_error) throw new RuntimeException();
                try {
                    this.wait();
                }
                catch (InterruptedException iex) {
                    throw new RuntimeException();
                }
            }
            // Returns the required record, or null, together with the free space left under the
            // current limit.
            return new Object[] { m_required, new Integer(m_storeHighWater - m_storeSize) };
        }
    }
}
