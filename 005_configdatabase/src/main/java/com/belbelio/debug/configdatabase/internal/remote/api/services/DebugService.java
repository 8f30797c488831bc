/*
 * Fetches debug configuration records from the remote database by building paths under
 * /api/v1/debug/ and letting the client map the response onto the requested class. The
 * single-record getters share get, which appends the numeric id as a path segment and turns a 404
 * into null. The one listing method goes through list, which builds a query string and turns every
 * response error into an exception. Both helpers wrap client failures in
 * RemoteConfigDatabaseException, the only exception the public methods declare.
 */
package com.belbelio.debug.configdatabase.internal.remote.api.services;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteActivity;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteExecutionEnvironment;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteFileParameter;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteParameter;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteProjectType;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoveDBClient;
import com.belbelio.webapis.client.RemoteAPIException;
import com.belbelio.webapis.client.ResponseError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DebugService extends APIService {

    public DebugService(RemoveDBClient client) {
        super(client);
    }

    /**
     * Sends taxonomyId as the only query parameter, so an id abc requests
     * /api/v1/debug/project-type?taxonomyId=abc.
     */
    public RemoteProjectType[] listProjectTypeForTaxonomyId(String taxonomyId) throws RemoteConfigDatabaseException {

        Map<String, String> params = new HashMap<String, String>();
        params.put("taxonomyId", taxonomyId);
        return list(RemoteProjectType[].class, "project-type", params);

    }

    public RemoteExecutionEnvironment getExecutionEnvironment(int id) throws RemoteConfigDatabaseException {
        return get(RemoteExecutionEnvironment.class, "execution-environment", id);
    }

    public RemoteActivity getActivity(int id) throws RemoteConfigDatabaseException {
        return get(RemoteActivity.class, "activity", id);
    }

    public RemoteParameter getParameter(int id) throws RemoteConfigDatabaseException {
        return get(RemoteParameter.class, "parameter", id);
    }

    public RemoteFileParameter getFileParameter(int id) throws RemoteConfigDatabaseException {
        return get(RemoteFileParameter.class, "file-parameter", id);
    }

    /**
     * Builds the query string from params: the first entry gets a leading ?, and each entry is
     * written as key=value with the value URL-encoded in UTF-8. An empty map adds no query string,
     * so the request goes to the bare type path.
     */
    private <T> T list(Class<T> cType, String type, Map<String, String> params) throws RemoteConfigDatabaseException {
        try {
            StringBuilder strParams = new StringBuilder();

            for (Map.Entry<String, String> e : params.entrySet()) {
                if (strParams.length() == 0) {
                    strParams.append("?");

                }
                strParams.append(e.getKey());
                strParams.append("=");
                try {
                    strParams.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    // Every Java platform must support UTF-8, so this branch, which appends the
                    // raw value, is not expected to run.
                    strParams.append(e.getValue());
                }

            }
            try {
                return getClient().doAPICall(new StringBuilder("/api/v1/debug/").append(type)
                        .append(strParams.toString()).toString(), cType);
            } catch (ResponseError e) {
                // Any ResponseError, whatever its status code, is reported with the failing URL;
                // unlike get, list has no case that turns a 404 into null.
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()
                        .toExternalForm()), e);
            }
        } catch (RemoteAPIException rae) {
            // Other client failures get a generic message, and the original exception is kept as
            // the cause.
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, rae);
        }
    }

    /**
     * The path is the type plus the id, so type activity and pk 7 give /api/v1/debug/activity/7.
     */
    private <T> T get(Class<T> cType, String type, int pk) throws RemoteConfigDatabaseException {

        try {
            try {
                return getClient().doAPICall(
                        new StringBuilder("/api/v1/debug/").append(type).append("/").append(pk).toString(), cType);
            } catch (ResponseError e) {
                // A missing record (404) comes back as null rather than an exception, so callers
                // of every getter must check for null.
                if (e.getCode() == 404) {
                    return null;
                }
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()
                        .toExternalForm()), e);
            }
        } catch (RemoteAPIException rae) {
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, rae);
        }

    }
}
