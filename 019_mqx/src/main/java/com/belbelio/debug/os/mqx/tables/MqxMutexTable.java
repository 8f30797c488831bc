/*
 * Builds the mutex table by reading the MQX kernel's mutex component through the debug session.
 * getData evaluates the kernel component slot and, if it is nonzero, dereferences it as the mutex
 * component struct and compares its VALID field with the expected marker. It then walks the
 * MUTEXES queue with MqxQueueStructIterator, checks each element's VALID field the same way, and
 * turns each element into one record. The constructor fills processorMap once, and
 * getRecordFromMutexStruct looks each processor up by column key for every mutex. A marker
 * mismatch stops the walk and returns the records gathered so far plus one error problem.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.datamodel.TextCellData;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MappedValues;
import com.belbelio.debug.os.mqx.MqxQueueStructIterator;
import com.belbelio.debug.os.mqx.memberProcessors.IStructColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.IntegralColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.MQXTaskColumnProcessor;
import com.belbelio.debug.os.mqx.memberProcessors.MQXTaskListColumnProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Model Table: Mutex Data Table.
 */
public class MqxMutexTable extends MqxGenericTable {

  /**
   * Column keys, each used both as the field id given to createField and as the key into
   * processorMap.
   */
  private static final String MUTEX_NAME = "MUTEX_NAME";
  private static final String MUTEX_POLICY = "MUTEX_POLICY";
  private static final String MUTEX_OWNER = "MUTEX_OWNER";
  private static final String MUTEX_BOOSTED = "MUTEX_BOOSTED";
  private static final String MUTEX_WAITING = "MUTEX_WAITING";

  /**
   * The unique identifier of this data model component.
   */
  public static final String ID = "mutexes";

  /**
   * Kernel component slot that holds the mutex component pointer; it is evaluated again on every
   * getData call.
   */
  private static final String tableReference =
      "_mqx_kernel_data->KERNEL_COMPONENTS[3]";

  /**
   * Filled only in the constructor and only read afterwards; the Name column has no entry because
   * getRecordFromMutexStruct builds that cell itself.
   */
  private final HashMap<String, IStructColumnProcessor> processorMap =
      new HashMap<String, IStructColumnProcessor>();

  /**
   * Default constructor.
   */
  public MqxMutexTable() {
    // Field order fixes column order and must match the cell array in getRecordFromMutexStruct:
    // name, policy, owner, boosted, waiting.
    super(ID, "Mutexes", "Displays information about mutexes",
        /*above is TABLE level stuff*/
        "Displays information about mutexes", /*below are COLUMN level stuff*/
        createField(MUTEX_NAME, "Name", "The mutex name", IDataModelField.DataType.TEXT),
        createField(MUTEX_POLICY, "Policy", "Waiting policy of the mutex", IDataModelField.DataType.TEXT),
        createField(MUTEX_OWNER, "Owner", "Owner task of the mutex", IDataModelField.DataType.TEXT),
        createField(MUTEX_BOOSTED, "Boosted",
                "Number of times that MQX has boosted the priority of the task that has locked the mutex",
                IDataModelField.DataType.NUMBER_DEC),
        createField(MUTEX_WAITING, "Waiting Tasks", "List of tasks waiting for the mutex", IDataModelField.DataType.TEXT));

    // Add custom column processors.
    processorMap.put(MUTEX_POLICY, new IStructColumnProcessor() {
      // Turns the PROTOCOLS member of this mutex struct into the policy text through
      // getMutexPolicy.
      @Override
      public IDataModelCellData getCellData(IExpressionResult struct, IDebugSession debugger)
          throws DebugSessionException {
        return new TextCellData(getMutexPolicy(struct.getStructureMembers()));
      }
    });

    // Each processor is given the struct member name it reads, so these strings must match the
    // target's mutex_struct member names.
    processorMap.put(MUTEX_OWNER, new MQXTaskColumnProcessor("OWNER_TD"));
    processorMap.put(MUTEX_BOOSTED, new IntegralColumnProcessor("BOOSTED"));
    processorMap.put(MUTEX_WAITING, new MQXTaskListColumnProcessor("WAITING_TASKS"));
  }

