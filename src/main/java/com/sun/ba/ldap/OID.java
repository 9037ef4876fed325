/*
 * Holds an object identifier as up to 64 integer subids in a fixed array, plus a typed value (int,
 * string, nested OID or bytes) and a link for chaining. addSubid appends and raises num_subid,
 * while a separate cursor, cur_subid, serves getNextSubid and setNextSubid for sequential reads or
 * overwrites, as Ber.encodeOID uses it. initFromString parses dotted strings and equals(String)
 * compares against them, both treating a string without a leading dot as relative to 1.3.6.1.2.
 */
package com.sun.ba.ldap;

public class OID {
    /**
     * Fixed capacity: appending past MAX_SUBIDS throws ArrayIndexOutOfBoundsException.
     */
    private int oid[] = new int[MAX_SUBIDS]; 
    
    public int num_subid;
    private int cur_subid;

    /**
     * Selects what toString prints: 0 unevaluated, -1 no such OID, Ber.ASN_OCTET_STR strval,
     * Ber.ASN_OBJECT_ID oidval, anything else intval.
     */
    public int type;
    public int intval;
    public String strval;
    public OID oidval;
    public byte[] byteval;
    // next OID used for building chains of OIDs
    public OID next;

    public static final int MAX_SUBIDS = 64;
				     
    OID() {}

    OID(String s) {
        initFromString(s);
    }

    /**
     * Resets cursor, count, link, string value, type and intval; oidval and byteval keep their
     * values.
     */
    public void init() {
        cur_subid=0;
        num_subid=0;
        next=null;
        strval=null;
        type=0;
        intval=0;
    } 

    /**
     * Appends each non-empty number between dots; a string not starting with a dot gets the
     * 1.3.6.1.2 prefix, so "4.1" gives 1.3.6.1.2.4.1 and ".1..3" gives 1.3. An empty string throws
     * from charAt.
     */
    public void initFromString(String s) {
        int newPos=0, oldPos=0 ;

        cur_subid=0;
        num_subid=0;

        // Default to 1.3.6.1.2 if it's a relative OID
        if (s.charAt(0)!='.') {
          addSubid(1);
          addSubid(3);
          addSubid(6);
          addSubid(1);
          addSubid(2);
        }

        while ( newPos != -1 ) {
            newPos = s.indexOf('.', newPos);
            if (newPos != -1) {
              if ( newPos-oldPos> 0 )
                // "null" strings are ignored, e.g. ".1" is OK
                addSubid(Integer.parseInt(s.substring(oldPos, newPos)));
              newPos++;
              oldPos = newPos;
            } else {
              if ( s.length()-oldPos> 0 )
                addSubid(Integer.parseInt(s.substring(oldPos, s.length())));
              break;
            }
        }
    }

    /**
     * Compares subids in order and requires the same count; this overloads rather than overrides
     * Object.equals.
     */
    public boolean equals(String s) {
        int newPos=0, oldPos=0, substringVal ;
        int read_subid=0;

        // a relative OID has the same 1.3.6.1.2 prefix as in initFromString
        if (s.charAt(0)!='.') return equals(".1.3.6.1.2." + s);

        while ( newPos != -1 ) {
          newPos = s.indexOf('.', newPos);
          if (newPos != -1) {
            if ( newPos-oldPos> 0 ) {
              // ignore empty substrings
              substringVal = (Integer.parseInt(s.substring(oldPos,newPos)));
              if (oid[read_subid] != substringVal)
                return false;
              read_subid++;
            }  
            newPos++;
            oldPos = newPos;
          } else {
            if ((s.length()-oldPos)>0) {
              substringVal = (Integer.parseInt(s.substring(oldPos,
                                          s.length())));
              if (oid[read_subid] != substringVal)
                return false;
              read_subid++;
            }
            break;
          }
        }
        if (read_subid == num_subid)
          return true;  
        return false;
    }
    
    public void addSubid(int subid) {
        oid[num_subid] = subid;
        num_subid++;
    }

    /**
     * Overwrites the subid at the cursor without changing num_subid.
     */
    public void setNextSubid(int id) {
        oid[cur_subid] = id;
        cur_subid++;
    }

    public int getNextSubid() {
        int subid = oid[this.cur_subid];
        cur_subid++;
        return subid;
    }

    /**
     * Positions the cursor for the next getNextSubid or setNextSubid.
     */
    public void setCurrentSubid(int id) {
        this.cur_subid = id ;
    }

    public int getSubid(int offset) {
        return oid[offset];
    }
    
    // Shows the subids followed by the value, according to its type
    public String toString() {
        StringBuffer result = new StringBuffer();
        int i;
        
        result.append("OID -> .");
        for (i=0; i< num_subid; i++) {
            result.append(oid[i]);
            result.append('.');
        }
        if (type == 0) {
            result.append(" : <UNEVALUATED>");
        } else if (type == -1) {
            result.append(" : <NO SUCH OID>");
        } else if (type == Ber.ASN_OCTET_STR) {
            result.append(" : "); 
            result.append(strval);
        } else if (type == Ber.ASN_OBJECT_ID) {
            result.append(" : "); 
            result.append(oidval);
        } else {
            result.append(" : "); 
            result.append(intval);
        }
        return result.toString();
    }
}
