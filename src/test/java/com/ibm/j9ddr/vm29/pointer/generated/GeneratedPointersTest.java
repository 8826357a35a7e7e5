/*
 * Tests generated pointer classes against a small memory image described in text: struct sizes,
 * field offsets and raw bytes at fixed addresses. Each test hands a nested Callable to inImage,
 * which runs a copy loaded through the image. The tasks cover field reads, pointer following,
 * field addresses, failing reads on NULL or outside the image, and cast and step arithmetic.
 */
package com.ibm.j9ddr.vm29.pointer.generated;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.j9ddr.CorruptDataException;
import com.ibm.j9ddr.NullPointerDereference;
import com.ibm.j9ddr.host.MemoryImage;
import com.ibm.j9ddr.vm29.types.UDATA;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pointer classes run inside a memory image (a 32-bit big-endian one here); each nested task
 * is loaded through the image so that it sees the image's structure classes.
 */
class GeneratedPointersTest {
    /**
     * The struct lines give the sizes that add and sub step by (24, 0x50 and 0x2c below), and the
     * field lines give the offsets that the EA methods add (8, 12, 20, 0x28).
     */
    static final String IMAGE = """
            pointer 4 big
            struct MM_YieldCollaborator 24
            field _mutex 0
            field _count 4
            field _prev 8
            field _yieldIndex 12
            field _yieldCount 16
            field _resumeEvent 20
            struct MM_YieldCollaborator$ResumeEvent 2
            struct MM_RealtimeGC 0x40
            struct MM_StaccatoGC 0x50
            field _moreTracingRequired 0x40
            field _staccatoDelegate 0x44
            struct MM_SweepSchemeRealtime 0x2c
            field _realtimeGC 0x18
            field _scheduler 0x1c
            field _coalesceFreeRegionCount 0x20
            field _sweepSmallRegionCount 0x24
            field _yieldSmallRegionCount 0x28
            bytes 0x1000 00001200 00001100 00000000 00000007 00000005 0002 0000
            bytes 0x1018 00001200 00001100 00001000 00000008 00000005 8001 0000
            bytes 0x2040 01000000
            bytes 0x3018 00002000 00004000 0000000c 00000022 ffffffff
            """;

    static MemoryImage image;

    @BeforeAll
    static void open(@TempDir Path dir) throws Exception {
        // The text is written to a temporary file first because MemoryImage.open takes a path.
        image = MemoryImage.open(Files.writeString(dir.resolve("image.txt"), IMAGE));
    }

    /**
     * Only the name of the given class is used. A fresh instance of the image's copy is built and
     * called, and any assertion error it throws fails the calling test.
     */
    static void inImage(Class<? extends Callable<?>> task) throws Exception {
        ((Callable<?>) image.loadClass(task.getName()).getDeclaredConstructor().newInstance()).call();
    }

    public static class ReadFields implements Callable<Void> {
        public Void call() throws Exception {
            MM_YieldCollaboratorPointer first = MM_YieldCollaboratorPointer.cast(0x1000);
            assertEquals(0x1200, first._mutex().getAddress());
            assertEquals(0x1100, first._count().getAddress());
            // The _v1 accessors read the same fields as the plain ones and return the same values.
            assertEquals(0x1100, first._count_v1().getAddress());
            // A stored zero comes back as the shared NULL constant, which is why identity is
            // checked.
            assertSame(MM_YieldCollaboratorPointer.NULL, first._prev());
            assertEquals(7, first._yieldIndex().longValue());
            assertEquals(7, first._yieldIndex_v1().longValue());
            assertEquals(5, first._yieldCount().longValue());
            assertEquals(5, first._yieldCount_v1().longValue());
            assertEquals(2, first._resumeEvent());

            // add(1) advances by the struct size: 0x1000 + 24 = 0x1018.
            MM_YieldCollaboratorPointer second = first.add(1);
            assertEquals(0x1018, second.getAddress());
            assertEquals(first, second._prev());
            // EA methods only compute base plus field offset, here 0x1018 + 8, without reading
            // memory.
            assertEquals(0x1018 + 8, second._prevEA().getAddress());
            assertEquals(0x1018 + 12, second._yieldIndexEA().getAddress());
            assertEquals(0x1018 + 20, second._resumeEventEA().getAddress());
            assertEquals(-32767, second._resumeEvent());   // a 2-byte enum, read signed

            // The bytes row starts at 0x3018, which is 0x3000 plus the _realtimeGC offset 0x18, so
            // every field read below lands inside it.
            MM_SweepSchemeRealtimePointer sweep = MM_SweepSchemeRealtimePointer.cast(0x3000);
            assertEquals(MM_SchedulerPointer.cast(0x4000), sweep._scheduler());
            assertEquals(12, sweep._coalesceFreeRegionCount().longValue());
            assertEquals(34, sweep._sweepSmallRegionCount_v1().longValue());
            // This count field reads as unsigned, unlike the 2-byte enum above.
            assertEquals(0xFFFFFFFFL, sweep._yieldSmallRegionCount().longValue());
            assertEquals(0x3000 + 0x28, sweep._yieldSmallRegionCountEA().getAddress());

            // The field holds 0x2000, recast to the larger StaccatoGC type whose own fields start
            // at 0x40, the end of a RealtimeGC.
            MM_StaccatoGCPointer gc = MM_StaccatoGCPointer.cast(sweep._realtimeGC());
            assertEquals(0x2000, gc.getAddress());
            assertTrue(gc._moreTracingRequired());
            assertEquals(0x2040, gc._moreTracingRequiredEA().getAddress());
            // 0x2044 lies outside every bytes row, so this accessor returns a pointer at the
            // field's address instead of reading there; a read would fail as in BadReads.
            assertEquals(0x2044, gc._staccatoDelegate().getAddress());
            return null;
        }
    }

