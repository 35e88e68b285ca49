/*
 * Runs the COM server registration tool against a registry kept in a temporary folder, named by
 * the registry.dir property, and reads back the keys it writes or removes. Tests switch on the
 * tool's options by setting system properties before calling main in this JVM, and clearProperties
 * removes them after each test so they do not carry into the next one. Paths where the tool ends
 * the process run in a child JVM through runTool instead.
 */
package com.jniwrapper.win32.tools;

import com.jniwrapper.win32.com.AbstractOleControl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKey.RegistryAccessMode;
import example.HelloServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.*;

public class RegisterDispatchComServerTest {
    private static final String MAIN = RegisterDispatchComServer.class.getName();
    private static final String HELLO = HelloServer.class.getName();
    /**
     * Class key of the example server; the CLSID's toString gives the braced form, whose first and
     * last characters unregistersByClsidWithoutBraces strips.
     */
    private static final String HELLO_KEY = "Software\\Classes\\CLSID\\" + HelloServer.COM_SERVER_CLSID;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Declares only a CLSID; extending AbstractOleControl is what makes the tool add the control
     * keys checked in registersForCurrentUserInBothViewsWithControlKeys.
     */
    public static class ControlServer extends AbstractOleControl {
        public static final CLSID COM_SERVER_CLSID = new CLSID("{DE6B63E5-A63F-4925-BCB1-A46891CB2526}");
    }

    @Before
    public void useTemporaryRegistry() {
        System.setProperty("registry.dir", folder.getRoot().getPath());
    }

    @After
    public void clearProperties() {
        System.clearProperty("currentUserOnly");
        System.clearProperty("32and64bit");
        System.clearProperty("unregister");
    }

    @Test
    public void registersPerMachine() throws Exception {
        // Collects the messages logged under the tool's class name, so the failed type library
        // creation can be seen while the rest of the registration still goes ahead.
        final List logged = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(MAIN).addHandler(handler);
        try {
            RegisterDispatchComServer.main(new String[]{HELLO});
        } finally {
            Logger.getLogger(MAIN).removeHandler(handler);
        }

        assertEquals("Example Hello Server", machineValue(HELLO_KEY, ""));
        // LocalServer32 holds the command that starts the server: the quoted java path, the quoted
        // class path of this JVM, the factory class and the server class name.
        assertEquals("\"" + JvmInstallation.getInstance().getJavaExecutablePath() + "\" -cp \""
                        + System.getProperty("java.class.path") + "\" com.jniwrapper.win32.com.DispatchComServerFactory " + HELLO,
                machineValue(HELLO_KEY + "\\LocalServer32", ""));
        assertEquals(HELLO, machineValue(HELLO_KEY + "\\ComToJava", "ServerName"));
        assertEquals("Example.HelloServer.1", machineValue(HELLO_KEY + "\\ProgID", ""));
        assertEquals(HelloServer.COM_SERVER_CLSID.toString(), machineValue("Software\\Classes\\Example.HelloServer.1\\CLSID", ""));
        assertEquals("Example.HelloServer", machineValue(HELLO_KEY + "\\VersionIndependentProgID", ""));
        assertEquals("Example.HelloServer.1", machineValue("Software\\Classes\\Example.HelloServer\\CurVer", ""));
        assertFalse(RegistryKey.CURRENT_USER.exists(HELLO_KEY, RegistryAccessMode.DEFAULT));
        assertTrue(logged.toString(), logged.get(0).toString().startsWith("Cannot create type library"));
    }

    @Test
    public void registersForCurrentUserInBothViewsWithControlKeys() throws Exception {
        // Setting a property, even to an empty string, turns the option on.
        System.setProperty("currentUserOnly", "");
        System.setProperty("32and64bit", "");
        RegisterDispatchComServer.main(new String[]{ControlServer.class.getName()});

        String key = "Software\\Classes\\CLSID\\" + ControlServer.COM_SERVER_CLSID;
        // The keys must appear in both the 32-bit and the 64-bit view, and neither view may have
        // them under LOCAL_MACHINE.
        RegistryAccessMode[] views = {RegistryAccessMode.WOW32, RegistryAccessMode.WOW64};
        for (int i = 0; i < views.length; i++) {
            assertTrue(RegistryKey.CURRENT_USER.exists(key + "\\Control", views[i]));
            assertTrue(RegistryKey.CURRENT_USER.exists(key + "\\DocObject", views[i]));
            assertTrue(RegistryKey.CURRENT_USER.exists(key + "\\Programmable", views[i]));
            assertEquals("ole32.dll", RegistryKey.CURRENT_USER.openSubKey(key + "\\InprocHandler32", views[i]).values().get(""));
            assertFalse(RegistryKey.LOCAL_MACHINE.exists(key, views[i]));
        }
    }

