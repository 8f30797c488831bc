// Plays the part of Eclipse, which these machines lack, for the Eclipse-hosted parts (see README.md):
// runs the command-line debugger as the Eclipse application EclipseRunner (016_launcher) on the
// arguments given here, then starts the 021_launch plug-in's Activator and lists the tab
// contributors found under its extension point (021_launch/plugin.xml plus one of this host's own).
//
//   java -cp "target/classes:target/lib/*" examples/EclipseHost.java ARGS...

import com.belbelio.debug.launcher.EclipseRunner;
import com.belbelio.debug.osext.launch.Activator;
import com.belbelio.debug.osext.launch.IOSExtensionTabsContributor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;

public class EclipseHost {

    /** This host's own contribution to the extension point. */
    public static class Tabs implements IOSExtensionTabsContributor {
        @Override
        public Collection<ILaunchConfigurationTab> getContributedTabs() {
            return Collections.emptyList();
        }
    }

    /** Answers getArguments with the given arguments; this host offers nothing else. */
    private static <T> T host(Class<T> type, Map<String, Object> arguments) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, a) -> {
            if (method.getName().equals("getArguments")) {
                return arguments;
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }

    public static void main(String[] args) throws Exception {
        // The application: Eclipse hands the command line to it as "application.args".
        IApplicationContext context = host(IApplicationContext.class, Collections.singletonMap("application.args", args));
        System.out.println("application result: " + new EclipseRunner().start(context));

        // The plug-in: started with a bundle context, its extension point read from its plugin.xml.
        BundleContext bundleContext = host(BundleContext.class, null);
        Activator activator = new Activator();
        activator.start(bundleContext);
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null) {
            // Eclipse loads a contributed class through its bundle; here, through this host's loader.
            @Override
            public Object createExecutableExtension(RegistryContributor contributor, String className, String name)
                    throws CoreException {
                try {
                    return Class.forName(className, true, EclipseHost.class.getClassLoader())
                            .getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new CoreException(new Status(IStatus.ERROR, contributor.getActualName(), e.toString(), e));
                }
            }
        }, token, null);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        contribute(registry, token, "com.belbelio.debug.osext.launch", new FileInputStream("021_launch/plugin.xml"));
        contribute(registry, token, "EclipseHost", new ByteArrayInputStream(("<?eclipse version=\"3.4\"?><plugin>"
                + "<extension point=\"" + Activator.TABS_CONTRIB_ID + "\"><contributor class=\"" + Tabs.class.getName()
                + "\"/></extension></plugin>").getBytes(StandardCharsets.UTF_8)));
        for (IOSExtensionTabsContributor contributor : Activator.getTabsContributors()) {
            System.out.println("tabs contributor: " + contributor.getClass().getName() + ", "
                    + contributor.getContributedTabs().size() + " tabs");
        }
        activator.stop(bundleContext);
        registry.stop(token);
    }

    private static void contribute(IExtensionRegistry registry, Object token, String name, InputStream xml) {
        registry.addContribution(xml, ContributorFactorySimple.createContributor(name), false, name, null, token);
    }
}
