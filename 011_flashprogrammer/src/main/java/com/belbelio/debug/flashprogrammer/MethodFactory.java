package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.data.IDataSource;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.python.core.PyException;

/**
 * Creates the flash methods that flash configurations name.
 */
final class MethodFactory {

    private MethodFactory() {
    }

    /**
     * Loads the method's script and creates an instance of its class, which is constructed with
     * the services (a Jython subclass of {@link FlashMethodv1_Base}).
     *
     * @param info the method description
     * @param services the services handed to the method
     * @return the method; Python errors in its calls are thrown as {@link FlashProgrammerException}
     * @throws FlashProgrammerException if the script or its class cannot be loaded
     */
    static IFlashMethod createMethod(IFlashMethodInfo info, FlashMethodServices services)
            throws FlashProgrammerException {
        JythonRunner runner = new JythonRunner();
        if (services.getPathResolver() != null) {
            for (File dir : services.getPathResolver().getSearchDirs()) {
                runner.addPath(dir);
            }
        }
        runner.execfile(info.getScriptFile());
        return new JythonFlashMethod(runner.invoke(IFlashMethod.class, info.getMethodClass(), services));
    }

    /** Turns the Python errors of a Jython flash method into flash programmer errors. */
    private static class JythonFlashMethod implements IFlashMethod {

        private final IFlashMethod mMethod;

        JythonFlashMethod(IFlashMethod method) {
            mMethod = method;
        }

        @Override
        public List<IFlashRegion> getDefaultRegions() throws FlashProgrammerException {
            try {
                return mMethod.getDefaultRegions();
            } catch (PyException e) {
                throw new FlashProgrammerException(Messages.FLASH_METHOD_REGIONS_FAILED, JythonRunner.wrapPythonException(e));
            }
        }

        @Override
        public Map<String, String> getDefaultParameters() throws FlashProgrammerException {
            try {
                return mMethod.getDefaultParameters();
            } catch (PyException e) {
                throw new FlashProgrammerException(Messages.FLASH_METHOD_PARAMETERS_FAILED, JythonRunner.wrapPythonException(e));
            }
        }

        @Override
        public void setup() throws FlashProgrammerException {
            try {
                mMethod.setup();
            } catch (PyException e) {
                throw new FlashProgrammerException(Messages.FLASH_METHOD_SETUP_FAILED, JythonRunner.wrapPythonException(e));
            }
        }

        @Override
        public TargetStatus program(int regionIndex, long offset, IDataSource data) throws FlashProgrammerException {
            try {
                return mMethod.program(regionIndex, offset, data);
            } catch (PyException e) {
                throw new FlashProgrammerException(Messages.FLASH_METHOD_PROGRAM_FAILED, JythonRunner.wrapPythonException(e));
            }
        }

        @Override
        public TargetStatus teardown() throws FlashProgrammerException {
            try {
                return mMethod.teardown();
            } catch (PyException e) {
                throw new FlashProgrammerException(Messages.FLASH_METHOD_TEARDOWN_FAILED, JythonRunner.wrapPythonException(e));
            }
        }
    }
}
