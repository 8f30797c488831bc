from com.belbelio.debug.core.interfaces.engine import DebugException
from com.belbelio.debug.interpreter.jython.debugger import DebuggerFactory_v1
from com.belbelio.debug.interpreter.jython.v2.debugger import DebuggerFactory

ec = DebuggerFactory.getInstance().getCurrentExecutionContext()
ec.getMemoryService().writeMemory32(0x1000, 0x12345678)
assert ec.getMemoryService().readMemory32(0x1000) == 0x12345678
assert DebuggerFactory_v1.getInstance().getCurrentExecutionContext().getMemoryService().readMemory16(0x1000) == 0x5678

ec.getRegisterService().setValue("R1", 41)
assert int(ec.getRegisterService().getValue("R1")) == 41
assert int(ec.getVariableService().readValue("$R1 + 1")) == 42
assert float(DebuggerFactory_v1.getInstance().getCurrentExecutionContext().getVariableService().readValue("(float)1.5")) == 1.5

try:
    ec.getRegisterService().getValue("NO_SUCH_REGISTER")
    raise AssertionError("an unknown register was read")
except DebugException, e:
    assert "NO_SUCH_REGISTER" in e.getMessage()

try:
    ec.getStackFrames()[len(list(ec.getStackFrames()))]
    raise AssertionError("an index past the bottom frame gave a frame")
except KeyError:
    pass
