/*
 * Walks one of several sources behind a single Iterator, with the kind field choosing how hasNext,
 * next and remove cast, bound and read the source. The index field is the shared cursor. It starts
 * at zero for lists, arrays and the first constructor, and at the table's n for the two character
 * kinds. Every kind throws NoSuchElementException once it is exhausted, and remove never succeeds.
 */
package app.iter;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import A2.d_2;
import j2.c_2;
import k2.g_2;
import font.e;
import font.i_2;
import font.s_2;
import font.NameRecord;

public class TableIterator implements Iterator {

    // Selects which kind of source is iterated and how its elements are produced.
    public final int kind;

    public final Object source;

    /**
     * Cursor of the next element; next advances it by one per call, and a failed array read puts
     * it back.
     */
    public int index;

    /**
     * Only this constructor takes kind directly, so only it reaches kind 4 and the record-building
     * default branch, which handles any value other than 0 to 4.
     */
    public TableIterator(g_2 table, int kind) {
        this.kind = kind;
        this.source = table;
        this.index = 0;
    }

    public TableIterator(Object[] array) {
        this.kind = 1;
        J2.e.e("array", array);
        this.source = array;
        this.index = 0;
    }

    public TableIterator(e table) {
        this.kind = 2;
        this.source = table;
        this.index = table.n;
    }

    /**
     * The byte argument is ignored except to select kind 3, which iterates exactly like kind 2.
     */
    public TableIterator(e table, byte b) {
        this.kind = 3;
        this.source = table;
        this.index = table.n;
    }

    /**
     * index keeps Java's default of zero here.
     */
    public TableIterator(d_2 list) {
        this.kind = 0;
        this.source = list;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0 -> {
                return this.index < ((d_2) this.source).b();
            }
            case 1 -> {
                return this.index < ((Object[]) this.source).length;
            }
            // Character kinds run from n up to n + o, exclusive; with n = 32 and o = 3 they yield
            // 32, 33 and 34.
            case 2, 3 -> {
                e font = (e) this.source;
                return this.index < font.n + font.o;
            }
            case 4 -> {
                return this.index < ((i_2) this.source).i_3.l(2);
            }
            default -> {
                return this.index < ((i_2) this.source).i_3.l(2);
            }
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0 -> {
                if (!this.hasNext())
                    throw new NoSuchElementException();
                int index = this.index++;
                return ((d_2) this.source).get(index);
            }
            case 1 -> {
                try {
                    return ((Object[]) this.source)[this.index++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Undo the post-increment so that a failed call leaves the cursor where it
                    // was.
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
            }
            case 2 -> {
                if (!this.hasNext())
                    throw new NoSuchElementException("No more characters to iterate.");
                return (Integer) this.index++;
            }
            case 3 -> {
                if (!this.hasNext())
                    throw new NoSuchElementException("No more characters to iterate.");
                return (Integer) this.index++;
            }
            case 4 -> {
                if (!this.hasNext())
                    throw new NoSuchElementException();
                try {
                    return ((i_2) this.source).b((this.index++));
                } catch (IOException e) {
                    // Iterator.next cannot throw a checked IOException, so the failure is rethrown
                    // unchecked with the original kept as its cause.
                    NoSuchElementException error = new NoSuchElementException("Error during the creation of the CMap.");
                    error.initCause(e);
                    throw error;
                }
            }
            default -> {
                if (!this.hasNext())
                    throw new NoSuchElementException();
                // Each field is read at a fixed offset from the record start given by i_2.c, and
                // index - 1 recovers that same record after the increment.
                int recordOffset = i_2.c(this.index++);
                int platform = ((i_2) this.source).i_3.l(recordOffset);
                int enc = ((i_2) this.source).i_3.l(i_2.c(this.index - 1) + 2);
                int langId = ((i_2) this.source).i_3.l(i_2.c(this.index - 1) + 4);
                int key = ((i_2) this.source).i_3.l(i_2.c(this.index - 1) + 6);
                int len = ((i_2) this.source).i_3.l(i_2.c(this.index - 1) + 8);
                byte[] chars = new byte[len];
                // The byte position is the record's stored value at offset 10 plus the value read
                // at position 4.
                int off = ((i_2) this.source).i_3.l(i_2.c(this.index - 1) + 10) + ((i_2) this.source).i_3.l(4);
                // Copy the record's bytes, bounded by the table's data range.
                c_2 data = ((i_2) this.source).i_3;
                int start = data.b + off;
                // Clamp to the bytes left in the range: with len 20 and data.c - off equal to 12,
                // only 12 bytes are requested and the rest of chars stays zero.
                int count = Math.min(len, data.c - off);
                j2.b buffer = data.a;
                int read = -1;
                // Read only if start lies inside the buffer; otherwise read stays -1 and the
                // exception below is thrown.
                if (start >= 0 && start < buffer.b)
                    read = buffer.b(chars, start, Math.min(count, buffer.b - start));
                if (read < 0)
                    throw new IndexOutOfBoundsException("Index attempted to be read from is out of bounds: " + Integer.toHexString(off));
                s_2 The_name_record = new s_2();

                NameRecord The_NameRecord = new NameRecord();

                The_NameRecord.platformId = platform;
                The_NameRecord.encodingId = enc;
                The_NameRecord.languageId = langId;
                The_NameRecord.nameId = key;
                The_name_record.a = The_NameRecord;
                The_name_record.b = chars;

                return The_name_record;
            }
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            // Every kind rejects removal; only the message differs.
            case 0, 1 -> throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 2, 3 -> throw new UnsupportedOperationException("Unable to remove a character from cmap.");
            default -> throw new UnsupportedOperationException("Cannot remove a CMap table from an existing font.");
        }
    }
}
