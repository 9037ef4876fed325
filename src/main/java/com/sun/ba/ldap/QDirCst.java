package com.sun.ba.ldap;

/**
 * Operation codes of the directory changes received on the LDAP port (QDirRep)
 * and of the attribute modifications in a modify request (QDirMod, LDAP's own codes).
 */
public interface QDirCst {
    int ADD_ENTRY = 1;
    int DEL_ENTRY = 2;
    int MOD_ENTRY = 3;
    int MOD_DN = 4;

    int MOD_ADD = 0;
    int MOD_DELETE = 1;
    int MOD_REPLACE = 2;
}
