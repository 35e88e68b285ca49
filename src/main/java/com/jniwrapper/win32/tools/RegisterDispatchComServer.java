package com.jniwrapper.win32.tools;

import com.jniwrapper.Function;
import com.jniwrapper.PlatformContext;
import com.jniwrapper.Pointer;
import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.automation.OleStr;
import com.jniwrapper.win32.automation.impl.ITypeLibImpl;
import com.jniwrapper.win32.com.AbstractOleControl;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.DispatchComServer;
import com.jniwrapper.win32.com.DispatchComServerFactory;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.registry.RegistryException;
import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKeyValues;
import com.jniwrapper.win32.tools.typelib.TypeLibraryBuilder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class that contains methods to register and unregister DispatchComServer (COM servers )
 */
public class RegisterDispatchComServer {

    private static final Logger logger = Logger.getInstance(RegisterDispatchComServer.class);

    /**
     * Paths are relative to CURRENT_USER or LOCAL_MACHINE; their Classes keys are the per-user and
     * per-machine halves of the merged classes view.
     */
    private static String classesKeyPath = "Software\\Classes";
    private static String interfaceKeyPath = classesKeyPath + "\\" + "Interface";
    private static String typeLibKeyPath = classesKeyPath + "\\" + "TypeLib";

    private RegisterDispatchComServer() {
    }