    @Test
    void pointerClassesReadFieldsFollowPointersAndComputeAddresses() throws Exception {
        inImage(ReadFields.class);
    }

    public static class BadReads implements Callable<Void> {
        public Void call() {
            // On NULL, even the address-only EA accessor throws, not just reads.
            assertThrows(NullPointerDereference.class, () -> MM_YieldCollaboratorPointer.NULL._yieldIndex());
            assertThrows(NullPointerDereference.class, () -> MM_YieldCollaboratorPointer.NULL._prevEA());
            assertThrows(NullPointerDereference.class, () -> MM_StaccatoGCPointer.NULL._staccatoDelegate());
            // 0x1018 + 24 = 0x1030, and adding the _yieldIndex offset 12 gives 0x103c, the address
            // in the message.
            CorruptDataException e = assertThrows(CorruptDataException.class,
                    () -> MM_YieldCollaboratorPointer.cast(0x1018).add(1)._yieldIndex());
            assertEquals("Memory fault at 0x103c", e.getMessage());
            // a read that runs past the end of the bytes the image holds
            assertThrows(CorruptDataException.class,
                    () -> MM_SweepSchemeRealtimePointer.cast(0x3002)._yieldSmallRegionCount());
            return null;
        }
    }

    @Test
    void nullAndOutsideReadsFail() throws Exception {
        inImage(BadReads.class);
    }

    public static class CastAndArithmetic implements Callable<Void> {
        public Void call() {
            // Zero as int, zero as UDATA, and another type's NULL all cast to this type's single
            // NULL instance.
            assertSame(MM_YieldCollaboratorPointer.NULL, MM_YieldCollaboratorPointer.cast(0));
            assertSame(MM_StaccatoGCPointer.NULL, MM_StaccatoGCPointer.cast(new UDATA(0)));
            assertSame(MM_SweepSchemeRealtimePointer.NULL,
                    MM_SweepSchemeRealtimePointer.cast(MM_RealtimeGCPointer.NULL));

            MM_YieldCollaboratorPointer p = MM_YieldCollaboratorPointer.cast(0x1000);
            // A UDATA count steps the same way as an int: 0x1000 + 3 × 24 = 0x1048.
            assertEquals(0x1000 + 3 * 24, p.add(new UDATA(3)).getAddress());
            assertEquals(0x1000 - 2 * 24, p.sub(2).getAddress());
            assertEquals(0x1000 + 0x50, MM_StaccatoGCPointer.cast(0x1000).add(1).getAddress());
            assertEquals(0x1000 - 0x2c, MM_SweepSchemeRealtimePointer.cast(0x1000).sub(1).getAddress());
            // 24 - 24 = 0, and a pointer arithmetic result of zero is the NULL instance too.
            assertSame(MM_YieldCollaboratorPointer.NULL, MM_YieldCollaboratorPointer.cast(24).sub(1));
            // addOffset moves by bytes, not by struct size.
            assertEquals(0x1005, p.addOffset(5).getAddress());
            // 0x1000 + 6 = 0x1006, and clearing its low two bits gives 0x1004.
            assertEquals(0x1004, p.addOffset(6).untag().getAddress());   // UDATA.SIZEOF is 4: mask 3
            return null;
        }
    }

    @Test
    void castOfZeroIsNullAndArithmeticStepsBySizeof() throws Exception {
        inImage(CastAndArithmetic.class);
    }
}
