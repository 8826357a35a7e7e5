import com.ibm.j9ddr.GeneratedFieldAccessor;
import com.ibm.j9ddr.host.MemoryImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Reads a VM's realtime-GC structures out of a memory image (default examples/ddr-image.txt)
 * through the generated pointer classes, which the image loads, and prints every field each
 * pointer class offers (value and field address), following pointers from one structure to
 * the next.
 */
public class DdrRead {
    static MemoryImage image;

    public static void main(String[] args) throws Exception {
        image = MemoryImage.open(Path.of(args.length > 0 ? args[0] : "examples/ddr-image.txt"));

        Object first = cast("MM_YieldCollaborator", 0x1000);
        dump(first);
        Object second = call(first, "add", 1L);            // the next one, by SIZEOF
        dump(second);
        System.out.println("_prev of the second is the first: " + call(second, "_prev").equals(first));

        Object sweep = cast("MM_SweepSchemeRealtime", 0x3000);
        dump(sweep);
        Object gc = call(sweep, "_realtimeGC");             // an MM_RealtimeGC* ...
        dump(cast("MM_StaccatoGC", (Long) call(gc, "getAddress"))); // ... that is an MM_StaccatoGC
    }

    static Object cast(String structure, long address) throws Exception {
        return image.loadClass("com.ibm.j9ddr.vm29.pointer.generated." + structure + "Pointer")
                .getMethod("cast", long.class).invoke(null, address);
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && (args.length == 0 || m.getParameterTypes()[0] == long.class)) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static void dump(Object pointer) throws Exception {
        System.out.println(pointer);
        Method[] methods = pointer.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            GeneratedFieldAccessor field = m.getAnnotation(GeneratedFieldAccessor.class);
            if (field == null) {
                continue;
            }
            Object value;
            try {
                value = m.invoke(pointer);
            } catch (InvocationTargetException e) {
                value = e.getCause();
            }
            System.out.printf("  %-26s %-32s = %s   (at %s)%n", m.getName(), field.declaredType(), value,
                    call(pointer, m.getName() + "EA"));
        }
    }
}