    /**
     * Writes the CLSID entry and its ProgID keys under HKCU or HKLM in the registry view given by
     * accessMode. A failure while creating the type library is only logged, and registration goes
     * on without a TypeLib key.
     */
    private static void registerServer(ComServerDescriptor descriptor, boolean currentUserOnly, List warnings,
                                       RegistryKey.RegistryAccessMode accessMode, boolean createTypeLib) {
        String typeLibraryIID = null;
        try {
            if (createTypeLib) {
                typeLibraryIID = createTypeLibrary(
                        descriptor, currentUserOnly, warnings, accessMode
                );
            }
        } catch (Exception e) {
            logger.error("Cannot create type library. Cause: " + e);
        }

        CLSID clsid = descriptor.getCLSID();

        String progId = null;
        // PROG_ID, VERSION_INDEPENDENT_PROG_ID and COM_SERVER_DESCRIPTION are optional public
        // static fields. A missing field or a non-String value leaves the variable null, and the
        // keys that depend on it are skipped.
        try {
            progId = (String) descriptor.getServerClass().getField("PROG_ID").get(descriptor.getServerClass());
        } catch (Exception e) {
        }

        String versionIndependentProgId = null;
        try {
            versionIndependentProgId =
                    (String) descriptor.getServerClass().getField("VERSION_INDEPENDENT_PROG_ID").get(descriptor.getServerClass());
        } catch (Exception e) {
        }

        String comServerDescription = null;
        try {
            comServerDescription =
                    (String) descriptor.getServerClass().getField("COM_SERVER_DESCRIPTION").get(descriptor.getServerClass());
        } catch (Exception e) {
        }
        // The root is Software\Classes under HKCU for a per-user registration, otherwise under
        // HKLM.
        RegistryKey root = (currentUserOnly) ?
                RegistryKey.CURRENT_USER.openSubKey(classesKeyPath, false, false, accessMode) :
                RegistryKey.LOCAL_MACHINE.openSubKey(classesKeyPath, false, false, accessMode);

        // The CLSID key may not exist yet under a fresh root, so it is created before it is
        // opened.
        if (!root.exists("CLSID")) {
            root.createSubKey("CLSID", true, accessMode).close();
        }

        RegistryKey clsidsKey = root.openSubKey("CLSID", true, accessMode);
        RegistryKey clsidKey = clsidsKey.createSubKey(clsid.toString(), true, accessMode);
        clsidsKey.close();
        if (comServerDescription != null) {
            clsidKey.values().put("", comServerDescription);
        }

        // Save name of JVM to start
        RegistryKey serverKey = clsidKey.createSubKey("LocalServer32", true, accessMode);

        RegistryKeyValues serverKeyValues = serverKey.values();

        // Builds the LocalServer32 command line, for example: "C:\jre\bin\java.exe" -Xmx64m -cp
        // "a.jar;b.jar" com.jniwrapper.win32.com.DispatchComServerFactory my.Server
        // -individualJVM. The executable and the class path are quoted so that paths containing
        // spaces stay one argument each.
        StringBuffer com2JavaBuffer = new StringBuffer();
        com2JavaBuffer.append('"');
        if (descriptor.getJvmPath() != null) {
            com2JavaBuffer.append(descriptor.getJvmPath());
        } else {
            // Without an explicit JVM path, the executable path reported by JvmInstallation is
            // used.
            com2JavaBuffer.append(JvmInstallation.getInstance().getJavaExecutablePath());
        }
        com2JavaBuffer.append('"');
        com2JavaBuffer.append(' ');

        String classpath;

        if (descriptor.getClasspath() != null) {
            classpath = descriptor.getClasspath();
        } else {
            // Without an explicit class path, the server is started with the class path of the
            // registering process.
            classpath = System.getProperty("java.class.path");
        }

        classpath = classpath.replace("\"", "");

        // Add VM parameters
        String vmParameters = descriptor.getVMParameters();
        // Null or empty parameters add nothing, so no extra space appears before -cp.
        if (vmParameters != null && vmParameters.length() > 0) {
            com2JavaBuffer.append(vmParameters);
            com2JavaBuffer.append(' ');
        }

        com2JavaBuffer.append("-cp \"")
                .append(classpath)
                .append("\" ");
        // The factory class is what actually starts; it receives the server class name as its
        // first argument.
        com2JavaBuffer.append(DispatchComServerFactory.class.getName())
                .append(' ')
                .append(descriptor.getServerClass().getName());

        if (descriptor.isRunIndividualJVM()) {
            com2JavaBuffer.append(' ').append("-individualJVM").append(' ');
        }

        serverKeyValues.put("", com2JavaBuffer.toString());

        serverKey.close();

        // Java spec Information
        RegistryKey specKey = clsidKey.createSubKey("ComToJava", true, accessMode);
        RegistryKeyValues specKeyValues = specKey.values();
        specKeyValues.put("ServerName", descriptor.getServerClass().getName());
        specKeyValues.put("ServerLocation", (descriptor.getLocation() == null) ? "" : descriptor.getLocation());
        specKey.close();

        // Only the pass that created the type library links it here, so a second-view pass has no
        // TypeLib key.
        if (typeLibraryIID != null) {
            RegistryKey typeLibKey = clsidKey.createSubKey("TypeLib", true, accessMode);
            typeLibKey.values().put("", typeLibraryIID);
            typeLibKey.close();
        }

        // ProgID is linked both ways, CLSID\{clsid}\ProgID to the name and Classes\<progId>\CLSID
        // back to the CLSID, so lookups by either one resolve.
        if (progId != null) {
            RegistryKey progIdKey = clsidKey.createSubKey("ProgID", true, accessMode);
            progIdKey.values().put("", progId);
            progIdKey.close();

            progIdKey = root.createSubKey(progId, true, accessMode);
            RegistryKey clsidSubkey = progIdKey.createSubKey("CLSID", true, accessMode);
            clsidSubkey.values().put("", clsid.toString());

            clsidSubkey.close();

            RegistryKey subKey = progIdKey.createSubKey("DocObject", false, accessMode);
            subKey.close();

            subKey = progIdKey.createSubKey("Insertable", false, accessMode);
            subKey.close();
            progIdKey.close();
        }


        // CurVer ties the version-independent name to the versioned ProgID, and is written only
        // when both are declared.
        if (versionIndependentProgId != null) {
            RegistryKey progIdKey = clsidKey.createSubKey("VersionIndependentProgID", true, accessMode);
            progIdKey.values().put("", versionIndependentProgId);
            progIdKey.close();

            progIdKey = root.createSubKey(versionIndependentProgId, true, accessMode);
            RegistryKey clsidSubkey = progIdKey.createSubKey("CLSID", true, accessMode);
            clsidSubkey.values().put("", clsid.toString());
            clsidSubkey.close();

            if (progId != null) {
                RegistryKey curverSubkey = progIdKey.createSubKey("CurVer", true, accessMode);
                curverSubkey.values().put("", progId);
                curverSubkey.close();
            }

            progIdKey.close();
        }

        // OLE control servers also get the Control, DocObject and Programmable marker keys and
        // ole32.dll as the in-process handler.
        if (AbstractOleControl.class.isAssignableFrom(descriptor.getServerClass())) {
            RegistryKey controlKey = clsidKey.createSubKey("Control", false, accessMode);
            controlKey.close();
            controlKey = clsidKey.createSubKey("DocObject", false, accessMode);
            controlKey.close();
            controlKey = clsidKey.createSubKey("Programmable", false, accessMode);
            controlKey.close();

            controlKey = clsidKey.createSubKey("InprocHandler32", true, accessMode);
            controlKey.values().put("", "ole32.dll");
            controlKey.close();
        }

        clsidKey.close();
        root.close();
    }

