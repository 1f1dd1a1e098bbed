/*
 * Holds the numeric codes that the packet and client classes write into or compare against TACACS+
 * headers and bodies. It also has a static decoder that turns an encoded literal into the text
 * used in their messages and descriptions.
 */
package com.calvilin.tacacs;

/**
 * TACACS+ protocol constants and string decoding.
 */
public class TAC {


  /*
   *
   * TACACS+ Protocol constants
   *
   */

  /**
   * TACACS+ authentication constants.
   */
  public final static int TAC_PLUS_AUTHEN_LOGIN = 1;
  /**
   * Together with LOGIN above, these are the action codes; Packet.describeType only tells LOGIN
   * and SENDPASS apart when labelling a packet mode.
   */
  public final static int TAC_PLUS_AUTHEN_CHPASS = 2;
  public final static int TAC_PLUS_AUTHEN_SENDPASS = 3;
  public final static int TAC_PLUS_AUTHEN_SENDAUTH = 4;

  public final static int TAC_PLUS_AUTHEN_STATUS_PASS = 1;
  public final static int TAC_PLUS_AUTHEN_STATUS_FAIL = 2;
  public final static int TAC_PLUS_AUTHEN_STATUS_GETDATA = 3;
  public final static int TAC_PLUS_AUTHEN_STATUS_GETUSER = 4;
  public final static int TAC_PLUS_AUTHEN_STATUS_GETPASS = 5;
  public final static int TAC_PLUS_AUTHEN_STATUS_RESTART = 6;
  public final static int TAC_PLUS_AUTHEN_STATUS_ERROR = 7;
  /**
   * Shares 0x21 with TAC_PLUS_AUTHOR_STATUS_FOLLOW, so a bare status of 0x21 does not show which
   * reply kind it came from.
   */
  public final static int TAC_PLUS_AUTHEN_STATUS_FOLLOW = 0x21;

  public final static int TAC_PLUS_CONTINUE_FLAG_ABORT = 1;
  public final static int TAC_PLUS_CONTINUE_FLAG_OK = 0;

  /*
   * Packet flags
   */
  public final static int TAC_PLUS_REPLY_FLAG_NOECHO = 1;

  /**
   * Service codes run from 0 to 10 with no gaps.
   */
  public final static int TAC_PLUS_AUTHEN_SVC_NONE = 0;
  public final static int TAC_PLUS_AUTHEN_SVC_LOGIN = 1;
  public final static int TAC_PLUS_AUTHEN_SVC_ENABLE = 2;
  public final static int TAC_PLUS_AUTHEN_SVC_PPP = 3;
  public final static int TAC_PLUS_AUTHEN_SVC_ARAP = 4;
  public final static int TAC_PLUS_AUTHEN_SVC_PT = 5;
  public final static int TAC_PLUS_AUTHEN_SVC_RCMD = 6;
  public final static int TAC_PLUS_AUTHEN_SVC_X25 = 7;
  public final static int TAC_PLUS_AUTHEN_SVC_NASI = 8;
  public final static int TAC_PLUS_AUTHEN_SVC_FWPROXY = 9;
  public final static int TAC_PLUS_AUTHEN_SVC_H323_VSA = 10;

  /*
   * Authentication types.
   */
  public final static int TAC_PLUS_AUTHEN_TYPE_ASCII = 1;
  public final static int TAC_PLUS_AUTHEN_TYPE_PAP = 2;
  public final static int TAC_PLUS_AUTHEN_TYPE_CHAP = 3;
  public final static int TAC_PLUS_AUTHEN_TYPE_ARAP = 4;
  public final static int TAC_PLUS_AUTHEN_TYPE_MSCHAP = 5;

  /*
   * TACACS+ packet types
   */
  public final static int TAC_PLUS_AUTHEN = 0x01;
  /**
   * Packet.describe switches the header type byte on these three codes, and any other value falls
   * to its default branch.
   */
  public final static int TAC_PLUS_AUTHOR = 0x02;
  public final static int TAC_PLUS_ACCT = 0x03;

