/*
 * Builds type libraries for the Server class declared here and for the example server, then checks
 * the lines saved to the .tlb file, the warnings returned and the registry keys added or removed.
 * Here a saved library is tab-separated text, one line for the library, one for each type and one
 * for each function. Server implements an interface with an identifier, one whose DISPID field is
 * missing for a method, and one with no identifier, so each of these cases shows up in the output
 * or the warnings.
 */
package com.jniwrapper.win32.tools.typelib;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.DispatchComServer;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.IID;
import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKey.RegistryAccessMode;
import com.jniwrapper.win32.tools.RegisterDispatchComServer;
import com.jniwrapper.win32.tools.RegisterDispatchComServer.ComServerDescriptor;
import example.HelloServer;
import example.IHello;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class TypeLibraryBuilderTest
{
    /**
     * The library and its types are named from the class name without its package, which for these
     * nested classes keeps the outer class and the $.
     */
    private static final String SERVER = "TypeLibraryBuilderTest$Server";
    private static final String COUNTER = "TypeLibraryBuilderTest$ICounter";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Has an identifier, but Server gives only count a DISPID field, so reset is left out with a
     * warning.
     */
    public interface ICounter extends IDispatch
    {
        String INTERFACE_IDENTIFIER = "{6BACE756-03EF-4841-9A45-AB3BAC4D8482}";

        int count();

        void reset();
    }

    /**
     * Has no INTERFACE_IDENTIFIER, so the builder skips it and warns.
     */
    public interface IUnnamed extends IDispatch
    {
        void ping();
    }

    public static class Server extends DispatchComServer implements IHello, ICounter, IUnnamed
    {
        public static final CLSID COM_SERVER_CLSID = new CLSID("{BCFC47B5-329C-4F4E-8841-2FCB7E4FAA37}");
        public static final IID TYPE_LIBRARY_IDENTIFIER = new IID("{0BA87666-0096-4180-AF1B-7EF2054E838A}");
        public static final int DISPID_count = 7;

        public String greet(String name)
        {
            return name;
        }

        public int count()
        {
            return 0;
        }

        public void reset()
        {
        }

        public void ping()
        {
        }
    }

    @Before
    public void useTemporaryRegistry() throws Exception
    {
        // The registry goes into a subfolder, apart from the .tlb files the tests write to the
        // folder's root.
        System.setProperty("registry.dir", folder.newFolder("registry").getPath());
    }

    @Test
    public void generatesLibraryCoClassDualInterfaceAndDispinterface() throws Exception
    {
        File tlb = new File(folder.getRoot(), "Server.tlb");
        // Writes the library to the given path and returns its info, whose warnings list holds the
        // members and interfaces that were left out.
        TypeLibraryBuilder.TypeLibInfo info = TypeLibraryBuilder.generateTypelib(Server.class, tlb.getPath());

        // Expected: the library line, then the coclass with the two interfaces it exposes, IHello
        // as an interface with greet, and ICounter as a dispinterface with count at id 7; IUnnamed
        // has no line.
        assertEquals(Arrays.asList(new String[]{
            "library\t" + Server.TYPE_LIBRARY_IDENTIFIER + "\t" + SERVER + "Lib\t1.0\t0\t" + SERVER + "Lib 1.0 Type Library",
            "type\tcoclass\t" + SERVER + "\t" + Server.COM_SERVER_CLSID + "\t2\t" + SERVER + " Class\tIHello," + COUNTER,
            "type\tinterface\tIHello\t" + IHello.INTERFACE_IDENTIFIER + "\t448\tIHello Interface\tIDispatch",
            "function\t-1\tgreet\t,\t25:0\t8:1 26(8):10",
            "type\tdispatch\t" + COUNTER + "\t" + ICounter.INTERFACE_IDENTIFIER + "\t0\t" + COUNTER + " Dispinterface\tIDispatch",
            "function\t7\tcount\t\t3:0\t"}), Files.readAllLines(tlb.toPath()));
        assertEquals(Arrays.asList(new String[]{
            "DISPID for reset is not set. Method will be not accessible.",
            "Interface TypeLibraryBuilderTest$IUnnamed will be not accessible (INTERFACE_IDENTIFIER field is absent or has bad format)."}),
            info.warnings);
    }

    @Test
    public void refusesClassesThatAreNoServerOrHaveNoLibraryId()
    {
        final String tlbPath = new File(folder.getRoot(), "Refused.tlb").getPath();
        // String fails the DispatchComServer check first; DispatchComServer itself passes that
        // check but lacks a TYPE_LIBRARY_IDENTIFIER, and neither call leaves a file at the path.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> TypeLibraryBuilder.generateTypelib(String.class, tlbPath));
        assertEquals("Class is not derived from DispatchComServer: class java.lang.String", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> TypeLibraryBuilder.generateTypelib(DispatchComServer.class, tlbPath));
        assertEquals("Type library id is not defined: class com.jniwrapper.win32.com.DispatchComServer", e.getMessage());
        assertFalse(new File(tlbPath).exists());
    }

    @Test
    public void registersTheTypeLibraryBesideTheLocationPerUser() throws Exception
    {
        List warnings = new ArrayList();
        // With true and a jar location, the .tlb is written beside the jar, named after the server
        // class, and registered under CURRENT_USER; the two warnings are the same ones that
        // generateTypelib gives for this class.
        RegisterDispatchComServer.registerComServer(
            new ComServerDescriptor(Server.class, folder.newFile("server.jar").getPath()), true, warnings);

        String libKey = "Software\\Classes\\TypeLib\\" + Server.TYPE_LIBRARY_IDENTIFIER + "\\1.0";
        assertEquals(SERVER + "Lib 1.0 Type Library", userValue(libKey));
        // Under the locale 0 subkey, win32 holds the .tlb file's full path.
        assertEquals(new File(folder.getRoot(), SERVER + ".tlb").getPath(), userValue(libKey + "\\0\\win32"));
        assertTrue(new File(folder.getRoot(), SERVER + ".tlb").isFile());
        assertEquals(Server.TYPE_LIBRARY_IDENTIFIER.toString(),
            userValue("Software\\Classes\\CLSID\\" + Server.COM_SERVER_CLSID + "\\TypeLib"));
        assertEquals(2, warnings.size());
    }

    @Test
    public void unregisteringRemovesTheTypeLibraryAndItsFile()
    {
        // Here the location is a folder, and the .tlb is written into it, named after the class.
        ComServerDescriptor descriptor = new ComServerDescriptor(HelloServer.class, folder.getRoot().getPath());
        RegisterDispatchComServer.registerComServer(descriptor, false, new ArrayList());
        File tlb = new File(folder.getRoot(), "HelloServer.tlb");
        String libKey = "Software\\Classes\\TypeLib\\" + HelloServer.TYPE_LIBRARY_IDENTIFIER;
        assertTrue(tlb.isFile());
        assertTrue(RegistryKey.LOCAL_MACHINE.exists(libKey, RegistryAccessMode.DEFAULT));

        // Unregistering deletes the .tlb file as well as the TypeLib key, the CLSID key and both
        // ProgID keys.
        RegisterDispatchComServer.unregisterComServer(descriptor, false);
        assertFalse(tlb.exists());
        String[] removed = {libKey, "Software\\Classes\\CLSID\\" + HelloServer.COM_SERVER_CLSID,
            "Software\\Classes\\Example.HelloServer.1", "Software\\Classes\\Example.HelloServer"};
        for (int i = 0; i < removed.length; i++)
        {
            assertFalse(removed[i], RegistryKey.LOCAL_MACHINE.exists(removed[i], RegistryAccessMode.DEFAULT));
        }
    }

    /**
     * Reads the default value of a CURRENT_USER key in the default view.
     */
    private static Object userValue(String path)
    {
        return RegistryKey.CURRENT_USER.openSubKey(path, RegistryAccessMode.DEFAULT).values().get("");
    }
}