    /**
     * Reads the .tlb path from TypeLib\{iid}\1.0\0\win32, deletes that file, then removes the
     * whole TypeLib\{iid} subtree. Any exception, such as a missing key or value, silently ends
     * the method and skips the remaining steps.
     */
    private static void unregisterTypeLib(String typeLibIID, boolean currentUser, RegistryKey.RegistryAccessMode accessMode) {
        RegistryKey root = null;
        try {
            root = (currentUser) ?
                    RegistryKey.CURRENT_USER.openSubKey(typeLibKeyPath, false, false, accessMode) :
                    RegistryKey.LOCAL_MACHINE.openSubKey(typeLibKeyPath, false, false, accessMode);

            RegistryKey typeLibKey = root.openSubKey(typeLibIID, false, false, accessMode);
            RegistryKey typeLibVersionKey = typeLibKey.openSubKey("1.0", false, false, accessMode);
            typeLibKey.close();
            RegistryKey zeroKey = typeLibVersionKey.openSubKey("0", false, false, accessMode);
            typeLibVersionKey.close();
            RegistryKey win32Key = zeroKey.openSubKey("win32", false, false, accessMode);
            zeroKey.close();
            Object o = win32Key.values().get("");
            win32Key.close();

            String tlbPath = o.toString();
            File tlbFile = new File(tlbPath);
            tlbFile.delete();

            root.deleteSubTree(typeLibIID);
        } catch (Exception e) {
        } finally {
            if (root != null) {
                root.close();
            }
        }
    }

    /**
     * If the location names a file, its directory is used. The .tlb file is named from
     * TypeLibraryBuilder.getSimpleName of the server class name. A null location makes new File
     * throw NullPointerException, which registerServer catches and logs.
     */
    private static String buildTypeLibPath(ComServerDescriptor descriptor) {
        File location = new File(descriptor.getLocation());
        if (location.isFile()) {
            location = location.getParentFile();
        }
        String dirPath = location.getAbsolutePath();
        return dirPath + File.separatorChar + TypeLibraryBuilder.getSimpleName(descriptor.getServerClass().getName()) + ".tlb";
    }

