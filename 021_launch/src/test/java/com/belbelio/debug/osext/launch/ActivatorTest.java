/*
 * Tests Activator.getTabsContributors against an Eclipse extension registry built without OSGi and
 * set as the default registry provider. The contribute helper builds plugin.xml text in memory and
 * adds it to the registry. The first contribution declares the extension point and lists a valid
 * contributor plus Object. The second lists a missing class ahead of a valid one. The checks show
 * that a class of the wrong type is dropped, and that after a class fails to load, the contributor
 * after it is not collected.
 */
package com.belbelio.debug.osext.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.junit.Test;

/**
 * The plug-in collects the tab contributors that other plug-ins register under its extension
 * point, here in an extension registry outside OSGi.
 */
public class ActivatorTest {

    /**
     * The class is public and static with an implicit no-argument constructor, so the registry can
     * create it from its class name.
     */
    public static class Tabs implements IOSExtensionTabsContributor {
        @Override
        public Collection<ILaunchConfigurationTab> getContributedTabs() {
            return Collections.emptyList();
        }
    }

    /**
     * The same object is passed as the user token to createRegistry and to every addContribution,
     * which ties the contributions to that registry.
     */
    private static final Object USER = new Object();

    private static void contribute(IExtensionRegistry registry, String name, String... classes) {
        StringBuilder xml = new StringBuilder("<?eclipse version=\"3.4\"?><plugin>");
        // Only the contribution named "declaring" adds the extension-point element, so the point
        // is declared once even though contribute is called twice.
        if (name.equals("declaring")) {
            xml.append("<extension-point id=\"" + Activator.TABS_CONTRIB_ID + "\" name=\"tabs\"/>");
        }
        xml.append("<extension point=\"" + Activator.TABS_CONTRIB_ID + "\">");
        for (String c : classes) {
            xml.append("<contributor class=\"" + c + "\"/>");
        }
        xml.append("</extension></plugin>");
        registry.addContribution(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)),
                ContributorFactorySimple.createContributor(name), false, name, null, USER);
    }

    @Test
    public void contributorsOfOtherTypesAreDroppedAndAFailureEndsTheSearch() throws Exception {
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, new Object(), USER);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        // Object is not an IOSExtensionTabsContributor, so only Tabs should be collected.
        contribute(registry, "declaring", Tabs.class.getName(), Object.class.getName());

        Collection<IOSExtensionTabsContributor> contributors = Activator.getTabsContributors();
        assertEquals(1, contributors.size());
        assertTrue(contributors.iterator().next() instanceof Tabs);

        // no.such.Contributor comes first, so if the failure ends the search, the Tabs listed
        // after it is never reached and the count stays at 1.
        contribute(registry, "failing", "no.such.Contributor", Tabs.class.getName());
        assertEquals(1, Activator.getTabsContributors().size());
    }
}
