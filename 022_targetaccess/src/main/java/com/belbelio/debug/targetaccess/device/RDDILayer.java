package com.belbelio.debug.targetaccess.device;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * This is the singleton class that is responsible for implementing the ILayer
 * interface of this layer.
 */
public final class RDDILayer extends AbstractLayer
{
   /**
    * The singleton instance of our implementation of this layer.
    */
   private static ILayer instance = new RDDILayer();

   /**
    * Private so that only this class can instantiate it.
    */
   private RDDILayer()
   {
      // The layer is registered under "TAD" with this class's package.
      super("TAD", RDDILayer.class.getPackage()); //$NON-NLS-1$
   }

   /** 
    * Returns the singleton instance of our implementation of this interface. 
    */
   public static ILayer getInstance()
   {
      // The instance is created when the class loads, so every call returns the same object.
      return instance;
   }
}