    /**
     * Generates the .tlb file, loads it with LoadTypeLib and registers it per user
     * (RegisterTypeLibForUser) or per machine (RegisterTypeLib). Returns the library IID that
     * registerServer writes under CLSID\{clsid}\TypeLib.
     */
    private static String createTypeLibrary(ComServerDescriptor descriptor, boolean currentUserOnly, List warnings, RegistryKey.RegistryAccessMode accessMode) {
        String tlbPath = buildTypeLibPath(descriptor);

        TypeLibraryBuilder.TypeLibInfo typeLibInfo
                = TypeLibraryBuilder.generateTypelib(descriptor.getServerClass(), tlbPath);

        final ITypeLibImpl tlib = new ITypeLibImpl();
        Function typeLibFunction = ComFunctions.getInstance().getFunction("LoadTypeLib");
        typeLibFunction.invoke(null, new OleStr(tlbPath), new Pointer(tlib));

        String registerFuncName = (currentUserOnly) ? "RegisterTypeLibForUser" : "RegisterTypeLib";

        typeLibFunction = ComFunctions.getInstance().getFunction(registerFuncName);
        // The last argument is the help directory, passed as an empty string.
        typeLibFunction.invoke(null, tlib, new OleStr(tlbPath), new OleStr(""));

        warnings.addAll(typeLibInfo.warnings);

        return typeLibInfo.iid.toString();
    }

    /**
     * Class that contains all parameters needed for the COM server registration
     */
    public static class ComServerDescriptor {
        private Class serverClass;
        private String jvmPath;
        private String classpath;
        private String location;
        private String vmParameters;
        private boolean runIndividualJvm;
        /**
         * Set only by the seven-argument constructor or the setter; otherwise false.
         */
        private boolean mode32And64Bit;

        /**
         * Constructs a descriptor of the COM server executable with the specified parameters
         *
         * @param serverClass      - the COM server implementation class
         * @param location         - the target location for storing the COM server
         * @param jvmPath          - the path to the JVM that will start the COM server
         * @param classpath        - the CLASSPATH to start the COM server
         * @param vmParameters     - additional JVM properties seprated by a space. Note that property names must start with '-'. <br>
         *                         Example: "-Dtest.property=testing -Dcool.property=cooling"
         * @param runIndividualJvm - flag showing if the server must start in a separate virtual machine
         * @param mode32And64Bit   - flag showing if the library should be installed for both 32 and 64-bit hardware modes
         */
        public ComServerDescriptor(Class serverClass, String location, String jvmPath, String classpath, String vmParameters, boolean runIndividualJvm, boolean mode32And64Bit) {
            this(serverClass, location, jvmPath, classpath, vmParameters, runIndividualJvm);
            this.mode32And64Bit = mode32And64Bit;
        }

        public ComServerDescriptor(Class serverClass, String location, String jvmPath, String classpath, String vmParameters, boolean runIndividualJvm) {
            this.serverClass = serverClass;
            this.jvmPath = jvmPath;
            this.classpath = classpath;
            this.location = location;
            this.vmParameters = vmParameters;
            this.runIndividualJvm = runIndividualJvm;
        }

        /**
         * The path is stored as the location. JVM path, class path and VM parameters stay null, so
         * registration falls back to the current JVM and class path.
         */
        public ComServerDescriptor(Class serverClass, String classFilePath) {
            this(serverClass, classFilePath, null, null, null, false);
        }

        /**
         * @return COM server's CLASSPATH  or null if it is not set
         */
        public String getClasspath() {
            return classpath;
        }

        /**
         * @return the path of the Java virtual machine used to start the COM server
         */
        public String getJvmPath() {
            return jvmPath;
        }

        /**
         * @return class that contains COM server implementation
         */
        public Class getServerClass() {
            return serverClass;
        }

        /**
         * @return the target location for storing the COM server
         */
        public String getLocation() {
            return location;
        }

        /**
         * @return additional JVM properties seprated by a space.
         */
        public String getVMParameters() {
            return vmParameters;
        }

        /**
         * Gets the flag showing whether the COM server must start in a separate virtual machine
         *
         * @return <code>true</code> if the COM server must start in a separate virtual machine
         *         or <code>false</code> otherwise
         */
        public boolean isRunIndividualJVM() {
            return runIndividualJvm;
        }

