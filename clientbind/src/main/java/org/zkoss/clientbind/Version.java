package org.zkoss.clientbind;

/**
 * Version information.
 *
 */
public final class Version {
    /**
     * The unique ID of this version.
     */
    //a.b.c.pb.yyyymmdd
    public static final String UID = "10.1.0.FL.20240927";

    private Version() {
    }
}
