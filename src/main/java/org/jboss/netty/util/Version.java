package org.jboss.netty.util;

/**
 * Displays the version information of Netty.
 *
 */
public final class Version {

    public static final String ID;

    static {
        final String versionValue = "3.10.1.Final-56af5d5";
        ID = versionValue;
    }

    public static void main(String[] args) {
        System.out.println(ID);
    }

    private Version() {
        // Unused
    }
}
