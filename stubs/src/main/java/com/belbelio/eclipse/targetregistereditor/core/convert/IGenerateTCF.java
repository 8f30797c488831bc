package com.belbelio.eclipse.targetregistereditor.core.convert;

/*
 * Stand-in for the IDE's register-file converter, which this machine lacks: the converter of
 * register descriptions into target configuration (TCF) files.
 */

import com.belbelio.eclipse.targetregistereditor.core.xml.ConversionStatusMsg;

import java.io.File;

public interface IGenerateTCF {

    /** The formats that can be converted. */
    enum DataType {
        /** CMSIS System View Description */
        SVD
    }

    /**
     * Converts a register description into a TCF file.
     *
     * @param source the description
     * @param target the TCF file to write
     * @param type the format of the description
     * @param overwrite whether an existing target may be replaced
     * @return the warnings of the conversion, empty when there are none
     * @throws TargetConfigurationEditorException if the description cannot be read or the
     *             target cannot be written
     */
    ConversionStatusMsg[] convertDataSource(File source, File target, DataType type, boolean overwrite)
            throws TargetConfigurationEditorException;
}