    @Test
    public void unregistersByClsidWithoutBraces() throws Exception {
        System.setProperty("32and64bit", "");
        RegisterDispatchComServer.main(new String[]{HELLO});
        System.setProperty("unregister", "");
        String clsid = HelloServer.COM_SERVER_CLSID.toString();
        // Unregisters by the CLSID without its surrounding braces, which the tool must still
        // accept.
        RegisterDispatchComServer.main(new String[]{clsid.substring(1, clsid.length() - 1)});

        RegistryAccessMode[] views = {RegistryAccessMode.WOW32, RegistryAccessMode.WOW64};
        for (int i = 0; i < views.length; i++) {
            assertFalse(RegistryKey.LOCAL_MACHINE.exists(HELLO_KEY, views[i]));
            assertFalse(RegistryKey.LOCAL_MACHINE.exists("Software\\Classes\\Example.HelloServer.1", views[i]));
            assertFalse(RegistryKey.LOCAL_MACHINE.exists("Software\\Classes\\Example.HelloServer", views[i]));
        }
        // With the server gone, the braced CLSID no longer leads to a server class, so the child
        // JVM prints the error and ends with code 1.
        assertTrue(runTool(1, "-Dunregister", MAIN, clsid).contains("Error: The COM server class could not be found."));
    }

    @Test
    public void unregistersByClassOnlyInTheScopeItWasRegisteredIn() throws Exception {
        RegisterDispatchComServer.main(new String[]{HELLO});
        System.setProperty("unregister", "");
        System.setProperty("currentUserOnly", "");
        // A server registered for all users cannot be unregistered with currentUserOnly set, but
        // the later call without that option removes it.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> RegisterDispatchComServer.main(new String[]{HELLO}));
        assertEquals("Unable to unregister COM server. The server registered for all users", e.getMessage());

        System.clearProperty("currentUserOnly");
        RegisterDispatchComServer.main(new String[]{HELLO});
        assertFalse(RegisterDispatchComServer.isRegistered(HelloServer.COM_SERVER_CLSID));
    }

    @Test
    public void answersWhereTheServerIsRegistered() {
        CLSID clsid = HelloServer.COM_SERVER_CLSID;
        assertFalse(RegisterDispatchComServer.isRegistered(clsid));
        // Called directly with a null location, the server is expected to be registered for all
        // users and in one view only.
        RegisterDispatchComServer.registerComServer(
                new RegisterDispatchComServer.ComServerDescriptor(HelloServer.class, null), new ArrayList());

        assertTrue(RegisterDispatchComServer.isRegistered(clsid));
        assertTrue(RegisterDispatchComServer.isRegisteredForAllUsers(clsid));
        assertFalse(RegisterDispatchComServer.isRegisteredForCurrentUser(clsid));
        assertFalse(RegisterDispatchComServer.isRegisteredFor32And64Modes(clsid));
    }

    @Test
    public void endsWithExitCodeOneOnBadArguments() throws Exception {
        // No arguments, a class that cannot be loaded, and a class that is no DispatchComServer
        // each make the tool print its error and end with code 1.
        assertTrue(runTool(1, MAIN).contains("Error: no arguments specified."));
        assertTrue(runTool(1, MAIN, "example.Missing")
                .contains("Error: Class example.Missing not found in the COM server classpath."));
        assertTrue(runTool(1, MAIN, "java.lang.String")
                .contains("Error: A Java COM server class should extend the com.jniwrapper.win32.com.DispatchComServer class."));
    }

    /**
     * Reads a value under LOCAL_MACHINE in the default view; the empty name gives the key's
     * default value.
     */
    private static Object machineValue(String path, String name) {
        return RegistryKey.LOCAL_MACHINE.openSubKey(path, RegistryAccessMode.DEFAULT).values().get(name);
    }

    /**
     * Runs the tool in a child JVM on this test's registry, for the paths that call System.exit.
     */
    private String runTool(int exitCode, String... arguments) throws Exception {
        // The child gets the same launcher and class path, and registry.dir, so it works on this
        // test's registry; arguments placed before the class name, such as -Dunregister, reach the
        // child as JVM options.
        List command = new ArrayList(Arrays.asList(new String[]{JvmInstallation.getInstance().getJavaExecutablePath(),
                "-cp", System.getProperty("java.class.path"), "-Dregistry.dir=" + folder.getRoot()}));
        command.addAll(Arrays.asList(arguments));
        // Standard error is merged into the output so the error messages land in the returned
        // text, and the whole output is read before waitFor so the child cannot block on a full
        // pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The output is the assertion message, so a wrong exit code shows what the child printed.
        assertEquals(output, exitCode, process.waitFor());
        return output;
    }
}
