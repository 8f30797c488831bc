package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDIException;

import java.util.Iterator;

/**
 * Protect accesses to an underlying {@link Device.IRegisterAccessWrapper}
 * against failing if the power (SYS_ control) domain being accessed is switched
 * off, and, if the power domain has shut down, try to run a "recovery action"
 * to bring it back up again before the next register access.
 *
 * Since this is to protect against a core shutting the power domain down, the
 * recovery action might be to power up the power domain.
 */
public class SysControlRegisterWrapper implements Device.IRegisterAccessWrapper {
   private static Log s_log = LogFactory.getLog(SysControlRegisterWrapper.class);

   public interface PerDeviceFunc<T> {
      void call(T device) throws DTSLException;
   }

   public interface PerDeviceIteratedFunc<T> {
      void call(T device, Iterator<T> iterator) throws DTSLException;
   }

   public interface PowerDownRecovery {
      /**
       * Handle a power down situation.
       *
       * This can be used to power up a chip, or take other action, such as
       * raising an error, or doing nothing.
       */
      void tryToRecoverFromPowerDown() throws DTSLException;
   }

   public interface Func {
      void call() throws DTSLException;
   }

   /**
    * Callers here all use Void and return null; the type parameter only lets the wrapper pass a
    * result through.
    */
   private interface RegisterFunc<ReturnType> {
      ReturnType call() throws DTSLException;
   }

   final Device.IRegisterAccessWrapper delegate;

   /**
    * Recovery action to take on power down.
    */
   private final PowerDownRecovery recoverer;

   // protect against tight-loop recursion since the power recovery action
   // may, itself, access the registers.
   private boolean m_recovering;

   // have we lost power, and not yet recovered from it?
   private boolean m_lost_power;

   public SysControlRegisterWrapper(Device.IRegisterAccessWrapper delegate,
                             PowerDownRecovery recoverer) {
      this.delegate = delegate;
      this.recoverer = recoverer;
   }

   /**
    * Iterate over a cluster of devices of the same type, "safely powering down
    * the cluster", as each power domain is executed.
    *
    * A exception is thrown if some error occurs that isn't a power-down error.
    *
    * @param cluster A collection of similar devices
    * @param f Perform this action for each device.
    * @param <T> the type of the device
    */
   public static<T>
   void forEachDeviceOfCluster(Iterable<T> cluster,
                               PerDeviceFunc<T> f)
             throws DTSLException {
      // As appropriate, call the other form of this
      forEachDeviceOfCluster(cluster, f, false);
   }

   /**
    * Iterate over a cluster of devices of the same type, providing an iterator
    * to let the called function "safely power down the cluster", as each power
    * domain is executed.
    *
    * A exception is thrown if some error occurs that isn't a power-down error.
    *
    * @param cluster A collection of similar devices
    * @param f Perform this action on each device
    * @param <T> the type of the device
    */
   public static<T>
   void forEachDeviceOfCluster(Iterable<T> cluster,
                               PerDeviceIteratedFunc<T> f)
                                         throws DTSLException {
      // As appropriate, call the other form of this
      forEachDeviceOfCluster(cluster, f, false);
   }

   /**
    * Iterate over a cluster of devices of the same type, "safely powering down
    * the cluster", as each power domain is executed.
    *
    * A exception is thrown if some error occurs that isn't a power-down error.
    *
    * @param cluster A collection of similar devices
    * @param f Perform this action for each device.
    * @param warn_instead_of_ignore True to log power-off failures instead of ignoring them
    * @param <T> the type of the device
    */
   public static<T>
   void forEachDeviceOfCluster(Iterable<T> cluster,
                               PerDeviceFunc<T> f,
                               boolean warn_instead_of_ignore)
                                         throws DTSLException {
      // Each device is handled separately. A swallowed power error on one device does not stop the
      // loop, but any rethrown error ends it, leaving later devices unvisited.
      for (T thing : cluster) {
         withPowerErrorIgnored(f, thing, warn_instead_of_ignore);
      }
   }


   /**
    * Iterate over a cluster of devices of the same type, providing an iterator
    * to let the called function "safely power down the cluster", as each power
    * domain is executed.
    *
    * If some error occurs that isn't a power-down error an exception is thrown,
    * and the iteration is halted.
    *
    * @param cluster A collection of similar devices
    * @param f Perform this action on each device
    * @param warn_instead_of_ignore True to log power-off failures instead of ignoring them
    * @param <T> the type of the device
    */
   public static<T>
   void forEachDeviceOfCluster(Iterable<T> cluster,
                               PerDeviceIteratedFunc<T> f,
                               boolean warn_instead_of_ignore)
                                         throws DTSLException {
      // An explicit iterator is used so the same iterator can be handed to f; whatever f does with
      // it affects which devices this loop visits next.
      for (Iterator<T> it = cluster.iterator(); it.hasNext(); ) {
         final T thing = it.next();
         withPowerErrorIgnored(f, thing, it, warn_instead_of_ignore);
      }
   }

   public static<T>
   void withPowerErrorIgnored(PerDeviceFunc<T> f,
                              T x) throws DTSLException {
      withPowerErrorIgnored(f, x, false);
   }

   public static<T>
   void withPowerErrorIgnored(PerDeviceIteratedFunc<T> f,
                              T x,
                              Iterator<T> it) throws DTSLException {
      withPowerErrorIgnored(f, x, it, false);
   }

   /**
    * Call f(x) with the appropriate exceptions ignored.
    *
    * @throws DTSLException if something else went wrong
    */
   public static<T>
   void withPowerErrorIgnored(PerDeviceFunc<T> f,
                              T x,
                              boolean warn_instead_of_ignore)
                                        throws DTSLException {
      // Adapts the per-device function to Func, so all overloads share a single exception policy.
      withPowerErrorIgnored(() -> f.call(x), warn_instead_of_ignore);
   }