        /**
         * Returns CLSID used by the COM server
         *
         * @return CLSID of the COM server
         */
        public CLSID getCLSID() {
            try {
                Class serverClass = getServerClass();
                // The field is static, so the argument to get is not used. A value that is not a
                // CLSID throws ClassCastException, and a null field value is returned as null.
                return (CLSID) serverClass.getField("COM_SERVER_CLSID").get(serverClass);

            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("The COM_SERVER_CLSID field is not specified in the COM server implementation.");
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("The COM_SERVER_CLSID field should be declared as a public static final field.");
            }
        }

        public boolean isMode32And64Bit() {
            return mode32And64Bit;
        }

        public void setMode32And64Bit(boolean mode32And64Bit) {
            this.mode32And64Bit = mode32And64Bit;
        }
    }

    /**
     * Registers the COM server represented by the supplied DispatchComServer implementation
     *
     * @param descriptor      - the descriptor of the COM server executable
     * @param currentUserOnly - specifies whether the COM server should be registered for current user only or for all users
     */
    public static void registerComServer(ComServerDescriptor descriptor, boolean currentUserOnly, List warnings) {
        // The default view is always registered, together with the type library. In 32/64-bit mode
        // a second pass writes the opposite view (WOW64 from a 32-bit process, WOW32 from a 64-bit
        // one) without registering the type library again. If neither platform check holds, the
        // second pass repeats DEFAULT.
        RegistryKey.RegistryAccessMode accessMode = RegistryKey.RegistryAccessMode.DEFAULT;
        registerServer(
                descriptor, currentUserOnly, warnings, accessMode, true
        );
        if (descriptor.isMode32And64Bit()) {
            if (PlatformContext.isX32()) {
                accessMode = RegistryKey.RegistryAccessMode.WOW64;
            } else if (PlatformContext.isX64()) {
                accessMode = RegistryKey.RegistryAccessMode.WOW32;
            }
            registerServer(
                    descriptor, currentUserOnly, warnings, accessMode, false
            );
        }
    }

    /**
     * Registers the COM server represented by the supplied DispatchComServer implementation for all users
     *
     * @param descriptor - the descriptor of the COM server executable
     */
    public static void registerComServer(ComServerDescriptor descriptor, List warnings) {
        registerComServer(descriptor, false, warnings);
    }

    /**
     * Unregisters the Java COM server executable
     *
     * @param descriptor      - the descriptor of the COM server executable
     * @param currentUserOnly - specifies whether the COM server executable should be unregistered for current user only or for all users
     */
    public static void unregisterComServer(ComServerDescriptor descriptor, boolean currentUserOnly) {
        // The descriptor's flag, not the registry, decides whether both views or only the default
        // view are removed.
        unregisterServerForAccessModes(
                descriptor.getCLSID(), currentUserOnly, descriptor.isMode32And64Bit()
        );
    }

    /**
     * Unregisters the COM server executable
     *
     * @param descriptor - the descriptor of the COM server executable
     */
    public static void unregisterComServer(ComServerDescriptor descriptor) {
        // Presence is checked only in the default view. Each view is then removed from whichever
        // scope, user or machine, it is found in.
        CLSID clsid = descriptor.getCLSID();
        if (clsid == null || !isRegistered(clsid)) {
            throw new IllegalArgumentException("The COM server class could not be found.");
        }
        unregisterServerForAllModes(
                clsid, descriptor.isMode32And64Bit()
        );
    }

