# A flash method for the tests: it appends "region offset data" to the file named by the
# "output" parameter and returns the status named by the "status" parameter.
import binascii
from com.belbelio.debug.flashprogrammer import FlashMethodv1_Base, TargetStatus

class RecordingMethod(FlashMethodv1_Base):
    def __init__(self, services):
        FlashMethodv1_Base.__init__(self, services)

    def program(self, regionIndex, offset, data):
        if self.getParameter("status") == "FAIL":
            raise ValueError("flash write failed")
        data.seek(0)
        out = open(self.getParameter("output"), "a")
        out.write("%d %x %s\n" % (regionIndex, offset, binascii.hexlify(data.getData(int(data.getSize())).tostring())))
        out.close()
        return TargetStatus.valueOf(self.getParameter("status"))
