# Python wrappers for the OS extension API: copied beside an OS provider script, which imports the
# API's Java types from here (for example "from osapi import *").

from com.belbelio.debug.extension import DebugSessionException
from com.belbelio.debug.extension.datamodel import DataModel, DataModelTable, DataModelField, IDataModelField
from com.belbelio.debug.extension.datamodel import TextCellData, NumberCellData, AddressCellData
from com.belbelio.debug.extension.os import IOSProvider
from com.belbelio.debug.extension.os.context import IOSContextProvider, OSContext