    /**
     * The server must be present in this view, and the requested scope must match where it is
     * found, otherwise IllegalArgumentException is thrown. A CLSID present in both HKCU and HKLM
     * counts as per-user, so a machine-wide request for it fails.
     */
    private static void unregisterServerForMode(CLSID clsid, boolean currentUser, RegistryKey.RegistryAccessMode accessMode) throws RuntimeException {
        if (clsid == null || !isRegistered(clsid, accessMode)) {
            throw new IllegalArgumentException("The COM server class could not be found.");
        }
        String typeLibId = null;
        String progId = null;
        String versionIndependentProgId = null;
        boolean currentUserRegistry = isRegisteredForCurrentUser(clsid, accessMode);

        if (currentUser == currentUserRegistry) {
            RegistryKey registryKey = (currentUser) ?
                    RegistryKey.CURRENT_USER.openSubKey(classesKeyPath, accessMode) :
                    RegistryKey.LOCAL_MACHINE.openSubKey(classesKeyPath, accessMode);
            RegistryKey clsids = registryKey.openSubKey("CLSID", true, accessMode);

            RegistryKey key = clsids.openSubKey(clsid.toString(), accessMode);

            // TypeLib, ProgID and VersionIndependentProgID are read before the CLSID subtree is
            // deleted, because they are stored under it. Each read is separate, so a missing entry
            // only leaves its variable null.
            try {
                RegistryKey typeLibKey = key.openSubKey("TypeLib", accessMode);
                Object o = typeLibKey.values().get("");
                typeLibKey.close();
                typeLibId = o.toString();
            } catch (Exception e) {
            }

            try {
                RegistryKey progIdKey = key.openSubKey("ProgID", accessMode);
                Object o = progIdKey.values().get("");
                progIdKey.close();
                progId = o.toString();
            } catch (Exception e) {
                // No ProgID specified
            }

            try {
                RegistryKey versionIndepKey = key.openSubKey("VersionIndependentProgID", accessMode);
                Object o = versionIndepKey.values().get("");
                versionIndepKey.close();
                versionIndependentProgId = o.toString();
            } catch (Exception e) {
                // No VersionIndependentProgID specified
            }

            // Delete registry key HKEY_CLASSES_ROOT\CLSID\{...}
            key.close();
            clsids.deleteSubTree(clsid.toString());
            clsids.close();

            // Delete registry key HKEY_CLASSES_ROOT\..., if ProgID exists
            if (progId != null && registryKey.exists(progId, accessMode)) {
                registryKey.deleteSubTree(progId);
            }

            // Delete registry key: HKEY_CLASSES_ROOT\... if
            // VersionIndependentProgID exists
            if (versionIndependentProgId != null &&
                    registryKey.exists(versionIndependentProgId, accessMode)) {
                registryKey.deleteSubTree(versionIndependentProgId);
            }

            registryKey.close();

            if (typeLibId != null) {
                unregisterTypeLib(typeLibId, currentUser, accessMode);
            }
        } else if (currentUser && !currentUserRegistry) {
            throw new IllegalArgumentException("Unable to unregister COM server. The server registered for all users");
        } else if (!currentUser && currentUserRegistry) {
            throw new IllegalArgumentException("Unable to unregister COM server. The server registered for current user");
        }
    }

    /**
     * Unregisters the COM server executable
     *
     * @param clsid           - CLSID of the COM server executable
     * @param currentUserOnly - specifies whether the COM server executable should be unregistered for current user only or for all users
     */
    public static void unregisterComServer(CLSID clsid, boolean currentUserOnly) {
        // Both views are removed only when the CLSID is present in both WOW32 and WOW64.
        unregisterServerForAccessModes(
                clsid, currentUserOnly, isRegisteredFor32And64Modes(clsid)
        );
    }

    /**
     * Unregisters the COM server controlled by the specified DispatchComServer descendant
     *
     * @param clsid - CLSID of the COM server
     */
    public static void unregisterComServer(CLSID clsid) {
        if (clsid == null || !isRegistered(clsid)) {
            throw new IllegalArgumentException("The COM server class could not be found.");
        }
        unregisterServerForAllModes(
                clsid, isRegisteredFor32And64Modes(clsid)
        );
    }

    /**
     * The scope is chosen per view from where the CLSID appears, so each view is removed from the
     * place it was actually registered.
     */
    private static void unregisterServerForAllModes(CLSID clsid, boolean mode32And64Bit) {
        if (mode32And64Bit) {
            unregisterServerForMode(
                    clsid, isRegisteredForCurrentUser(clsid, RegistryKey.RegistryAccessMode.WOW32),
                    RegistryKey.RegistryAccessMode.WOW32
            );
            unregisterServerForMode(
                    clsid, isRegisteredForCurrentUser(clsid, RegistryKey.RegistryAccessMode.WOW64),
                    RegistryKey.RegistryAccessMode.WOW64
            );
        } else {
            unregisterServerForMode(
                    clsid, isRegisteredForCurrentUser(clsid),
                    RegistryKey.RegistryAccessMode.DEFAULT
            );
        }
    }

