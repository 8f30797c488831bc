/*
 * Each test builds a ConfigDatabase from a list of roots and a folder for compiled files, then
 * checks what it reads back. The roots are either the bundled testdb resource or a temporary copy
 * of its platform file with one piece of text replaced. findActivity sets the project type on the
 * platform and only then walks its execution environments to the named activity. assertActivity
 * checks that activity's parameter defaults, type and setup script. The error tests check which
 * formatted message the thrown ConfigDatabaseException carries.
 */
package com.belbelio.debug.configdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads the database under src/test/resources (one platform, one project type, one activity) the
 * way the command line does: ConfigDBHelper checks the root and names the folder of the compiled
 * files, and the activity is found by name in the platform's execution environments.
 */
public class ConfigDatabaseTest
{
    /**
     * These names must match the name elements in testdb's platform file; findActivity and the
     * platform-name checks compare them with equals.
     */
    private static final String PLATFORM = "Acme - Board1";
    private static final String PROJECT = "Bare Metal Debug";
    private static final String ACTIVITY = "Debug Cortex-M3";

    /**
     * JUnit makes a fresh temporary folder for each test method and deletes it afterwards, so the
     * folder names below never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File database() throws Exception
    {
        // Resolves testdb next to this class's package on the classpath; new File(URI) only
        // accepts a file: URI, so the resources must be on disk, not inside a jar.
        return new File(getClass().getResource("testdb").toURI());
    }

    /** A copy of the test database whose platform file has one piece of text replaced. */
    private File changedDatabase(String text, String replacement) throws Exception
    {
        // TemporaryFolder.newFolder throws if the folder already exists, so changedDatabase can be
        // called at most once per test.
        File root = tmp.newFolder("db");
        // The copy holds only this one platform file under the same relative path, not the rest of
        // testdb.
        File platformDir = new File(root, "Boards/Acme/Board1");
        assertTrue(platformDir.mkdirs());
        File platformFile = new File(platformDir, "project_types.xml");
        String xml = new String(Files.readAllBytes(new File(database(), "Boards/Acme/Board1/project_types.xml").toPath()),
                StandardCharsets.UTF_8);
        // Fails the test if the text is absent, because otherwise replace would change nothing and
        // the test would quietly read the unchanged database.
        assertTrue(xml.contains(text));
        // String.replace changes every occurrence of the text, not just the first.
        Files.write(platformFile.toPath(), xml.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        return root;
    }

    private static IActivity findActivity(ConfigDatabase db) throws ConfigDatabaseException
    {
        IPlatform platform = db.getPlatform(PLATFORM);
        platform.setProjectType(PROJECT);
        // Returns the first activity with that name, searching environments and their activities
        // in the order the platform returns them.
        for (String environmentKey : platform.getExecutionEnvironments())
        {
            IExecutionEnvironment environment = platform.getExecutionEnvironment(environmentKey);
            for (IActivity activity : environment.getActivities())
            {
                if (activity.getName().equals(ACTIVITY))
                {
                    return activity;
                }
            }
        }
        // fail throws an AssertionError, so the return below is never reached and exists only to
        // satisfy the compiler.
        fail("no activity " + ACTIVITY);
        return null;
    }

    private static void assertActivity(IActivity activity)
    {
        // A TreeMap sorts by parameter ID, which makes toString deterministic: config_file comes
        // before dtsl_config whatever order getParameters uses.
        Map<String, Object> defaults = new TreeMap<String, Object>();
        for (IParameter<?> parameter : activity.getParameters())
        {
            // If two parameters share an ID, the later one's default overwrites the earlier one.
            defaults.put(parameter.getID(), parameter.getDefaultValue());
        }
        // the activity's own dtsl_config replaces that of its execution environment
        assertEquals("{config_file=CDB://dtsl_config_script.py, dtsl_config=DSTREAM_Trace}", defaults.toString());
        assertEquals(IActivity.TypeID.ICE_DEBUG, activity.getID());
        assertEquals("CDB://setup.py", activity.getSetupScript().getAbstractPath());
        assertEquals("--fast", activity.getSetupScript().getArguments());
    }

    @Test
    public void readsPlatformProjectTypeAndActivity() throws Exception
    {
        String home = System.getProperty("user.home");
        // user.home is pointed at the temporary folder for this test and restored in the finally
        // block, so later tests see the real value.
        System.setProperty("user.home", tmp.getRoot().getPath());
        try
        {
            ConfigDBHelper.checkDBRoot(database().getPath());
            File compiled = ConfigDBHelper.getCompiledDBPath();
            // mkdirs returns false when the folder already exists, so this also asserts that the
            // compiled path was fresh under the temporary home.
            assertTrue(compiled.mkdirs());
            ConfigDatabase db = new ConfigDatabase(null, Collections.singletonList(database()), compiled);
            // Exactly one platform, with exactly this name, must be found.
            assertEquals(Collections.singleton(PLATFORM), db.getPlatformNames());
            assertActivity(findActivity(db));
        }
        finally
        {
            System.setProperty("user.home", home);
        }
    }

    /** A file without a schema version is in the first format, which is compiled before it is read. */
    @Test
    public void readsFirstFormatThroughCompiledFile() throws Exception
    {
        // Removing the schemaLocation attribute leaves the platform file with no schema version.
        File root = changedDatabase(
                "xsi:schemaLocation=\"http://www.belbelio.com/project_type ../../../Schemas/platform_data-1_0.xsd\"", "");
        File compiled = tmp.newFolder("compiled");
        assertActivity(findActivity(new ConfigDatabase(null, Collections.singletonList(root), compiled)));
        // The compiled file mirrors the source's relative folder but is named platform.xml.bin
        // rather than project_types.xml.
        assertTrue(new File(compiled, "Boards/Acme/Board1/platform.xml.bin").isFile());
    }

    /** A compile destination that does not exist yet is judged by the folder it would live under. */
    @Test
    public void acceptsCompileFolderNotYetMade() throws Exception
    {
        // Neither new nor new/compiled exists before the database is created.
        File compiled = new File(tmp.getRoot(), "new/compiled");
        assertActivity(findActivity(new ConfigDatabase(null, Collections.singletonList(database()), compiled)));
        // The Boards folder under the compile destination is created while the database is read.
        assertTrue(new File(compiled, "Boards").isDirectory());
    }

    /**
     * A core register's field keeps its bit range when gui_name follows the definition, and the
     * list's enumeration when a register group comes between them.
     */
    @Test
    public void readsCoreRegisterFields() throws Exception
    {
        File root = tmp.newFolder("coredb");
        File cores = new File(root, "Cores");
        assertTrue(cores.mkdirs());
        // The register list declares the enumeration, then a register group, then a register whose
        // bit field gives its definition before gui_name and refers to the enumeration by
        // enumerationId.
        Files.write(new File(cores, "core.xml").toPath(), ("<core_definition architecture=\"ARMv7M\">"
                + "<name>Core1</name><internal_name>Core1</internal_name><register_list name=\"Core\">"
                + "<enumeration name=\"Modes\"><enumItem name=\"Thread\" number=\"0\"/></enumeration>"
                + "<register_group name=\"Group\"/>"
                + "<register name=\"CTRL\" size=\"4\"><bitField name=\"MODE\" enumerationId=\"Modes\">"
                + "<definition>[1:0]</definition><gui_name>Mode</gui_name></bitField></register>"
                + "</register_list></core_definition>").getBytes(StandardCharsets.UTF_8));
        ConfigDatabase db = new ConfigDatabase(null, Collections.singletonList(root), tmp.newFolder("compiled"));
        IRegisterField field = db.getAllKnownCores().get(0).getRegisterLists().get(0).getRegisters().get(0)
                .getRegisterFields().iterator().next();
        // The expected text is the toString of the parsed field definition for the range 1:0.
        assertEquals("[[1:0]]", field.getFieldDefinition().toString());
        // The field's enumeration map is keyed by enumItem name, so it holds only Thread.
        assertEquals(Collections.singleton("Thread"), field.getEnumMap().keySet());
    }

    /** A project type that the toolkit filters drop leaves the other names of its type ID listed. */
    @Test
    public void keepsProjectTypeSharingIdWithFilteredOne() throws Exception
    {
        // Adds a second BARE_METAL project type named Empty, with no activities, just before the
        // closing root tag.
        File root = changedDatabase("</platform_data>",
                "<project_type type=\"BARE_METAL\"><name language=\"en\">Empty</name></project_type></platform_data>");
        IPlatform platform = new ConfigDatabase(null, Collections.singletonList(root), tmp.newFolder("compiled"))
                .getPlatform(PLATFORM);
        // Only the original project type is listed under BARE_METAL; Empty is not among the names
        // returned.
        assertEquals(Collections.singletonList(PROJECT), platform.getProjectTypes(IProjectType.ProjectTypeID.BARE_METAL));
    }

    @Test
    public void refusesActivityWithoutName() throws Exception
    {
        // Deletes the activity's name element, so it has no name at all.
        File root = changedDatabase("<name language=\"en\">Debug Cortex-M3</name>", "");
        try
        {
            findActivity(new ConfigDatabase(null, Collections.singletonList(root), tmp.newFolder("compiled")));
            fail("activity without name accepted");
        }
        catch (ConfigDatabaseException e)
        {
            // The parse error arrives as the cause of the thrown exception; assertSame checks it
            // is the very MISSING_ELEMENT constant of the parser's Messages, and the cast fails
            // the test if the cause is another type.
            assertSame(com.belbelio.debug.configdatabase.internal.parser.Messages.MISSING_ELEMENT,
                    ((ConfigDatabaseException) e.getCause()).getFormattedMessage().getMessage());
        }
    }

    @Test
    public void refusesRootWithoutDatabaseFolders() throws Exception
    {
        try
        {
            // A newly made, empty folder holds none of the expected database folders.
            ConfigDBHelper.checkDBRoot(tmp.newFolder("empty").getPath());
            fail("root without Boards, Cores, SoCs, Flash or OS accepted");
        }
        catch (ConfigDatabaseException e)
        {
            // This Messages is the one in this test's own package, not the parser's Messages
            // checked above.
            assertSame(Messages.INVALID_ROOT_PATH, e.getFormattedMessage().getMessage());
        }
    }
}
