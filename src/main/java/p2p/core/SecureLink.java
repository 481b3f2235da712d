/*
 * Link variant tagged as secure, holding a Cid, a size and a name.
 */
package p2p.core;

public final record SecureLink(Cid cid, long size, String name) implements Link {

    @Override
    public Cid getCid() {
        return cid;
    }

    @Override
    public String getName() {
        return name;
    }
}
