package app.engine;

/**
 * One variable type definition, decoded by VarTypeCache: the base type (INTEGER, LONG or STRING)
 * of the values stored under its id. A definition without data keeps a null type.
 */
public final class VarType {

	public ValueType type;
}