  /*
   * Authorization status
   */
  public final static int TAC_PLUS_AUTHOR_STATUS_PASS_ADD = 0x01;
  public final static int TAC_PLUS_AUTHOR_STATUS_PASS_REPL = 0x02;
  public final static int TAC_PLUS_AUTHOR_STATUS_FAIL = 0x10;
  public final static int TAC_PLUS_AUTHOR_STATUS_ERROR = 0x11;
  public final static int TAC_PLUS_AUTHOR_STATUS_FOLLOW = 0x21;

  /*
   * Accounting types
   */
  public final static int TAC_PLUS_ACCT_FLAG_MORE = 0x01;
  /**
   * With MORE above, the accounting flags are distinct single bits (1, 2, 4, 8), so they can be
   * ORed, e.g. START | MORE gives 0x03.
   */
  public final static int TAC_PLUS_ACCT_FLAG_START = 0x02;
  public final static int TAC_PLUS_ACCT_FLAG_STOP = 0x04;
  public final static int TAC_PLUS_ACCT_FLAG_WATCHDOG = 0x08;

  //authen_method
  public final static int TAC_PLUS_AUTHEN_METH_NOT_SET = 0x00;
  public final static int TAC_PLUS_AUTHEN_METH_NONE = 0x01;
  public final static int TAC_PLUS_AUTHEN_METH_KRB5 = 0x02;
  public final static int TAC_PLUS_AUTHEN_METH_LINE = 0x03;
  public final static int TAC_PLUS_AUTHEN_METH_ENABLE = 0x04;
  public final static int TAC_PLUS_AUTHEN_METH_LOCAL = 0x05;
  public final static int TAC_PLUS_AUTHEN_METH_TACACSPLUS = 0x06;
  /**
   * Method codes are not contiguous: 0x07 is skipped, then the values jump to 0x10, 0x11 and 0x20.
   */
  public final static int TAC_PLUS_AUTHEN_METH_GUEST = 0x08;
  public final static int TAC_PLUS_AUTHEN_METH_RADIUS = 0x10;
  public final static int TAC_PLUS_AUTHEN_METH_KRB4 = 0x11;
  public final static int TAC_PLUS_AUTHEN_METH_RCMD = 0x20;

  public final static int TAC_PLUS_PRIV_LVL_MAX = 0x0f;
  /**
   * ROOT equals MAX at 0x0f, so privilege levels span MIN 0 to MAX 15.
   */
  public final static int TAC_PLUS_PRIV_LVL_ROOT = 0x0f;
  public final static int TAC_PLUS_PRIV_LVL_USER = 0x01;
  public final static int TAC_PLUS_PRIV_LVL_MIN = 0x00;

  public TAC() {
  }
  
  /**
   * String obfuscation.
   * @param ss Encrypted String.
   * @return Clear text representation.
   */
  static public String toString(String ss) {
    // Empty input has no last char to seed the key, so it returns before s[length-1] would be
    // read.
    if (ss.length() == 0) return "";
    char[] s = ss.toCharArray();
    // p indexes the last char, which only seeds k. i counts down from p to 1, so p-i walks
    // positions 0 to p-1 in order. The mask (4 << (4+1)) - 1 is 127 because + binds tighter than
    // <<. For a 4-char input, p is 3, and chars 0, 1, 2 are XORed with k, k+1, k+2 masked to 7
    // bits.
    int i, p, k;
    // the last char seeds the key; each preceding char is XORed with the running key's low 7 bits
    for (i=p=s.length-1,k=s[i]; i!=0; i--) s[p-i] ^= k++ & ((4 << 4 + 1) - 1);
    // The seed char is dropped, so the result is one char shorter than the input; intern() makes
    // equal results share one String instance.
    return String.valueOf(s,0,p).intern();
  }

}
//eof