   /**
    * Call f(x, it) with the appropriate exceptions ignored.
    *
    * @throws DTSLException if something else went wrong
    */
   public static<T>
   void withPowerErrorIgnored(PerDeviceIteratedFunc<T> f,
                              T x,
                              Iterator<T> it,
                              boolean warn_instead_of_ignore)
                                        throws DTSLException {
      withPowerErrorIgnored(() -> f.call(x, it), warn_instead_of_ignore);
   }

   /**
    * Ignore power-down exceptions, but re-raise any others.
    *
    * @param f execute this, hitting the register wrapper functions.
    *
    * @throws DTSLException if something else went wrong
    */
   public static<T>
   void withPowerErrorIgnored(Func f) throws DTSLException {
      withPowerErrorIgnored(f, false);
   }

   /**
    * Ignore or warn about power-down exceptions, but re-raise any others.
    *
    * @param f                      execute this, hitting the register wrapper functions.
    * @param warn_instead_of_ignore log exceptions instead of ignoring them. Does not affect other exceptions.
    *
    * @throws DTSLException if something else went wrong
    */
   public static<T>
   void withPowerErrorIgnored(Func f, boolean warn_instead_of_ignore)
                                   throws DTSLException {
      try {
         f.call();
      } catch (DTSLException e) {
         // In warn mode, power-down exceptions are logged and swallowed; any other exception is
         // rethrown, as is a NativeException carrying one of the two codes checked below.
         if (warn_instead_of_ignore) {
            if (e instanceof NativeException) {
               int rddi_error = ((NativeException)e).getRDDIErrorCode();
               if (rddi_error == 65 || rddi_error == 58) {
                  throw e;
               }
            }
            if (!isPowerDownException(e)) {
               throw e;
            }
            s_log.warn(e.getFormattedMessage());
         } else {
            // In ignore mode, only power-down exceptions are swallowed.
            if (!isPowerDownException(e)) {
               throw e;
            }
         }
      }
   }

   @Override
   public void regReadList(final int[] pRegisterList, final int[] pDataOut) throws DTSLException {
      withPowerLossProtection(new RegisterFunc<Void>() {
         @Override
         public Void call() throws DTSLException {
            delegate.regReadList(pRegisterList, pDataOut);
            return null;
         }
      });
   }

   @Override
   public void regWriteList(final int[] pRegisterList, final int[] pDataIn) throws DTSLException {
      withPowerLossProtection(new RegisterFunc<Void>() {
         @Override
         public Void call() throws DTSLException {
            delegate.regWriteList(pRegisterList, pDataIn);
            return null;
         }
      });
   }

   @Override
   public void regWriteBlock(final int startID, final int count, final int[] pDataIn) throws DTSLException {
      withPowerLossProtection(new RegisterFunc<Void>() {
         @Override
         public Void call() throws DTSLException {
            delegate.regWriteBlock(startID, count, pDataIn);
            return null;
         }
      });
   }

   @Override
   public void regReadBlock(final int startID, final int count, final int[] pDataOut) throws DTSLException {
      withPowerLossProtection(new RegisterFunc<Void>() {
         @Override
         public Void call() throws DTSLException {
            delegate.regReadBlock(startID, count, pDataOut);
            return null;
         }
      });
   }

   @Override
   public void regRWList(final IDebug.RegAccOp[] regAccOpList) throws DTSLException {
      withPowerLossProtection(new RegisterFunc<Void>() {
         @Override
         public Void call() throws DTSLException {
            delegate.regRWList(regAccOpList);
            return null;
         }
      });
   }

   /**
    * Run the registered recovery action.
    */
   private void recover() throws DTSLException {
      // Set before the recovery action runs, so register accesses the action makes through this
      // wrapper go straight to the delegate and do not re-enter recover.
      m_recovering = true;
      try {
         recoverer.tryToRecoverFromPowerDown();
         // Cleared only when recovery returns normally. If it throws, the flag stays set and the
         // next access tries again; finally always ends recovering mode.
         m_lost_power = false;
      } finally {
         m_recovering = false;
      }
   }

   /**
    * Follows the cause chain to its innermost element, returning e itself when it has no cause.
    */
   private static Throwable firstCause(Throwable e) {
      Throwable cause = e.getCause();
      return cause == null ? e : firstCause(cause);
   }

   private static boolean isPowerDownErrorCode(int error) {
      // Only the RDDI error codes listed here count as power-down.
      switch (error) {
      case 84:
      case 32:
      case 114:
      case 85:
      case 87:
         return true;
      default:
         return false;
      }
   }
   public static boolean isPowerDownException(DTSLException e) {
      // Only the innermost cause is examined. An RDDIException that itself has a cause is not
      // recognised as a power-down error.
      Throwable cause = firstCause(e);
      if (cause instanceof RDDIException) {
         if (isPowerDownErrorCode(((RDDIException)cause).getError())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Run a register access, recovering first if power was lost earlier, and
    * noting a power loss if the access fails with a power-down error.
    */
   private <ReturnType> ReturnType withPowerLossProtection(RegisterFunc<ReturnType> f) throws DTSLException {
      // If recovery throws, the access is not attempted and the recovery exception propagates.
      if (m_lost_power && !m_recovering) {
         recover();
      }
      try {
         return f.call();
      } catch (DTSLException e) {
         // The loss is only recorded here. The failing access is not retried and still throws;
         // recovery runs before the next access.
         if (isPowerDownException(e)) {
            m_lost_power = true;
         }
         throw e;
      }
   }

}
