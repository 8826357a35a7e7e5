// Stand-in (stubs/) for the debugger host: a memory image and its structure classes; the class comment gives the format.
package com.ibm.j9ddr.host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.ibm.j9ddr.CorruptDataException;

/**
 * Stand-in for the debugger host that reads a VM's core file: it opens a small text memory image,
 * defines the com.ibm.j9ddr.vm29.structure classes from the image's layout (RUNTIME true, real
 * offsets and sizes, shadowing the compile-time stubs) and loads the other com.ibm.j9ddr.vm29
 * classes (pointer classes, types) itself, so that they see those structure classes and read this
 * image's memory. The image file, one item a line ('#' starts a comment, numbers decimal or 0x hex):
 * <pre>
 * pointer 8 little          pointer (UDATA) size in bytes and byte order (little or big)
 * struct NAME SIZEOF        structure class com.ibm.j9ddr.vm29.structure.NAME
 * field NAME OFFSET         int __NAMEOffset_ of the last struct (NAME as in C, e.g. _count)
 * const NAME VALUE          long NAME of the last struct
 * bytes ADDRESS HEX...      memory bytes in image order from ADDRESS on
 * </pre>
 */
public final class MemoryImage extends ClassLoader {
	private static final String STRUCTURE = "com.ibm.j9ddr.vm29.structure.";

	private final int pointerSize;
	private final ByteOrder order;
	private final Map<String, Map<String, Long>> structures;
	private final TreeMap<Long, byte[]> memory;

	private MemoryImage(int pointerSize, ByteOrder order, Map<String, Map<String, Long>> structures,
			TreeMap<Long, byte[]> memory) {
		super(MemoryImage.class.getClassLoader());
		this.pointerSize = pointerSize;
		this.order = order;
		this.structures = structures;
		this.memory = memory;
	}

	public static MemoryImage open(Path file) throws IOException {
		int pointerSize = 8;
		ByteOrder order = ByteOrder.LITTLE_ENDIAN;
		Map<String, Map<String, Long>> structures = new HashMap<>();
		TreeMap<Long, byte[]> memory = new TreeMap<>();
		Map<String, Long> struct = null;
		int lineNo = 0;
		for (String line : Files.readAllLines(file)) {
			lineNo++;
			String[] w = line.replaceFirst("#.*", "").trim().split("\\s+");
			try {
				switch (w[0]) {
				case "":
					break;
				case "pointer":
					pointerSize = Integer.parseInt(w[1]);
					order = w[2].equals("big") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
					break;
				case "struct":
					struct = new LinkedHashMap<>();
					struct.put("SIZEOF", number(w[2]));
					structures.put(STRUCTURE + w[1], struct);
					break;
				case "field":
					struct.put("_" + w[1] + "Offset_", number(w[2]));
					break;
				case "const":
					struct.put(w[1], number(w[2]));
					break;
				case "bytes":
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					for (int i = 2; i < w.length; i++) {
						bytes.writeBytes(HexFormat.of().parseHex(w[i]));
					}
					long start = number(w[1]);
					byte[] data = bytes.toByteArray();
					Map.Entry<Long, byte[]> before = memory.floorEntry(start);
					if (before != null && before.getKey() + before.getValue().length == start) {
						start = before.getKey();
						data = ByteBuffer.allocate(before.getValue().length + data.length)
								.put(before.getValue()).put(data).array();
					}
					memory.put(start, data);
					break;
				default:
					throw new IllegalArgumentException("unknown item " + w[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
			}
		}
		return new MemoryImage(pointerSize, order, structures, memory);
	}

	private static long number(String s) {
		return s.startsWith("0x") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s);
	}

	/** The image whose loader defined the given pointer or type class. */
	public static MemoryImage of(Class<?> loaded) {
		if (loaded.getClassLoader() instanceof MemoryImage) {
			return (MemoryImage) loaded.getClassLoader();
		}
		throw new IllegalStateException(loaded.getName() + " must be loaded through a MemoryImage");
	}

	public int pointerSize() {
		return pointerSize;
	}

	/** The bytes at [address, address + length), in the image's byte order. */
	public ByteBuffer read(long address, int length) throws CorruptDataException {
		Map.Entry<Long, byte[]> segment = memory.floorEntry(address);
		if (segment == null || address - segment.getKey() + length > segment.getValue().length) {
			throw new CorruptDataException("Memory fault at 0x" + Long.toHexString(address));
		}
		return ByteBuffer.wrap(segment.getValue(), (int) (address - segment.getKey()), length).order(order);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				byte[] b = structures.containsKey(name) ? structureClass(name, structures.get(name))
						: name.startsWith("com.ibm.j9ddr.vm29.") ? parentBytes(name) : null;
				c = b == null ? super.loadClass(name, false) : defineClass(name, b, 0, b.length);
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	private byte[] parentBytes(String name) {
		try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A class file holding only public static final fields with constant values: RUNTIME (true),
	 * the int offsets (names ending in "Offset_") and the long SIZEOF and constants.
	 */
	private static byte[] structureClass(String name, Map<String, Long> fields) {
		ByteArrayOutputStream poolBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
		DataOutputStream pool = new DataOutputStream(poolBytes);
		DataOutputStream out = new DataOutputStream(fieldBytes);
		try {
			pool.writeByte(1); pool.writeUTF(name.replace('.', '/'));      // 1
			pool.writeByte(7); pool.writeShort(1);                          // 2 this class
			pool.writeByte(1); pool.writeUTF("java/lang/Object");           // 3
			pool.writeByte(7); pool.writeShort(3);                          // 4 super class
			pool.writeByte(1); pool.writeUTF("ConstantValue");              // 5
			pool.writeByte(1); pool.writeUTF("Z");                          // 6
			pool.writeByte(1); pool.writeUTF("I");                          // 7
			pool.writeByte(1); pool.writeUTF("J");                          // 8
			pool.writeByte(1); pool.writeUTF("RUNTIME");                    // 9
			pool.writeByte(3); pool.writeInt(1);                            // 10 true
			int n = 11;
			out.writeShort(fields.size() + 1);
			out.writeShort(0x19); out.writeShort(9); out.writeShort(6);
			out.writeShort(1); out.writeShort(5); out.writeInt(2); out.writeShort(10);
			for (Map.Entry<String, Long> f : fields.entrySet()) {
				boolean offset = f.getKey().endsWith("Offset_");
				pool.writeByte(1); pool.writeUTF(f.getKey());
				if (offset) {
					pool.writeByte(3); pool.writeInt(f.getValue().intValue());
				} else {
					pool.writeByte(5); pool.writeLong(f.getValue());
				}
				out.writeShort(0x19); out.writeShort(n); out.writeShort(offset ? 7 : 8);
				out.writeShort(1); out.writeShort(5); out.writeInt(2); out.writeShort(n + 1);
				n += offset ? 2 : 3;                                        // a long takes two slots
			}
			out.writeShort(0);                                              // methods
			out.writeShort(0);                                              // attributes

			ByteArrayOutputStream classBytes = new ByteArrayOutputStream();
			DataOutputStream c = new DataOutputStream(classBytes);
			c.writeInt(0xCAFEBABE);
			c.writeShort(0); c.writeShort(52);
			c.writeShort(n);
			poolBytes.writeTo(c);
			c.writeShort(0x31); c.writeShort(2); c.writeShort(4);           // public final super
			c.writeShort(0);                                                // interfaces
			fieldBytes.writeTo(c);
			return classBytes.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
