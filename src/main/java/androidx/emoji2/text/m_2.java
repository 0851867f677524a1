package androidx.emoji2.text;

/**
 * The game's own key table for an editable text element (kind 12), made by script op 100 and
 * read by TextInputHandler: l_3 holds one entry per key code and m one entry per char. An entry
 * of 2 or 3 lets the key act on the editor, and 1 or 3 marks it as consumed.
 */
public final class m_2 {

    /** Key codes 0 to 111 have an entry in l_3. */
    public static final int CODE_COUNT = 112;

    /** Chars 0 to 191 have an entry in m. */
    public static final int CHAR_COUNT = 192;

    /** The holder's kind: 14 for a key table. */
    public final int kind;

    /** The second constructor flag; false for a key table. */
    public final boolean flag;

    /** The entries by key code (an int[] of CODE_COUNT). */
    public Object l_3;

    /** The entries by char (an int[] of CHAR_COUNT). */
    public Object m;

    public m_2(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    /** Whether the key code has an entry in l_3. */
    public static boolean J(int code) {
        return code >= 0 && code < CODE_COUNT;
    }

    /** Whether the char has an entry in m. */
    public static boolean I(char c) {
        return c < CHAR_COUNT;
    }

    /** Sets the entry of a key code; codes outside the table are ignored. */
    public final void G(int code, int value) {
        if (J(code)) {
            ((int[]) this.l_3)[code] = value;
        }
    }

    /** Sets the entry of a char; chars outside the table are ignored. */
    public final void H(char c, int value) {
        if (I(c)) {
            ((int[]) this.m)[c] = value;
        }
    }
}