    /**
     * The caller's scope applies to every view. If the WOW32 pass throws, the WOW64 pass is not
     * attempted.
     */
    private static void unregisterServerForAccessModes(CLSID clsid, boolean currentUser, boolean mode32And64Bit) {
        if (mode32And64Bit) {
            unregisterServerForMode(
                    clsid, currentUser, RegistryKey.RegistryAccessMode.WOW32
            );
            unregisterServerForMode(
                    clsid, currentUser, RegistryKey.RegistryAccessMode.WOW64
            );
        } else {
            unregisterServerForMode(
                    clsid, currentUser, RegistryKey.RegistryAccessMode.DEFAULT
            );
        }
    }

    /**
     * Checks whether the COM server controlled by a DispatchComServer implementation is installed for the current user
     *
     * @param clsid - CLSID of the COM server
     * @return true if the COM server is installed, false otherwise
     */
    public static boolean isRegisteredForCurrentUser(CLSID clsid) {
        return isRegisteredForCurrentUser(clsid, RegistryKey.RegistryAccessMode.DEFAULT);
    }

    /**
     * Checks only HKCU; a machine-wide registration returns false here.
     */
    public static boolean isRegisteredForCurrentUser(CLSID clsid, RegistryKey.RegistryAccessMode accessMode) {
        RegistryKey root = RegistryKey.CURRENT_USER.openSubKey(classesKeyPath, accessMode);
        RegistryKey clsidKey = root.openSubKey("CLSID", accessMode);
        boolean registered = clsidKey.exists(clsid.toString(), accessMode);
        clsidKey.close();
        root.close();
        return registered;
    }

    /**
     * Checks whether this COM server controlled by a DispatchComServer implementation is installed for all users
     *
     * @param clsid - CLSID of the COM server to check
     * @return true if this COM server is installed, false otherwise
     */
    public static boolean isRegisteredForAllUsers(CLSID clsid) {
        return isRegisteredForAllUsers(clsid, RegistryKey.RegistryAccessMode.DEFAULT);
    }

    /**
     * Checks only HKLM.
     */
    public static boolean isRegisteredForAllUsers(CLSID clsid, RegistryKey.RegistryAccessMode accessMode) {
        RegistryKey root = RegistryKey.LOCAL_MACHINE.openSubKey(classesKeyPath, accessMode);
        RegistryKey clsidKey = root.openSubKey("CLSID", accessMode);
        boolean registered = clsidKey.exists(clsid.toString(), accessMode);
        clsidKey.close();
        root.close();
        return registered;
    }

    /**
     * Checks wether this COM server controlled by a DispatchComServer implementation is installed for both 32 and 64 bit hardware modes
     *
     * @param clsid - CLSID of the COM server to check
     * @return true if this COM server is installed, false otherwise
     */
    public static boolean isRegisteredFor32And64Modes(CLSID clsid) {
        // True only when the CLSID is present in both views, in either scope.
        return isRegistered(clsid, RegistryKey.RegistryAccessMode.WOW32) &&
                isRegistered(clsid, RegistryKey.RegistryAccessMode.WOW64);
    }

    /**
     * Checks whether this COM server controlled by a DispatchComServer implementation is installed
     *
     * @param clsid - CLSID of the COM server to check
     * @return true if this COM server is installed, false otherwise
     */
    public static boolean isRegistered(CLSID clsid) {
        return isRegistered(clsid, RegistryKey.RegistryAccessMode.DEFAULT);
    }