  /**
   * getData dereferences the component through this same type name, so the check guards that cast.
   */
  @Override
  public boolean isComponentInstalled(IDebugSession debugSession)
      throws DebugSessionException {
    // Check whether the component root pointer is available.
    return debugSession.symbolExists("MUTEX_COMPONENT_STRUCT_PTR");
  }

  /**
   * Reads the mutex list from the target and builds the table data.
   */
  @Override
  public Data getData(IDebugSession debugSession) throws DebugSessionException {
    List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
    List<DataProblem> problems = new ArrayList<DataProblem>();

    // Default validity marker, used when the target does not define MUTEX_VALID.
    long mutexValid = 1836414072L;
    if (debugSession.symbolExists("MUTEX_VALID")) {
      mutexValid = debugSession.evaluateExpression("MUTEX_VALID").readAsNumber();
    }

    IExpressionResult queuePointer = debugSession.evaluateExpression(tableReference);

    // A zero slot means the component does not exist, so the result is an empty table with no
    // problems.
    if (queuePointer.readAsNumber() > 0L) {
      IExpressionResult mutexComponentStruct = queuePointer.dereferencePointer("MUTEX_COMPONENT_STRUCT_PTR");
      Map<String, IExpressionResult> mutexStructComps = mutexComponentStruct.getStructureMembers();

      // The component is checked before any mutex is read, so a bad component gives zero records
      // and one error.
      long mutexStructValid = mutexStructComps.get("VALID").readAsNumber();
      if (mutexValid != mutexStructValid) {
        problems.add(new DataProblem(getTitle(), "Invalid mutex component detected: " + mutexComponentStruct.getLocationAddress(),
            DataProblem.Severity.ERROR));
        return new Data(records, problems);
      }

      IExpressionResult queueStruct = mutexStructComps.get("MUTEXES");
      MqxQueueStructIterator iterator = new MqxQueueStructIterator(debugSession, queueStruct, "mutex_struct");

      // The loop stops at the first invalid element; if the third mutex fails, the table shows two
      // rows plus one error.
      for (IExpressionResult currentElement : iterator) {
        mutexStructValid = currentElement.getStructureMembers().get("VALID").readAsNumber();
        if (mutexValid != mutexStructValid) {
          problems.add(new DataProblem(getTitle(), "Invalid mutex detected: " + currentElement.getLocationAddress(),
              DataProblem.Severity.ERROR));
          return new Data(records, problems);
        }

        records.add(getRecordFromMutexStruct(debugSession, currentElement));
      }
    }

    return new Data(records, problems);
  }

  private IDataModelRecord getRecordFromMutexStruct(IDebugSession debugger, IExpressionResult structure)
      throws DebugSessionException {
    // Recasts the element's address as a mutex_struct pointer, and the text this resolves to fills
    // the Name column.
    IExpressionResult result = debugger.evaluateExpression("(mutex_struct*)" + structure.getLocationAddress());
    String mutexName = result.resolveAddressAsString();

    // Let's build a record for the table.
    return createRecord(
        new IDataModelCellData[]{
            createTextCell(mutexName),
            processorMap.get(MUTEX_POLICY).getCellData(structure, debugger),
            processorMap.get(MUTEX_OWNER).getCellData(structure, debugger),
            processorMap.get(MUTEX_BOOSTED).getCellData(structure, debugger),
            processorMap.get(MUTEX_WAITING).getCellData(structure, debugger)
        }
    );
  }

  /**
   * Reads PROTOCOLS and passes it, with the mqx_MUTEX_PROTOCOLS table name and the argument 2, to
   * MappedValues.getHexValueString for the displayed text.
   */
  private String getMutexPolicy(Map<String, IExpressionResult> mutexStructComps) throws DebugSessionException {
    long iProtocols = mutexStructComps.get("PROTOCOLS").readAsNumber();
    return MappedValues.getHexValueString("mqx_MUTEX_PROTOCOLS", iProtocols, 2);
  }
}
