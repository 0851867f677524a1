// Stand-in for the outside language runtime's base class of compiled lambdas, which records how
// many arguments the lambda takes.
package lambdas;

public abstract class Lambda {
    public final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }
}
