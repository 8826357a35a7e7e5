/*
 * Checks the default result-document and result-URI resolvers against a temporary directory. An
 * href resolves against the base, and getResultDocument creates the folders it needs. The returned
 * StreamResult's stream writes the file, and closeResultDocument closes that stream. An href that
 * runs through an existing file, or through a folder that does not exist, makes the resolvers
 * throw a RuntimeException.
 */
package com.ibm.xtq.xslt.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultResolversTest
{
    @TempDir
    Path dir;

    @Test
    void resultDocumentGoesBesideTheBaseInNewFolders() throws Exception
    {
        ResultDocResolverDefaultImpl resolver = new ResultDocResolverDefaultImpl();
        StreamResult r = (StreamResult) resolver.getResultDocument("file://" + dir + "/main.xml", "sub/deep/o.xml");
        // The href resolves against the base's folder with main.xml dropped, giving
        // dir/sub/deep/o.xml, and the two folders did not exist beforehand.
        assertEquals("file://" + dir + "/sub/deep/o.xml", r.getSystemId());
        OutputStream os = r.getOutputStream();
        os.write('x');
        resolver.closeResultDocument(r);
        assertEquals("x", Files.readString(dir.resolve("sub/deep/o.xml")));
        // closeResultDocument closed the stream, so a later write fails with an IOException.
        assertThrows(IOException.class, () -> os.write('y'));
    }

    @Test
    void resultURIGivesAWritableStream() throws Exception
    {
        StreamResult r = (StreamResult) new ResultURIResolverDefaultImpl().resolve("o.xml", dir + "/");
        assertEquals("file://" + dir + "/o.xml", r.getSystemId());
        try (OutputStream os = r.getOutputStream())
        {
            os.write('x');
        }
        assertEquals("x", Files.readString(dir.resolve("o.xml")));
    }

    @Test
    void badHrefThrows() throws Exception
    {
        // A plain file named file stands where a folder would have to be, so file/o.xml cannot be
        // created.
        Files.writeString(dir.resolve("file"), "");
        assertThrows(RuntimeException.class, () -> new ResultDocResolverDefaultImpl()
            .getResultDocument("file://" + dir + "/main.xml", "file/o.xml"));
        // Unlike getResultDocument in the first test, resolve throws when the folder missing does
        // not exist.
        assertThrows(RuntimeException.class, () -> new ResultURIResolverDefaultImpl().resolve("missing/o.xml", dir + "/"));
    }
}
