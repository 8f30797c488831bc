/*
 * Exposes the connection's data models and the records of their tables through the shared
 * DebugServiceProxy, fetching the connection from the proxy on every call instead of keeping it.
 * Listing models is a direct query that turns any failure into an empty result. Reading records
 * runs as an engine task on the connection and asks for the interpreter's current execution
 * context inside that task.
 */
package com.belbelio.debug.service.datamodel;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.core.interfaces.datamodel.IDataTableContent;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of the IDataModelService
 */
public class DataModelService implements IDataModelService {

	private DebugServiceProxy proxy;
	
	public DataModelService(DebugServiceProxy proxy){
		this.proxy = proxy;
	}
	
	@Override
	public List<IDataModel> getDataModels() {
		// DSException and DebugException both map to an empty list, so callers cannot tell "no
		// data models" apart from "query failed".
		try{
			return proxy.getConnection().getDataModelControl().getDataModels();
		}catch(DSException e){
			return Collections.emptyList();
		}catch(DebugException e){
			return Collections.emptyList();
		}
	}

	@Override
	public IDataTableContent getRecords(final IDataModelTable table) throws DebugException {
		final IConnection cn = this.proxy.getConnection();
		return cn.execute(new IEngineTask<DebugException, IDataTableContent>() {
			@Override
			public IDataTableContent run() throws DebugException {
				// The execution context is read when the task runs, not when getRecords is called,
				// so records come from whichever context is current at that moment.
				IExecutionContext execContext = DataModelService.this.proxy.getInterpreterState().getCurrentExecutionContext();
				return cn.getDataModelControl().getRecords(execContext, table);				
			}
		});
	}

	@Override
	public IDebugService getDebugService() {
		return this.proxy.getDebugService();
	}

}
