/*
 * Architecture taxonomy entry that adds nothing to RemoteTaxonomy and uses its plain data type.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

public class RemoteArchitecture extends RemoteTaxonomy<RemoteTaxonomyData> {

}
