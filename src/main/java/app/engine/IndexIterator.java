/*
 * Walks indices 0 to owner.size - 1. Each VarType comes from owner's cache or, when absent there,
 * from owner.decodeVarType; remove is not supported.
 */
package app.engine;

import java.util.Iterator;

public final class IndexIterator implements Iterator
{
	public final VarTypeCache owner;
	public int				   index;

	public IndexIterator(VarTypeCache owner)
	{
		this.owner = owner;
	}

	public final boolean hasNext()
	{
		return this.index < owner.size;
	}

	public final Object next()
	{
		int index = this.index;
		this.index++;
		VarType x = (VarType) owner.cache.get(index);
		return x != null ? x : owner.decodeVarType(index);
	}

	@Override
	public final void remove()
	{
		throw new UnsupportedOperationException();
	}
}
