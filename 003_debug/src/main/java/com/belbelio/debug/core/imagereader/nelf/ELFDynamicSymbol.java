package com.belbelio.debug.core.imagereader.nelf;

/**
 * A dynamic symbol (tag/offset pair) for an ELF image
 */
public abstract class ELFDynamicSymbol {
  private final int tag;
  private final long offset;

  /**
   * The constructor takes offset then tag, while toString prints tag first, e.g. "Dynamic
   * Symbol(5,64)" for tag 5 and offset 64.
   */
  public ELFDynamicSymbol(long offset, int tag) {
    this.offset = offset;
    this.tag = tag;
  }
  
  /**
   * @return the tag
   */
  public int getTag() {
    return tag;
  }
  
  /**
   * @return the offset
   */
  public long getOffset() {
    return offset;
  }
  
  @Override
  public String toString() {
    return new StringBuilder ("Dynamic Symbol(").append(tag).append(","). //$NON-NLS-1$//$NON-NLS-2$
                                append(offset).append(")").toString(); //$NON-NLS-1$
  }
}
