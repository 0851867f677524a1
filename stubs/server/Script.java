// Part of the stand-in game server (not game code): a compiled client script in the form the
// client's script loader reads (PersistentStore.parse): a name, the records (a short op, then an
// int operand, or a byte for ops of 100 up and 21, 38 and 39, or a string for op 3), the op count,
// the local and argument counts, no switch tables and the footer's length. The stand-in's chat box
// (InterfaceData) and the tests write their scripts with it.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Script {
	private final ByteArrayOutputStream records = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(records);
	private final int[] counts;
	private int ops;

	public Script(int intLocals, int stringLocals, int intArgs, int stringArgs) throws IOException {
		counts = new int[] {intLocals, stringLocals, intArgs, stringArgs};
		out.writeByte(0); // no name
	}

	public Script op(int op, int operand) throws IOException {
		out.writeShort(op);
		if (op >= 100 || op == 21 || op == 38 || op == 39) {
			out.writeByte(operand);
		} else {
			out.writeInt(operand);
		}
		ops++;
		return this;
	}

	public Script string(String value) throws IOException {
		out.writeShort(3);
		out.write(value.getBytes("ISO-8859-1"));
		out.writeByte(0);
		ops++;
		return this;
	}

	public byte[] bytes() throws IOException {
		out.writeInt(ops);
		for (int count : counts) {
			out.writeShort(count);
		}
		out.writeByte(0); // no switch tables
		out.writeShort(1); // the footer: that one byte
		return records.toByteArray();
	}
}
