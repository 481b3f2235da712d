/*
 * A single-method contract for releasing a resource; close declares no checked exception.
 */
package p2p.core;

public interface Disposable {
    void close();
}
