/*
 * Builds the two-column "Kernel Data" table for an MQX target by reading kernel globals through
 * the debug session on every refresh. getRecords reads the version and vendor strings,
 * dereferences _mqx_kernel_data once, and adds one property/value row per kernel member, adding
 * optional rows only when that member exists in the structure. Tick counts are turned into seconds
 * by getTimeFromTicks, and numbers are shown through toHexString and longToHexString. The
 * tick-rate locals are shared state inside getRecords: the time-slice block fills them first and
 * the TIME and TIME_OFFSET blocks reuse them.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.DataModelTable;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.datamodel.TextCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MqxOsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MqxKernelDataTable extends DataModelTable{
	static List<IDataModelField> fields = new ArrayList<IDataModelField>() ;
	
	/** The ID of this table */
	public static final String ID = "kernel_data";

	/** The hexadecimal value prefix */
	private static final String HEX_PREFIX = "0x";
	
  
	/**
	 * Constructor for MqxKernelDataTable.
	 * 
	 */
	public MqxKernelDataTable(MqxOsProvider provider){	  
		// Both columns are TEXT, so every value, including numbers, is formatted into a string
		// before it goes into a cell.
		super(ID, "Kernel Data", "Displays MQX kernel information", 
		    "Displays MQX kernel information" , new IDataModelField[] {createField("KERNEL_PROPERTY", "Property", Messages.getString("KernelData.PropertyToolTip"), IDataModelField.DataType.TEXT),
		    createField("KERNEL_PROPERTY_VALUE", "Value", Messages.getString("KernelData.PropertyDataToolTip"), IDataModelField.DataType.TEXT)});	  
	}
	/**
	 * Called every time a data model refresh occurs.
	 * 
	 * @param debugSession The IDebugSession.
	 * @return A list of IDataModelRecord.
	 * @throws DebugSessionException an error accessing the debug session
	 */
	public List<IDataModelRecord> getRecords(IDebugSession debugSession) throws DebugSessionException{
		
		List<IDataModelRecord> records = new ArrayList<IDataModelRecord>(); 
    // These start at zero and carry across the optional blocks below, so a later block can use
    // rates read by an earlier one; a rate left at zero sends getTimeFromTicks down its zero
    // branches.
    long hwTicksRate = 0;
    long tickPerSec = 0;
    long time0 = 0;
    long time1 = 0;
    long hwTicks = 0;
    boolean timeSlice = false;

    // The version and vendor are read as C strings from target memory, so their rows always come
    // first, ahead of any kernel-structure row.
    IExpressionResult version = debugSession.evaluateExpression("_mqx_version");
    String versionStr   = version.readAsNullTerminatedString();
    
    IDataModelRecord versionRecord = createRecord(new IDataModelCellData[] {
        new TextCellData(Messages.getString("KernelData.KernelVersion")),
        new TextCellData(versionStr)
        });
    
    records.add(versionRecord);    	
    
    IExpressionResult vendor = debugSession.evaluateExpression("_mqx_vendor");
    String vendorStr   = vendor.readAsNullTerminatedString();
      
    IDataModelRecord vendorRecord = createRecord(new IDataModelCellData[] {
           new TextCellData(Messages.getString("KernelData.KernelVendor")),
           new TextCellData(vendorStr)
           });
      
     records.add(vendorRecord);    	

     // The kernel structure is dereferenced once, and this member map serves every later lookup in
     // the method.
     Map<String, IExpressionResult> kernelData = debugSession.evaluateExpression("_mqx_kernel_data").dereferencePointer().getStructureMembers();
     
     // CPU type, active task and the first and last user ISR vectors are read without a
     // containsKey check, unlike the members further down, so these rows are expected on every
     // target.
     IExpressionResult cpu_type = kernelData.get("CPU_TYPE");
     long cpu = cpu_type.readAsNumber();
     String cpuTypeStr = toHexString(cpu);
        
     IDataModelRecord cpuTypeRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData(Messages.getString("KernelData.CPUType")),
  	        new TextCellData(cpuTypeStr)
  	       });
   
     records.add(cpuTypeRecord);    	

     // Walks ACTIVE_PTR to its task template and reads that template's TASK_NAME, so the row shows
     // the template name of the running task.
     IExpressionResult activeTaskResult = kernelData.get("ACTIVE_PTR").dereferencePointer().getStructureMembers().get("TASK_TEMPLATE_PTR").dereferencePointer().getStructureMembers().get("TASK_NAME");
     String activeTaskStr = activeTaskResult.readAsNullTerminatedString();

     IDataModelRecord activeTaskStrRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("Active Task"),
  	        new TextCellData(activeTaskStr)
  	       });
      
     records.add(activeTaskStrRecord);
     
     IExpressionResult fisrtIsrResult = kernelData.get("FIRST_USER_ISR_VECTOR");
     long firstISR = fisrtIsrResult.readAsNumber();
     String firstISRStr = toHexString(firstISR);

     IDataModelRecord firstISRStrRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("First ISR"),
  	        new TextCellData(firstISRStr)
  	       });
      
     records.add(firstISRStrRecord);
     
     IExpressionResult lastISRResult = kernelData.get("LAST_USER_ISR_VECTOR");
     long lastISR = lastISRResult.readAsNumber();
     String lastISRStr = toHexString(lastISR);

     IDataModelRecord lastISRStrRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("Last ISR"),
  	        new TextCellData(lastISRStr)
  	       });
      
     records.add(lastISRStrRecord);

     // The default ISR is shown as the address resolved to a symbol name rather than as a hex
     // number.
     if (kernelData.containsKey("DEFAULT_ISR")) {
       IExpressionResult defaultISR = kernelData.get("DEFAULT_ISR");
       String defaultInterruptName = defaultISR.resolveAddressAsString();

       IDataModelRecord recordDefault = createRecord(new IDataModelCellData[] {
    	        new TextCellData("Default ISR"),
    	        new TextCellData(defaultInterruptName)
    	       });
         
       records.add(recordDefault);
     }
     
     if (kernelData.containsKey("IN_ISR")) {
      IExpressionResult currISR = kernelData.get("IN_ISR");
      long currISRName = currISR.readAsNumber();
      String currISRNameStr = toHexString(currISRName);
    
      IDataModelRecord currIDRRecord = createRecord(new IDataModelCellData[] {
   	        new TextCellData("Current ISR Depth"),
   	        new TextCellData(currISRNameStr)
   	       });
    
      records.add(currIDRRecord);
    }
   
    if (kernelData.containsKey("DISABLE_SR")) {
      IExpressionResult disableISR = kernelData.get("DISABLE_SR");
      long disableISRName = disableISR.readAsNumber();
      String disableSRStr = toHexString(disableISRName);
    
      IDataModelRecord disableSRRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("Disable SR"),
  	        new TextCellData(disableSRStr)
  	       });
    
      records.add(disableSRRecord);
    }

      if (kernelData.containsKey("SCHED_POLICY")) {
      IExpressionResult schedualResult = kernelData.get("SCHED_POLICY");
      long schedual = schedualResult.readAsNumber();
      String schedualStr = toHexString(schedual);
    
      IDataModelRecord schedualRecord = createRecord(new IDataModelCellData[] {
   	        new TextCellData("Schedule Policy"),
   	        new TextCellData(schedualStr)
   	       });
    
      records.add(schedualRecord);
    }

    if (kernelData.containsKey("SCHED_TIME_SLICE")) {
      // Records that the tick rates have been read, so the TIME and TIME_OFFSET blocks can skip
      // reading them again.
      timeSlice = true;
      
      Map<String, IExpressionResult> tickStruct = kernelData.get("SCHED_TIME_SLICE").getStructureMembers();
      
      // TICKS must hold at least two elements; element 0 is passed as the low word and element 1
      // as the high word of the tick count.
      List<IExpressionResult> ticks = tickStruct.get("TICKS").getArrayElements();
      
      IExpressionResult time0Result = ticks.get(0);
      IExpressionResult time1Result = ticks.get(1);
      IExpressionResult hwTickResult = tickStruct.get("HW_TICKS");
      IExpressionResult hwTicksRateResult = kernelData.get("HW_TICKS_PER_TICK");
      IExpressionResult ticksPerSecResult = kernelData.get("TICKS_PER_SECOND");

      time0 = time0Result.readAsNumber();
      time1 = time1Result.readAsNumber();
      hwTicksRate = hwTicksRateResult.readAsNumber();
      hwTicks = hwTickResult.readAsNumber();
      tickPerSec = ticksPerSecResult.readAsNumber();
      
      String timeSliceStr = getTimeFromTicks(time0, time1, hwTicksRate, tickPerSec, hwTicks);

      IDataModelRecord timeSliceRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("Time Slice"),
  	        new TextCellData(timeSliceStr)
  	       });
    
      records.add(timeSliceRecord);

      IDataModelRecord ticksPerSecRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("Ticks Per Second"),
  	        new TextCellData(Long.toString(tickPerSec))
  	       });
    
      records.add(ticksPerSecRecord);

      IDataModelRecord hwTicksRecord = createRecord(new IDataModelCellData[] {
        	        new TextCellData("HW Ticks Per Tick"),
        	        new TextCellData(Long.toString(hwTicksRate))
        	       });
          
        records.add(hwTicksRecord);
      
    }
     
    if (kernelData.containsKey("IDLE_LOOP")) {
      
      IExpressionResult loopStructResult = kernelData.get("IDLE_LOOP");
      
      Map<String, IExpressionResult> loops = loopStructResult.getStructureMembers();

      // Reads the members IDLE_LOOP1 through IDLE_LOOP4 and adds one hex row for each, labelled
      // "Idle Loop 1" to "Idle Loop 4".
      for (int i = 1; i < 5; i++) {

        String loopExpr = "IDLE_LOOP" + i;
        IExpressionResult loopVal = loops.get(loopExpr);
        long loop = loopVal.readAsNumber();
        String loopStr = toHexString(loop);

        IDataModelRecord loopRecord = createRecord(new IDataModelCellData[] {
                new TextCellData("Idle Loop " + i),
                new TextCellData(loopStr)
                });        

        records.add(loopRecord);

      }
    }

    if (kernelData.containsKey("TIME")) {
      IExpressionResult timeResult = kernelData.get("TIME");
      
      Map<String, IExpressionResult> timeStruct = timeResult.getStructureMembers();
      
      IExpressionResult timeValArray = timeStruct.get("TICKS");
      IExpressionResult hwTicksVal = timeStruct.get("HW_TICKS");
      List<IExpressionResult> timeVal = timeValArray.getArrayElements();
      
      // Tick rates are only read here if the time slice block did not already read them
      if (!timeSlice) {
        IExpressionResult hwTicksRateResult = kernelData.get("HW_TICKS_PER_TICK");
        IExpressionResult ticksPerSecResult = kernelData.get("TICKS_PER_SECOND");

        hwTicksRate = hwTicksRateResult.readAsNumber();
        tickPerSec = ticksPerSecResult.readAsNumber();
      }      
      
      long timeTime = timeVal.get(0).readAsNumber();
      long timeTime1 = timeVal.get(1).readAsNumber();
      long timeHwTicks = hwTicksVal.readAsNumber();
      
      String timeStr = getTimeFromTicks(timeTime, timeTime1, hwTicksRate, tickPerSec, timeHwTicks);

      IDataModelRecord timeRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("Time"),
  	        new TextCellData(timeStr)
  	       });
    
      records.add(timeRecord);
      
    }

    if (kernelData.containsKey("TIME_OFFSET")) {

      IExpressionResult timeResult = kernelData.get("TIME_OFFSET");
      
      Map<String, IExpressionResult> timeStruct = timeResult.getStructureMembers();
      
      IExpressionResult timeValArray = timeStruct.get("TICKS");
      IExpressionResult hwTicksVal = timeStruct.get("HW_TICKS");
      List<IExpressionResult> timeVal = timeValArray.getArrayElements();

      // The rates come from the same two kernel members whether the time-slice block read them or
      // this block does, so "Time Offset" uses the same scale as "Time".
      if (!timeSlice) {
        IExpressionResult hwTicksRateResult = kernelData.get("HW_TICKS_PER_TICK");
        IExpressionResult ticksPerSecResult = kernelData.get("TICKS_PER_SECOND");

        hwTicksRate = hwTicksRateResult.readAsNumber();
        tickPerSec = ticksPerSecResult.readAsNumber();
      }      
      
      long timeTime = timeVal.get(0).readAsNumber();
      long timeTime1 = timeVal.get(1).readAsNumber();
      long timeHwTicks = hwTicksVal.readAsNumber();
      
      String timeStr = getTimeFromTicks(timeTime, timeTime1, hwTicksRate, tickPerSec, timeHwTicks);

      IDataModelRecord timeRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("Time Offset"),
  	        new TextCellData(timeStr)
  	       });
    
      records.add(timeRecord);
    
    }     
     
    // Without an IO_COMPONENTS member the table ends here and has no "I/O Components" row.
    if (!kernelData.containsKey("IO_COMPONENTS")) {
      return records;
    }
    
    IExpressionResult ioComponentsResult = kernelData.get("IO_COMPONENTS");
    List<IExpressionResult> ioList = ioComponentsResult.getArrayElements();

    String components = "None";

    // Each array slot matches the name at the same position in componentNames, and a nonzero entry
    // counts as present; for example, slots 0 and 2 nonzero with the rest zero give "I/O Subsytem,
    // SNMP".
    for (int i = 0; i < ioList.size(); ++i) {

      long componentVal = ioList.get(i).readAsNumber();

      String[] componentNames = {
        "I/O Subsytem",
        "RTCS",
        "SNMP",
        "MFS",
        "USB",
        "Shell",
        "ENET",
        "EDS"
      };

      if (!componentNames[i].startsWith("0x") && componentVal != 0) {

        // The first present component replaces the "None" placeholder, and each later one is
        // appended after ", ", so "None" stays only when every slot is zero.
        if (components.equals("None")) {
          components = componentNames[i];
        } else {
          components = components + ", " + componentNames[i];
        }
      }
    }

    IDataModelRecord ioComponentRecord = createRecord(new IDataModelCellData[] {
  	        new TextCellData("I/O Components"),
  	        new TextCellData(components)
  	       });
    
      records.add(ioComponentRecord);
     return records;
    
	}
	
	/**
	 * Turns a split tick count plus the partial hardware ticks into seconds formatted with three
	 * decimals; it returns an empty string when the ticks-per-second rate is zero.
	 */
	private String getTimeFromTicks(long time0, long time1, long hwticks_per_tick, long tick_per_sec, long hwticks) {
	
	    long time = 0;
	    long tick = 0;
	    double time_sec = 0;

	    // Joins the two halves into one 64-bit count; for example, time0 = 10 and time1 = 1 give
	    // 4294967296 + 10 = 4294967306 ticks.
	    time = ((time0) | (time1 << 32));

	    if (hwticks_per_tick != 0) {
	      // The integer division adds only whole ticks to the count; for example, 150 hardware
	      // ticks at 100 per tick add 1, and 99 add 0.
	      tick = (time + (hwticks) / (hwticks_per_tick));
	    } else {
	      tick = time;
	    }

	    // A zero rate returns before any division, which avoids dividing by zero and leaves the
	    // cell blank.
	    if (tick_per_sec == 0) {
	      return "";
	    } else {
	      // For example, tick 1000 at 200 ticks per second gives 5.0. A double keeps about fifteen
	      // significant digits, so only very large tick counts are rounded.
	      time_sec = (double) tick / tick_per_sec;
	    }
	    
	    // %5.3f always prints three decimals and pads to at least five characters, so 5.0 becomes
	    // "5.000".
	    return String.format("%5.3f", time_sec);
	    
	}
	
	/**
	 * The value 16 is passed as minLength, but longToHexString never reads it, so no zero padding
	 * is added; for example, 255 gives "0xFF".
	 */
	public static String toHexString(long value) {
	    return longToHexString(value, 16);
	}

	/**
	 * Returns a hex String representation of provided long, with a hex prefix.
	 * 
	 * @param value
	 *          Value to convert to hex.
	 * @param minLength
	 *          Not used; the string is not padded.
	 * @return The prefixed upper case hex string.
	 */
	public static final String longToHexString(final long value, final int minLength) 
	{
	    // Long.toHexString reads the bits as unsigned, so a negative value prints all sixteen
	    // digits; for example, -1 gives "0xFFFFFFFFFFFFFFFF".
	    final String hexStr = Long.toHexString(value).toUpperCase();
	    final StringBuilder result = new StringBuilder();
	    result.append(HEX_PREFIX);
	    result.append(hexStr);

	    return result.toString();
	}

}