    /**
     * A registration in either scope counts.
     */
    public static boolean isRegistered(CLSID clsid, RegistryKey.RegistryAccessMode accessMode) {
        return isRegisteredForAllUsers(clsid, accessMode) ||
                isRegisteredForCurrentUser(clsid, accessMode);
    }


    /**
     * A null path gives the system loader. Otherwise entries are split on ';', and each becomes a
     * file URL. The system loader is the parent, so classes it can find take precedence. Malformed
     * entries are reported and skipped.
     */
    private static ClassLoader createClassLoader(String sClasspath) {
        if (sClasspath == null)
            return ClassLoader.getSystemClassLoader();
        StringTokenizer st = new StringTokenizer(sClasspath, ";");
        List urls = new LinkedList();

        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            try {
                URL url = new File(name).toURL();
                urls.add(url);
            } catch (MalformedURLException ex) {
                System.out.println("WARNING: incorrent classpath element \"" + name + "\"");
            }
        }

        return new URLClassLoader((URL[]) urls.toArray(new URL[0]),
                ClassLoader.getSystemClassLoader()
        );
    }

    /**
     * Each argument is a server class name, or a CLSID when the unregister property is set. The
     * classpath, jvm.path, unregister, currentUserOnly and 32and64bit properties act by presence
     * only; their values are ignored except for classpath and jvm.path.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 0) {
            System.out.println("Error: no arguments specified.");
            System.exit(1);
        }

        ClassLoader cl = createClassLoader(System.getProperty("classpath"));

        //registering
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            Class serverClass = null;

            if (System.getProperty("unregister") != null) {
                // Braces are added when missing, so "ABC" becomes "{ABC}". When CLSID.create
                // yields null, the argument is handled as a class name below.
                CLSID clsid = CLSID.create(arg.startsWith("{") ? arg : "{" + arg + "}");
                if (clsid != null) {
                    try {
                        unregisterComServer(clsid);
                        System.out.println("COM server " + clsid + " ... Unregistered");
                        continue;
                    } catch (RegistryException e) {
                        System.out.println("No registered JAVA COM server with such CLSID " + clsid);
                        System.exit(1);
                    } catch (Exception e) {
                        System.out.println("Error: " + e.getMessage());
                        System.exit(1);
                    }
                }
            }

            try {
                // The class is loaded through the loader built from the classpath property and is
                // initialized, so its static fields are set before they are read.
                serverClass = Class.forName(arg, true, cl);
            } catch (ClassNotFoundException e) {
                System.out.println("Error: Class " + arg + " not found in the COM server classpath.");
                System.out.println("Use ServerManager /? for command line mode help.");
                System.exit(1);
            }

            // Only subclasses of DispatchComServer are accepted; any other class ends the run with
            // exit code 1.
            if (!DispatchComServer.class.isAssignableFrom(serverClass)) {
                System.out.println("Error: A Java COM server class should extend the " +
                        DispatchComServer.class.getName() + " class.\n");
                System.exit(1);
            }

            boolean curUserOnly = false;
            if (System.getProperty("currentUserOnly") != null) {
                curUserOnly = true;
            }

            boolean register32And64Bit = false;
            if (System.getProperty("32and64bit") != null) {
                register32And64Bit = true;
            }

            if (System.getProperty("unregister") == null) {
                //register
                ComServerDescriptor descriptor = new ComServerDescriptor(
                        serverClass, null, System.getProperty("jvm.path"),
                        System.getProperty("classpath"), null, false,
                        register32And64Bit
                );

                registerComServer(descriptor, curUserOnly, new LinkedList());

                System.out.println(serverClass + " ... Registered");
            } else {
                //unregister
                ComServerDescriptor descriptor = new ComServerDescriptor(
                        serverClass, null
                );

                // Set directly because the two-argument constructor always leaves it false.
                descriptor.mode32And64Bit = register32And64Bit;

                unregisterComServer(
                        descriptor, curUserOnly
                );

                System.out.println(serverClass + " ... Unregistered");
            }
        }
    }
}
