/*
 * Sealed link type with exactly three record variants. The is* defaults test the concrete variant
 * with instanceof, so exactly one of them is true for any link.
 */
package p2p.core;

public sealed interface Link permits IdentityLink, PlainLink, SecureLink {

    default boolean isIdentity() {
        return this instanceof IdentityLink;
    }

    default boolean isSecure() {
        return this instanceof SecureLink;
    }

    default boolean isPlain() {
        return this instanceof PlainLink;
    }

    long size();

    Cid getCid();

    String getName();

}
