/*
 * Builds slash-separated taxonomy paths; vendor and name are turned into lowercase URL-safe parts,
 * but type is appended as given.
 */
package com.belbelio.debug.configdatabase;

public class TaxonomyHelper
{
    public static String createTaxonomyUrl(String type, String vendor, String name)
    {
        StringBuilder taxonomyId = new StringBuilder();

        taxonomyId.append(new StringBuilder("/").append(type).toString());
        taxonomyId.append(new StringBuilder("/").append(createUrlPart(vendor)).toString());
        taxonomyId.append("/");
        taxonomyId.append(createUrlPart(name));

        return taxonomyId.toString();
    }

    public static String createUrlPart(String name)
    {
        name = name.replaceAll(" ", "");
        // Example: "My Board-2" becomes "MyBoard-2", then "MyBoard_2", then "myboard_2".
        name = name.replaceAll("\\W+", "_");
        return name.toLowerCase();
    }
}
