package app.engine;

/**
 * The kind of value a client variable type's opcode-0 byte names (VarTypeCache.decodeVarType),
 * indexed 0 to 3 in this order.
 */
public enum ParamKind implements Indexed {
    INT(0), LONG(1), STRING(2), OBJECT(3);

    public final int id;

    ParamKind(int id) {
        this.id = id;
    }

    @Override
    public final int getIndex() {
        return this.id;
    }
}
