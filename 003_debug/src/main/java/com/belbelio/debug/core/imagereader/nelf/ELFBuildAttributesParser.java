package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.AbstractArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureFeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse the Build Attributes sections out of the image.
 * <p>
 * Searches through the image's children and parses them for ArchitectureFeatures listed by
 * name in a section called 'BuildAttributes$$*'
 * </p>
 */
public class ELFBuildAttributesParser {

  /**
   * Parses ARM architecture data from an image, using build attribute sections which must have already been parsed as children of the image.
   * @param image the symbol for the image
   * @return the parsed architecture
   * @throws DebugException if error parsing the image
   */
  public static IArchitecture parseBuildAttributes(ISymbol image) throws DebugException {
    if (image.getKind() != SymbolKinds.IMAGE) {
      // Other symbol kinds are rejected with an unchecked exception, not a DebugException.
      throw new IllegalArgumentException("not an image symbol"); //$NON-NLS-1$
    }

    List<ArchitectureFeatures> list = new ArrayList<ArchitectureFeatures>();

    // Matches on the name prefix and offers every child for descent, so sections nested below the
    // image are found too.
    ISymbolFilter buildAttributesFilter = new ISymbolFilter() {
      @Override
      public boolean returnSymbol(ISymbol symbol) throws DebugException {
        return symbol.getName().startsWith("BuildAttributes$$"); //$NON-NLS-1$
      }

      @Override
      public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
        return symbol.findChildSymbols(null);
      }
    };

    List<ISymbol> symbols = image.findChildSymbols(buildAttributesFilter);
    for (ISymbol s : symbols) {
      // the built attributes are comprised from the section name
      // separated by '$' signs, all must be used
      String name = s.getName();
      // Splits on runs of '$', so "BuildAttributes$$A$$B" gives "BuildAttributes", "A" and "B".
      // Every segment other than the prefix is looked up as a feature.
      for (String seg : name.split("\\$+")) { //$NON-NLS-1$
        if (!seg.equals("BuildAttributes")) { //$NON-NLS-1$
          ArchitectureFeatures f = ArchitectureFeatures.fromName(seg);
          // ignore this feature if not recognised
          if (f != null) {
            // Unrecognised names are skipped, and duplicates from several sections are kept.
            list.add(f);
          }

        }
      }
    }

    // With no matching sections, the architecture has no features rather than failing.
    return new ImageArchitecture(list);
  }

  private static class ImageArchitecture extends AbstractArchitecture {
    ImageArchitecture(List<ArchitectureFeatures> list) {
      super(null, list.toArray(new ArchitectureFeatures[list.size()]));
    }
  }
}
