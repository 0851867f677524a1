// Stand-in for the outside font-table library's name entry: the record that keys a name (a) and the
// name's bytes in its platform encoding (b).
package font;

public class s_2 {
    public NameRecord a;
    public byte[] b;
}
