package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's token, which its client fills from the source line.
 */
public class AsmToken {
  private AsmTokenType type;
  private String word;
  private int integer;
  private long integer64;

  public void setType(AsmTokenType type) { this.type = type; }
  public void setWord(String word) { this.word = word; }
  public void setInteger(int integer) { this.integer = integer; }
  public void setInteger64(long integer64) { this.integer64 = integer64; }
}
